/*
 * Robolectric tests for WakeupService, which schedules and runs the automatic backup. A local
 * HttpServer stands in for the device-info gateway. Its replies decide whether the serial fits the
 * destination, and a fault means no wakeup time is sent. The launcher-ready action recovers .bak
 * files and sets a wakeup time from the stored last backup. A due wakeup time makes the service
 * refuse panel sleep and ask for the panel state. Panel state 0 retries in an hour. Panel state 1
 * waits for the HDD, takes the app offline and backs up apps, installer data and settings under an
 * ExclusiveDialog. One service instance per test receives every start command.
 */
package jp.co.velralio.initilize.backuprestore;

import static jp.co.velralio.initilize.Device.answer;
import static jp.co.velralio.initilize.Device.app;
import static jp.co.velralio.initilize.Device.registered;
import static jp.co.velralio.initilize.Device.sent;
import static jp.co.velralio.initilize.Device.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jp.co.velralio.initilize.Device;
import jp.co.velralio.initilize.R;

@RunWith(RobolectricTestRunner.class)
public class WakeupServiceTest {
    private static final String HDD = "/mnt/hdd/jp.co.velralio.initilize/backup/";
    private static final String MONITOR = "jp.co.velralio.advop.monitorservice.";
    private static final String IMPEXP = "jp.co.velralio.advop.impexpservice.controllerneed.";
    private static final String SET_WAKEUP = "jp.co.velralio.isdk.sdkservice.system.PowerMode.SET_WAKEUP_TIME";
    private static final String FAULT = "[receiveMfpIconRegisted] this device have fault.";

    private final Device dev = new Device();
    /** The gateway's answers, one a request: status and body; the last one stays. */
    private final Deque<Object[]> gateway = new ConcurrentLinkedDeque<>();
    private HttpServer server;
    private SharedPreferences prefs;
    private ServiceController<WakeupService> service;

