/*
 * Robolectric tests for InitializeAllSettingsService, the service that resets the device. It can
 * be started by the app's receiver on an erase request or started directly. The tests check that
 * it shows its window and publishes sticky notices and an auth request. They check that it removes
 * Wi-Fi networks, resets Bluetooth, clears app user data in name order and keeps only the home
 * preferred activity. It then waits for the auth reply and stores its state and broadcasts a
 * reboot, or gives up after 30 seconds. Three shadows stand in for the system parts. Their static
 * fields persist across tests, so setUp resets them.
 */
package jp.co.velralio.initilize;

import static jp.co.velralio.initilize.Device.app;
import static jp.co.velralio.initilize.Device.sent;
import static jp.co.velralio.initilize.Device.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InitializeAllSettingsTest.SystemPackageManager.class,
        InitializeAllSettingsTest.FailingWifiManager.class, InitializeAllSettingsTest.SlowBluetoothAdapter.class})
public class InitializeAllSettingsTest {
    // These action strings must match, character for character, the ones the service and its
    // receiver use. Any mismatch makes a broadcast go unnoticed.
    private static final String ERASE_REQ = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.DataEraseExecReq";
    private static final String REQ_AUTH = "jp.co.velralio.initialize.action.REQ_INIT_AUTH_INFO";
    private static final String RES_AUTH = "jp.co.velralio.initialize.action.RES_INIT_AUTH_INFO";
    private static final String REBOOT = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";
    private static final String SETTINGS2 = "jp.co.velralio.advop.settings2";
    private static final String HOME = "com.example.home";

    /** The system's clear-user-data call: records the clear and calls back as the system does. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SystemPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected void clearApplicationUserData(String packageName, IPackageDataObserver observer) {
            // super records the package in the list that cleared() reads, before the observer is
            // told the clear is done.
            super.clearApplicationUserData(packageName, observer);
            try {
                // The observer is called synchronously with success true, so the service's
                // callback runs before this method returns.
                observer.onRemoveCompleted(packageName, true);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Wi-Fi whose removal of one network id fails. */
    @Implements(WifiManager.class)
    public static class FailingWifiManager extends ShadowWifiManager {
        /**
         * Static, so the WifiManager instance the service obtains sees the value a test sets.
         * setUp puts it back to -1 before each test.
         */
        static int failingId = -1;

        @Implementation
        @Override
        protected boolean removeNetwork(int netId) {
            // The failing id short-circuits before super is called. That removal returns false and
            // the network stays configured.
            return netId != failingId && super.removeNetwork(netId);
        }
    }

    /** Bluetooth that comes on startDelay ms after it is asked to, as a real adapter does. */
    @Implements(BluetoothAdapter.class)
    public static class SlowBluetoothAdapter extends ShadowBluetoothAdapter {
        static long startDelay;
        /**
         * onAt is volatile because enable() and isEnabled() may run on different threads: the
         * service waits for the adapter away from the main thread.
         */
        static volatile long onAt;

        @Implementation
        @Override
        protected boolean enable() {
            // With startDelay 0, onAt is now, so isEnabled turns true at once, as the plain shadow
            // does.
            onAt = System.currentTimeMillis() + startDelay;
            return super.enable();
        }

        @Implementation
        @Override
        protected boolean isEnabled() {
            // Until onAt, this reports off even though the shadow's state is enabled. With onAt 0
            // (from setUp) only the shadow's own state counts.
            return System.currentTimeMillis() >= onAt && super.isEnabled();
        }
    }