    @Before
    public void setUp() throws Exception {
        // The service calls a fixed local port, so each test binds the same one. tearDown must
        // stop the server or the next bind fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 54080), 0);
        server.createContext("/rws/property/deviceInfo", exchange -> {
            // Each request consumes the head reply while more than one is queued. With a 503
            // queued before a 200, the first call fails and every later call gets the 200.
            Object[] reply = gateway.size() > 1 ? gateway.poll() : gateway.peek();
            byte[] body = ((String) reply[1]).getBytes();
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Built once in setUp. start() feeds commands to this same instance, so state the service
        // keeps carries across starts within a test.
        service = Robolectric.buildService(WakeupService.class).create();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once and frees the fixed port for the next test.
        server.stop(0);
        dev.clean();
    }

    private static Object[] info(int status, String destination, String serial) {
        // A null serial leaves the serialNumber field out of the JSON. The service treats the
        // missing field as a fault.
        return new Object[] {status, "{\"deviceDescription\":{\"destination\":\"" + destination
                + (serial == null ? "" : "\",\"serialNumber\":\"" + serial) + "\"}}"};
    }

    private void gateway(Object[]... replies) {
        // Replaces the queue, so an earlier call's lasting reply does not answer this call's
        // requests.
        gateway.clear();
        gateway.addAll(List.of(replies));
    }

    private void start(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Counts only exact messages under the service's tag, so the check can wait for a new
     * occurrence.
     */
    private static int logged(String message) {
        return (int) ShadowLog.getLogsForTag("InitServ:WakeSrv").stream().filter(l -> l.msg.equals(message)).count();
    }

    /** Starts the service as the launcher does; true when a wakeup time was set, false on a fault. */
    private boolean launcherReady() throws Exception {
        int faults = logged(FAULT);
        // Clearing the recorded broadcasts lets sent() see only this call's SET_WAKEUP and not one
        // from an earlier call.
        shadowOf(app()).clearBroadcastIntents();
        start(new Intent("com.android.launcher.action.TOP_MFPICON_REGISTED"));
        // Either a wakeup time or one more fault log than before ends the wait, so repeated calls
        // in a test each wait for their own result.
        waitUntil(() -> sent(SET_WAKEUP) != null || logged(FAULT) > faults);
        return sent(SET_WAKEUP) != null;
    }

    private static long at(int daysFromNow, int hour, int minute) {
        // Seconds and milliseconds keep the current values, so the tests compare times in whole
        // minutes by dividing by 60000.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromNow);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    private static void assertWakeup(String base, int interval) {
        assertEquals(base, sent(SET_WAKEUP).getStringExtra("BASE_TIME"));
        assertEquals(interval, sent(SET_WAKEUP).getIntExtra("INTERVAL", -1));
    }

    @Test
    public void launcherReadyRecoversBakFilesAndSchedulesFirstBackup() throws Exception {
        // Only .bak files exist at first, and a launcher-ready start must restore them to the zip
        // and data names.
        dev.file(HDD + "backup_apk.bak", "apk");
        dev.file(HDD + "export_ch.bak", "settings");
        gateway(info(200, "america", "E123456"));

        assertTrue(launcherReady());
        assertTrue(new File(HDD + "backup_apk.zip").exists());
        assertTrue(new File(HDD + "export_ch.data").exists());
        assertFalse(new File(HDD + "export_ch.bak").exists());
        assertWakeup("1:45", 1440);
        // With no stored backup time, the service stores one seven days back at 2:00 and schedules
        // 1:45 every 1440 minutes.
        assertEquals(at(-7, 2, 0) / 60000, prefs.getLong("LAST_BACKUP_DATE", 0) / 60000);
    }

    @Test
    public void serialTableFollowsDestinationAndFaultsScheduleNothing() throws Exception {
        // The HDD folder must exist, or the service stops before the serial check.
        dev.folder("/mnt/hdd");
        // A serial accepted for one destination faults under the other. A 404, a missing serial or
        // a request that keeps failing also fault.
        gateway(info(200, "japan", "3F41A001"));
        assertFalse(launcherReady());
        gateway(info(200, "japan", "G13YAM01"));
        assertTrue(launcherReady());
        gateway(info(200, "europe", "G13YAM01"));
        assertFalse(launcherReady());
        gateway(info(200, "europe", "3F41A001"));
        assertTrue(launcherReady());
        gateway(info(404, "europe", "3F41A001"));
        assertFalse(launcherReady());
        gateway(info(200, "japan", null));
        assertFalse(launcherReady());
        // A 503 followed by a good reply still succeeds, so the service retries the gateway.
        gateway(new Object[] {503, ""}, info(200, "japan", "G13YAM01"));
        assertTrue(launcherReady());
    }

    @Test
    public void wakeupTimeRules() throws Exception {
        dev.folder("/mnt/hdd");
        gateway(info(200, "america", "E123456"));
        // Last backup over seven days ago at 3:37 gives 3:30 hourly. Two days ago at 4:15 gives
        // 4:15 daily.
        prefs.edit().putLong("LAST_BACKUP_DATE", at(-8, 3, 37)).commit();
        assertTrue(launcherReady());
        assertWakeup("3:30", 60);
        prefs.edit().putLong("LAST_BACKUP_DATE", at(-2, 4, 15)).commit();
        assertTrue(launcherReady());
        assertWakeup("4:15", 1440);
        // A last backup in the future is replaced with today at 2:00, and the wakeup time becomes
        // 1:45 daily.
        prefs.edit().putLong("LAST_BACKUP_DATE", at(1, 4, 15)).commit();
        assertTrue(launcherReady());
        assertWakeup("1:45", 1440);
        assertEquals(at(0, 2, 0) / 60000, prefs.getLong("LAST_BACKUP_DATE", 0) / 60000);
    }

    @Test
    public void launcherReadyDoesNothingWithoutHddOrWhenDisabled() throws Exception {
        gateway(info(200, "america", "E123456"));
        // Without the HDD folder the service logs that the HDD is not connected and sets nothing.
        start(new Intent("com.android.launcher.action.TOP_MFPICON_REGISTED"));
        waitUntil(() -> logged("[receiveMfpIconRegisted] hdd not connect") == 1);
        dev.folder("/mnt/hdd");
        // With the HDD present but scheduled backup disabled, it logs the invalid setting and
        // stores no backup time.
        BackupRestoreUtil.setBackupEnable(app(), false);
        start(new Intent("com.android.launcher.action.TOP_MFPICON_REGISTED"));
        waitUntil(() -> logged("[receiveMfpIconRegisted] shared preference set to invalid.") == 1);
        assertNull(sent(SET_WAKEUP));
        assertEquals(0, prefs.getLong("LAST_BACKUP_DATE", 0));
    }

    private Intent wakeupTime(String packageName) {
        // The service acts only when PACKAGE_NAME is the app's own package.
        return new Intent("jp.co.velralio.isdk.sdkservice.system.PowerMode.NOTIFY_WAKEUP_TIME")
                .putExtra("PACKAGE_NAME", packageName);
    }

    private Intent panelState(int state) {
        // REQUEST_APPLI_NAME must be the app's package for the service to take the result as its
        // own.
        return new Intent(MONITOR + "GET_PANEL_STATE_RESULT")
                .putExtra("REQUEST_APPLI_NAME", app().getPackageName()).putExtra("PANEL_STATE", state);
    }

    /** Asks as the monitor service does whether the panel may sleep: an app refuses by aborting. */
    private static boolean panelMaySleep() {
        // Set only by the lowest-priority receiver, so a higher receiver that aborts keeps it
        // false.
        boolean[] reachedLast = {false};
        IntentFilter last = new IntentFilter(MONITOR + "PANEL_STATE_ASK");
        // Priority -1000 puts this receiver after the service's receiver in ordered delivery.
        last.setPriority(-1000);
        BroadcastReceiver monitor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reachedLast[0] = true;
            }
        };
        app().registerReceiver(monitor, last);
        // PANEL_STATE 2 is the sleep request the service answers by aborting while a backup is
        // due.
        app().sendOrderedBroadcast(new Intent(MONITOR + "PANEL_STATE_ASK").putExtra("PANEL_STATE", 2), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        app().unregisterReceiver(monitor);
        // The receiver is unregistered before returning, so later calls do not see leftover
        // monitors.
        return reachedLast[0];
    }

    @Test
    public void dueWakeupTimeBlocksSleepAndAsksPanelStateThenPanelOnRetriesInAnHour() throws Exception {
        // One minute more than seven days since the last backup makes the wakeup time due.
        prefs.edit().putLong("LAST_BACKUP_DATE", at(-7, 0, 0) - 60000).commit();
        start(wakeupTime(app().getPackageName()));
        waitUntil(() -> sent(MONITOR + "GET_PANEL_STATE") != null);
        assertEquals(app().getPackageName(), sent(MONITOR + "GET_PANEL_STATE").getStringExtra("REQUEST_APPLI_NAME"));
        assertNotNull(sent(MONITOR + "RESET_ORIGINAL_PANEL_OFF_TIMER"));
        assertFalse(panelMaySleep());

        // Panel state 0 schedules a retry 60 minutes later and lifts the sleep block.
        start(panelState(0));
        waitUntil(() -> sent(SET_WAKEUP) != null);
        assertEquals(60, sent(SET_WAKEUP).getIntExtra("INTERVAL", -1));
        assertTrue(panelMaySleep());
    }

    @Test
    public void wakeupTimeNotDueOrForAnotherAppDoesNothing() throws Exception {
        // Six days back at 23:59 is not yet seven days, so even the app's own wakeup time does
        // nothing. The other package's is ignored outright.
        prefs.edit().putLong("LAST_BACKUP_DATE", at(-6, 23, 59)).commit();
        start(wakeupTime("com.example.other"));
        start(wakeupTime(app().getPackageName()));
        waitUntil(() -> logged("[receiveWakeupTime]Seven days have not passed yet") == 1);
        // The sleep and looper idle give any late work a chance to send before the asserts check
        // that nothing was sent.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(sent(MONITOR + "GET_PANEL_STATE"));
        assertNull(sent(MONITOR + "RESET_ORIGINAL_PANEL_OFF_TIMER"));
    }

    /** The monitor service answers the HDD availability with this, and confirms each offline request. */
    private void monitor(boolean available) {
        answer(MONITOR + "GET_CTL_HDD_AVAILABILITY", (r, i) -> r.getResultExtras(true).putBoolean("is_available", available));
    }

    private static void offlineDone() throws Exception {
        // MODE 1 with MODE_DETAIL 3 is the offline result the service waits for before backing up.
        Intent result = new Intent(MONITOR + "APPLI_OFFLINE_RESULT").putExtra("MODE", 1).putExtra("MODE_DETAIL", 3);
        // The service registers for the result only once it asks to go offline, and a broadcast
        // sent earlier would be lost.
        waitUntil(() -> registered(result.getAction()));
        app().sendBroadcast(result);
    }

    @Test
    public void panelOffWaitsForHddThenGoesOfflineAndBacksUpAndExportFailureKeepsOldBackup() throws Exception {
        // The old settings export must survive a failed backup unchanged.
        dev.file(HDD + "export_ch.data", "old settings");
        // The HDD starts out unavailable, so the service waits for an availability broadcast
        // before going offline.
        monitor(false);
        answer(IMPEXP + "EXPORT_START", (r, i) -> app().sendBroadcast(
                new Intent(IMPEXP + "EXPORT_START_RES").putExtra("result", 0)));
        // Panel state 1 starts the backup path.
        start(panelState(1));
        Intent hddReady = new Intent(MONITOR + "CTL_HDD_AVAILABILITY").putExtra("is_available", true);
        // The broadcast is sent only once the service listens for it, or the wait would never end.
        waitUntil(() -> registered(hddReady.getAction()));
        app().sendBroadcast(hddReady);
        offlineDone();

        waitUntil(() -> sent(SET_WAKEUP) != null);
        assertNotNull(sent(IMPEXP + "EXPORT_START"));
        // A failed export start (result 0) schedules an hourly retry, restores the old data from
        // its .bak, sends no execute and stores no backup time.
        assertEquals(60, sent(SET_WAKEUP).getIntExtra("INTERVAL", -1));
        assertEquals("old settings", new String(java.nio.file.Files.readAllBytes(new File(HDD + "export_ch.data").toPath())));
        assertFalse(new File(HDD + "export_ch.bak").exists());
        assertNull(sent(IMPEXP + "EXPORT_EXECUTE"));
        assertEquals(0, prefs.getLong("LAST_BACKUP_DATE", 0));
    }

    /**
     * Reads the entry names in zip order, for checking what the backup put into each archive.
     */
    private static List<String> entries(String zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    @Test
    public void backupZipsAppsAndInstallerDataAndExports() throws Exception {
        // Old zip and data files exist, so the backup has to replace them and leave no .bak
        // behind.
        dev.file(HDD + "backup_apk.zip", "old apks");
        dev.file(HDD + "export_ch.data", "old settings");
        // Installer data under the data folder, which the backup zips relative to that folder.
        dev.file("/data/ricoh/installer/cheetah/AppInfo.xml", "apps");
        Device.install("com.example.tool", dev.file("/data/app/com.example.tool-1.apk", "tool").getPath(), 0, null);
        Device.install("jp.co.omronsoft.iwnnime.ml", dev.file("/data/app/iwnn-1.apk", "ime").getPath(), 0, null);
        Device.install("com.example.system", dev.file("/data/app/system-1.apk", "sys").getPath(),
                ApplicationInfo.FLAG_SYSTEM, null);
        // Of the four installed apps only com.example.tool is zipped. The system-flagged one, the
        // one with this meta-data flag and jp.co.omronsoft.iwnnime.ml are left out.
        Bundle forbid = new Bundle();
        forbid.putBoolean("jp.co.velralio.installer.metaData.limitUninstallFromWim", true);
        Device.install("com.example.kept", dev.file("/data/app/kept-1.apk", "kept").getPath(), 0, forbid);
        // Records the folderPath of each export request, to check that the export targets the HDD
        // backup folder.
        List<String> exportFolders = new ArrayList<>();
        monitor(true);
        answer(IMPEXP + "EXPORT_START", (r, i) -> app().sendBroadcast(
                new Intent(IMPEXP + "EXPORT_START_RES").putExtra("result", 1)));
        answer(IMPEXP + "EXPORT_EXECUTE", (r, i) -> {
            exportFolders.add(i.getStringExtra("folderPath"));
            app().sendBroadcast(new Intent(IMPEXP + "PROCESS_BACKUP_APPS").putExtra("result", 0)
                    .putExtra("now", 1).putExtra("all", 1));
        });
        start(panelState(1));
        offlineDone();

        // The dialog shows the backing-up text even though the service has no window of its own.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ExclusiveDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.dialog_backing_up),
                ((TextView) dialog.findViewById(R.id.text_exp1)).getText().toString());
        waitUntil(() -> sent(SET_WAKEUP) != null);
        assertFalse(dialog.isShowing());
        assertEquals(1440, sent(SET_WAKEUP).getIntExtra("INTERVAL", -1));
        // APK entries keep their absolute /data/app paths.
        assertTrue(entries(HDD + "backup_apk.zip").contains("/data/app/com.example.tool-1.apk"));
        assertFalse(entries(HDD + "backup_apk.zip").stream().anyMatch(e -> e.contains("iwnn") || e.contains("system")
                || e.contains("kept")));
        // The installer data zip holds only the path relative to the data folder.
        assertEquals(List.of("installer/cheetah/AppInfo.xml"), entries(HDD + "DataRicoh.zip"));
        assertEquals(List.of(HDD), exportFolders);
        assertEquals(2, sent(IMPEXP + "NOTIFY_IMPEXP_END").getIntExtra("actionKind", 0));
        assertFalse(new File(HDD + "backup_apk.bak").exists());
        assertFalse(new File(HDD + "export_ch.bak").exists());
        // A successful backup stores the current time as the last backup, within a minute of now.
        assertTrue(System.currentTimeMillis() - prefs.getLong("LAST_BACKUP_DATE", 0) < 60000);
        // After the backup the service brings the app back online, which the client logs last.
        waitUntil(() -> ShadowLog.getLogsForTag("CatsClient").stream()
                .anyMatch(l -> l.msg.startsWith("doAplioffline mode:online")));
    }
}