    /** The settings2 content provider, holding the model name. */
    public static class Settings2Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
            // Only this exact selection string yields the model row. Any other query gets an empty
            // cursor with the same key and value columns.
            if ("key LIKE 'pnp_model'".equals(selection)) {
                cursor.addRow(new Object[] {"pnp_model", "MP C 3004"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private PackageManager pm;
    private WifiManager wifi;
    private BluetoothDevice bonded;

    @Before
    public void setUp() {
        // Statics outlive a test, so the previous test's failing id or Bluetooth delay would
        // otherwise leak into this one.
        FailingWifiManager.failingId = -1;
        SlowBluetoothAdapter.startDelay = 0;
        SlowBluetoothAdapter.onAt = 0;
        pm = app().getPackageManager();
        // "com.Example.alpha" has a capital letter so that the clear order proves a case-ignoring
        // sort. The auth package is installed so that its exclusion from the clears can be seen.
        for (String name : Arrays.asList("com.example.zeta", "com.Example.alpha", HOME,
                "jp.co.velralio.advop.auth", SETTINGS2)) {
            Device.install(name, null, 0, null);
        }
        // The home activity is made resolvable and preferred. The reset must keep this preference
        // while dropping the VIEW preference added for zeta.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = HOME;
        home.activityInfo.name = HOME + ".Home";
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        pm.addPreferredActivity(homeFilter, 0, null, new ComponentName(HOME, HOME + ".Home"));
        pm.addPreferredActivity(new IntentFilter(Intent.ACTION_VIEW), 0, null,
                new ComponentName("com.example.zeta", "com.example.zeta.View"));

        // The provider is created under its authority for the content resolver and also listed in
        // the package manager, so the service can find it either way.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "jp.co.velralio.advop.settings2.settings2provider";
        provider.packageName = SETTINGS2;
        provider.name = Settings2Provider.class.getName();
        Robolectric.buildContentProvider(Settings2Provider.class).create(provider);
        shadowOf(pm).addOrUpdateProvider(provider);

        wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Three networks let the Wi-Fi failure test make the middle removal fail and count what is
        // left.
        for (String ssid : Arrays.asList("office", "guest", "lab")) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            wifi.addNetwork(config);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device marked as bonded. After the reset its bond state must read BOND_NONE.
        bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bonded).setCreatedBond(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
    }

    private static ServiceController<InitializeAllSettingsService> start(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, the same path the
        // system uses for a started service.
        return Robolectric.buildService(InitializeAllSettingsService.class, intent).create().startCommand(0, 1);
    }

    private static Intent eraseRequest(int status) {
        // The status goes in a HashMap, passed as a Serializable extra, because the receiver reads
        // the resource object as a map.
        HashMap<String, Object> resource = new HashMap<>();
        resource.put("status", status);
        return new Intent(ERASE_REQ).putExtra("RESOURCE_OBJECT", resource);
    }

    private static Intent startedByReceiver(int status) {
        // Sends the request as the monitor service would, then idles the main looper so the app's
        // receiver runs and can start the service.
        app().sendBroadcast(eraseRequest(status));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns null when the receiver started nothing, as it does for status 0.
        return shadowOf(app()).getNextStartedService();
    }

    private static List<View> windows() {
        // Lists the views the service added straight to the WindowManager, which is how its
        // full-screen overlay shows up.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private List<String> cleared() {
        return ((SystemPackageManager) Shadow.extract(pm)).getClearedApplicationUserDataPackages();
    }

    private static Intent sticky(String action) {
        // Registering a null receiver returns the current sticky broadcast for the action, or null
        // if none has been sent, without registering anything.
        return app().registerReceiver(null, new IntentFilter(action));
    }

    private static int storedState() {
        // Defaults to 0 when the key is absent, so this cannot tell "never stored" from "stored
        // 0". plainStart checks contains() for that reason.
        return PreferenceManager.getDefaultSharedPreferences(app()).getInt("PREFERENCE_KEY_STATE", 0);
    }

    @Test
    public void eraseRequestResetsEverythingThenReboots() throws Exception {
        // Status 1 is the value for which the receiver starts the service, flagged with
        // DATA_ERASE_EXEC_REQ.
        Intent started = startedByReceiver(1);
        assertTrue(started.getBooleanExtra("DATA_ERASE_EXEC_REQ", false));
        ServiceController<InitializeAllSettingsService> controller = start(started);
        // Waiting for four clears ensures the whole reset has run, since settings2 is cleared
        // last, after every other callback.
        waitUntil(() -> cleared().size() == 4);

        // The overlay window is the first view added, before any reset step.
        assertTrue(windows().get(0) instanceof LinearLayout);
        assertNotNull(sticky("jp.co.velralio.initialize.action.NOTIFY_EXECUTE_INITIALIZE"));
        assertTrue(sticky(REQ_AUTH).getBooleanExtra("isDataEraseExecReq", false));
        assertTrue(ShadowLog.getLogsForTag("InitServ:InitAllSettingsSrv").stream()
                .anyMatch(log -> log.msg.equals("clear KeyStore succeed")));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals("MPC3004", adapter.getName());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        assertEquals(Duration.ofSeconds(120), adapter.getDiscoverableTimeout());
        assertEquals(BluetoothDevice.BOND_NONE, bonded.getBondState());
        // Sorted by name, case ignored; settings2 last, after every callback; excluded ones untouched.
        assertEquals(Arrays.asList("com.Example.alpha", HOME, "com.example.zeta", SETTINGS2), cleared());
        List<ComponentName> preferred = new ArrayList<>();
        pm.getPreferredActivities(new ArrayList<>(), preferred, null);
        assertEquals(Collections.singletonList(new ComponentName(HOME, HOME + ".Home")), preferred);
        // The service stays running after the reset until the auth reply arrives.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // A true auth result makes the service stop itself. Only destroy then stores state 1 and
        // sends the reboot, with type 2 for an erase request.
        app().sendBroadcast(new Intent(RES_AUTH).putExtra("result", true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertEquals(1, storedState());
        assertEquals(2, sent(REBOOT).getIntExtra("REBOOT_TYPE", 0));
    }

    @Test
    public void otherStatusStartsNothing() {
        // Any status other than 1 makes the receiver start nothing.
        assertNull(startedByReceiver(0));
    }

    @Test
    public void repeatedEraseRequestAnswersWithoutErasing() throws Exception {
        // State 1 left from an earlier erase marks the request as repeated. The service must
        // answer it and wipe nothing.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("PREFERENCE_KEY_STATE", 1).commit();
        ServiceController<InitializeAllSettingsService> controller = start(startedByReceiver(1));

        // For a repeat, the service sends the waiting-for-reboot notice, answers the erase with
        // result 1, stops itself and resets the stored state to 0.
        assertNotNull(sent("jp.co.velralio.advop.monitorservice.NOTIFY_WAITING_CONTROLLER_REBOOT"));
        waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(ShadowLog.getLogsForTag("CatsClient").stream()
                .anyMatch(log -> log.msg.startsWith("setDataEraseExecAns result:1")));
        assertEquals(0, storedState());
        assertNull(sticky(REQ_AUTH));
        assertTrue(cleared().isEmpty());
    }

    @Test
    public void plainStartShowsDialogThenResetsAndStoresNoState() throws Exception {
        ServiceController<InitializeAllSettingsService> controller = start(
                new Intent(app(), InitializeAllSettingsService.class));
        // The progress window appears during the start command itself. The auth request comes only
        // after the reset, so it is not sticky yet.
        assertNotNull(windows().get(0).findViewById(R.id.progressBar));
        assertNull(sticky(REQ_AUTH));

        // A plain start sends the auth request with isDataEraseExecReq false. The default of true
        // in the check makes a missing extra fail.
        waitUntil(() -> sticky(REQ_AUTH) != null);
        assertFalse(sticky(REQ_AUTH).getBooleanExtra("isDataEraseExecReq", true));
        app().sendBroadcast(new Intent(RES_AUTH).putExtra("result", true));
        // Without the erase flag, stopping still sends a reboot but stores no state key at all.
        waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertNotNull(sent(REBOOT));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("PREFERENCE_KEY_STATE"));
    }

    @Test
    public void noAuthReplyWithin30sFailsAndCleansUp() throws Exception {
        ServiceController<InitializeAllSettingsService> controller = start(
                new Intent(app(), InitializeAllSettingsService.class));
        // While waiting for the auth reply, two windows are up: the overlay and the one added by
        // the reset.
        waitUntil(() -> cleared().size() == 4);
        assertEquals(2, windows().size());

        // Moving the looper clock 30 seconds ahead fires the service's reply timeout. No real
        // waiting is needed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // On timeout there is no reboot, both windows are removed and the auth-reply receiver is
        // unregistered.
        assertNull(sent(REBOOT));
        assertTrue(windows().isEmpty());
        assertFalse(Device.registered(RES_AUTH));
    }

    @Test
    public void failedWifiRemovalStopsTheWifiStep() throws Exception {
        // Makes the second of the three networks fail. The first is removed, the second stays, and
        // the step stops before the third.
        FailingWifiManager.failingId = wifi.getConfiguredNetworks().get(1).networkId;
        start(startedByReceiver(1));

        // Two networks remain and the configuration is not saved, yet the reset goes on to
        // Bluetooth.
        assertEquals(2, wifi.getConfiguredNetworks().size());
        assertFalse(shadowOf(wifi).wasConfigurationSaved());
        waitUntil(() -> bonded.getBondState() == BluetoothDevice.BOND_NONE);
    }

    @Test
    public void bluetoothComingOnIsAwaitedOffTheMainThread() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // The adapter is off and comes on three seconds after enable(). waitUntil runs in real
        // time, so the delay really passes.
        SlowBluetoothAdapter.startDelay = 3000;
        start(startedByReceiver(1));

        // The start has returned while the adapter is still coming on; the reset goes on after.
        assertFalse(adapter.isEnabled());
        // The name is set and the clears finish only after the adapter is on, which proves the
        // service waited for it off the main thread.
        waitUntil(() -> "MPC3004".equals(adapter.getName()) && cleared().size() == 4);
    }
}
