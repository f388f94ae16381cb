/*
 * Resets the device's settings: it empties the keystore, removes saved Wi-Fi networks, re-enables
 * and renames Bluetooth and drops its bonds, and clears user data of installed packages outside an
 * exclusion list, with settings2 cleared last. onStart either begins at once for an erase request
 * or shows a dialog and waits WAIT_TIME first. startInitialize covers the screen with a black
 * overlay, broadcasts an auth-info reset request and arms a 30-second timeout. The data clear,
 * ending through the observer callback, and the auth response or its timeout each set a flag. The
 * service stops only after both; onDestroy then requests a reboot if both succeeded, otherwise it
 * removes the dialog, overlay and receiver.
 */
package jp.co.velralio.initilize;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.security.KeyStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jp.co.velralio.advop.cats.CatsClient;

/**
 * 全設定初期化サービスクラス
 *
 */
public class InitializeAllSettingsService extends Service {
    /** 識別子 */
    private static final String TAG = "InitServ:InitAllSettingsSrv";

    /**
     * Sent as a sticky broadcast when the reset actually begins, after the already-initialized
     * check.
     */
    private static final String ACTION_NOTIFY_INITIALIZE_START = "jp.co.velralio.initialize.action.NOTIFY_EXECUTE_INITIALIZE";
    /**
     * Request/response pair for the auth-info reset; the response's EXTRA_RESULT boolean becomes
     * mIsInitAuthInfoSucceeded.
     */
    private static final String ACTION_REQ_INIT_AUTH_INFO = "jp.co.velralio.initialize.action.REQ_INIT_AUTH_INFO";
    private static final String ACTION_RES_INIT_AUTH_INFO = "jp.co.velralio.initialize.action.RES_INIT_AUTH_INFO";
    private static final String EXTRA_RESULT = "result";

    /**
     * Records whether an erase-request run completed, so that a repeated erase request is answered
     * without clearing again.
     */
    private static final String PREFERENCE_KEY_STATE = "PREFERENCE_KEY_STATE";

    private static final String EXTRA_IS_DATA_ERASE_EXEC_REQ = "isDataEraseExecReq";

    /**
     * Default when the key is absent. onDestroy writes INITIALIZED after a successful
     * erase-request run, and the already-initialized path writes this back after answering.
     */
    private static final int PREFERENCE_STATE_UNINITIALIZED = 0;
    private static final int PREFERENCE_STATE_INITIALIZED = 1;

    /**
     * Passed to the CatsClient constructor on the already-initialized path.
     */
    private static final int CATS_CLIENT_TIMEOUT = 5000;
    /**
     * With these values the enable wait in clearBluetooth makes at most 10000 / 500 = 20 sleeps of
     * 500 ms.
     */
    private static final int BLUETOOTH_ENABLE_WAIT_INTERVAL = 500;
    private static final int BLUETOOTH_ENABLE_WAIT_LIMIT = 10000;

    /**
     * Answer codes for setDataEraseExecAns; this class sends only the succeeded value.
     */
    private static final int DATA_ERASE_EXEC_ANS_RESULT_SUCCEEDED = 1;
    private static final int DATA_ERASE_EXEC_ANS_RESULT_FAILED = 0;

    /** パッケージ情報取得用 */
    private PackageManager mPm;
    /** アプリケーション情報リスト */
    private List<ApplicationInfo> mApplications;

    /**
     * Packages to clear, after filtering by cutApps and sorting by applicationsSort. Its last
     * element's completion is what starts the settings2 clear in the observer.
     */
    private List<ApplicationInfo> applications;

    /** ユーザデータ削除完了通知用ハンドラ */
    private Handler handler = new Handler();

    private ActivityManager am;

    /**
     * Authority of the settings2 content provider, used to build
     * Settings2ProviderData.CONTENT_URI.
     */
    private static final String AUTHORITY = "jp.co.velralio.advop.settings2.settings2provider";

    /** 認証情報初期化タイムアウト処理タイミング */
    private static final int AUTH_INIT_TIMEOUT = 1000 * 30; // 30sec
    /** 認証情報初期化タイムアウト制御用ハンドラ */
    private Handler mAuthInitCheckHandler = new Handler(Looper.getMainLooper());
    /** 認証情報初期化タイムアウト制御用Runnable */
    private Runnable mAuthInitCheckRunnable = new Runnable() {

        // Posted AUTH_INIT_TIMEOUT after the request is sent; a response that arrives first
        // removes it in setInitAuthInfoResult.
        @Override
        public void run() {
            if (!mIsResInitAuthInfoReceived) {
                Log.e(TAG, "Auth Init Time out. Time:" + AUTH_INIT_TIMEOUT);
                // A timeout counts as a failed auth reset, so the service can still stop once the
                // data clear ends, but no reboot is requested.
                setInitAuthInfoResult(false);
            }
        }
    };
    /**
     * Broadcast once per finished package clear, settings2 included, with the package name in the
     * "init" extra.
     */
    private static final String INIT = "jp.co.velralio.advop.INIT";

    /**
     * Loaded in startInitialize. onDestroy uses it only when an erase request succeeded, which can
     * only happen after that load.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Taken from the start intent. It decides whether the dialog is skipped, whether the
     * already-initialized check applies, what is forwarded with the auth request, and whether
     * onDestroy records the state.
     */
    private boolean dataEraseExecReq = false;

    /**
     * Non-null exactly while registered, which makes the register and unregister calls safe to
     * repeat.
     */
    private BroadcastReceiver mInitAuthInfoReceiver = null;

    /** 認証情報初期化完了通知受信フラグ */
    private boolean mIsResInitAuthInfoReceived = false;
    /** 認証情報初期化成功フラグ */
    private boolean mIsInitAuthInfoSucceeded = false;
    /** ユーザデータ削除服完了フラグ */
    private boolean mIsClearDataEnd = false;

    /** 再起動実行 */
    private static final String INTENT_CONTROLLER_REBOOT = "jp.co.velralio.advop.monitorservice.NOTIFY_WAITING_CONTROLLER_REBOOT";
    /**
     * Broadcast from onDestroy on success, with this package name and REBOOT_TYPE_REBOOT (2).
     */
    private static final String ACTION_REBOOT_INFO = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";

    private static final int REBOOT_TYPE_REBOOT = 2;

    /** ダイアログ表示後の待機時間 */
    private static final int WAIT_TIME = 5000;
    /**
     * Created only on the dialog path, so it stays null for erase requests; that is why onDestroy
     * checks it.
     */
    private InitializeDialog mDialog;

    /**
     * Set by setClearDataResult from the settings2 completion, or to false when clearData throws.
     */
    boolean isClearSuccess = false;

    // 最後にデータ消去するアプリ
    private String settings2PackageName = "jp.co.velralio.advop.settings2";

    // データ消去対象外のアプリ
    String[] excludedPackages = { "jp.co.velralio.initilize", "jp.co.velralio.advop.settings2", "jp.co.velralio.advop.auth",
            "jp.co.velralio.advop.banner", "jp.co.velralio.advop.legacy",
            "jp.co.velralio.advop.monitorservice", "jp.co.velralio.advop.monitorservice",
            "jp.co.velralio.advop.installer",
            "com.android.defcontainer" };

    /**
     * The full-screen overlay; non-null while it is added to the window manager.
     */
    private LinearLayout mBlockView = null;

    /**
     * Started only through startService; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onStart");

        // A start without the extra reads false and takes the dialog path.
        dataEraseExecReq = intent.getBooleanExtra(InitializeAllSettingsReceiver.DATA_ERASE_FLAG, false);
        if (dataEraseExecReq) {
            startInitialize(intent);
        } else {
            // The dialog is shown first; WaitShowDialogTask then sleeps WAIT_TIME off the main
            // thread and calls startInitialize back on the main thread.
            mDialog = new InitializeDialog(this);
            mDialog.showDialog();
            WaitShowDialogTask task = new WaitShowDialogTask(intent);
            task.execute();
        }

    }

    private void startInitialize(Intent intent) {

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int state = mSharedPreferences.getInt(PREFERENCE_KEY_STATE, PREFERENCE_STATE_UNINITIALIZED);
        // An erase request that arrives after a previous erase-request run was recorded as
        // complete is answered as succeeded. None of the clearing steps run again.
        if (dataEraseExecReq && state == PREFERENCE_STATE_INITIALIZED) {
            Log.i(TAG, "already initialized");

            Intent controllerRebootIntent = new Intent(INTENT_CONTROLLER_REBOOT);
            controllerRebootIntent.putExtra("APP_NAME", getPackageName());
            sendBroadcast(controllerRebootIntent);
            // The CatsClient work runs on a worker thread. stopSelf in finally stops the service
            // whether or not the answer was sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CatsClient catsClient;
                    try {
                        catsClient = new CatsClient(CATS_CLIENT_TIMEOUT);
                        catsClient.setDataEraseExecAns(DATA_ERASE_EXEC_ANS_RESULT_SUCCEEDED);

                        // Reached only if the client constructor and the answer call return
                        // without IOException. After a failure the state stays INITIALIZED, so the
                        // next erase request takes this path again.
                        mSharedPreferences.edit().
                                putInt(PREFERENCE_KEY_STATE, PREFERENCE_STATE_UNINITIALIZED).commit();

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        stopSelf();
                    }
                }
            }).start();
            // Returns before the overlay, the auth request and the clearing start. onDestroy then
            // takes its cleanup branch, because both success flags are still false.
            return;
        }
        // The overlay goes up before anything is cleared, and it stays until onDestroy's failure
        // branch removes it.
        showBlockView();
        // 初期化情報の依頼
        Intent notifyInitStartIntent = new Intent(ACTION_NOTIFY_INITIALIZE_START);
        // Sticky, so a receiver registered later still gets this intent.
        sendStickyBroadcast(notifyInitStartIntent);
        // Registered before the request is sent, so an immediate response cannot be missed.
        registerInitAuthInfoReceiver();
        Intent reqInitAuthInfoIntent = new Intent(ACTION_REQ_INIT_AUTH_INFO);
        reqInitAuthInfoIntent.putExtra(EXTRA_IS_DATA_ERASE_EXEC_REQ, dataEraseExecReq);
        sendStickyBroadcast(reqInitAuthInfoIntent);
        // The timeout is armed only after the request goes out; setInitAuthInfoResult cancels it.
        mAuthInitCheckHandler.postDelayed(mAuthInitCheckRunnable, AUTH_INIT_TIMEOUT);

        // KeyStoreの消去
        if (clearKeyStore()) {
            // Keystore and Wi-Fi failures are only logged. The run continues, and neither failure
            // affects isClearSuccess or the reboot decision.
            Log.i(TAG, "clear KeyStore succeed");
        } else {
            Log.e(TAG, "clear KeyStore failed");
        }

        // Wifiのクリア
        if (clearWifi()) {
            Log.i(TAG, "Clear Wifi succeed");
        } else {
            Log.e(TAG, "Clear Wifi failed");
        }
        // Bluetoothのクリア
        // Enabling Bluetooth can take up to BLUETOOTH_ENABLE_WAIT_LIMIT, so it runs off the main
        // thread; the user data clear follows it back on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (clearBluetooth()) {
                    Log.i(TAG, "Clear Bluetooth succeed");
                } else {
                    Log.e(TAG, "Clear Bluetooth failed");
                }

                // clearData is posted through handler, so it and the observer callbacks it
                // triggers run on the thread that owns handler, not on this worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // ユーザーデータの消去
                        clearData();
                    }
                });
            }
        }).start();
    }

    /**
     * Adds a black, non-focusable TYPE_SYSTEM_ERROR window laid out over the whole screen, so the
     * screen stays covered during the reset.
     */
    private void showBlockView() {
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        if (mBlockView == null) {
            mBlockView = new LinearLayout(this);
            mBlockView.setBackgroundColor(Color.BLACK);
        } else {
            // Already added by an earlier start, and adding it twice would throw.
            return;
        }

        // If getRealSize cannot be called, the size stays 0x0 and the overlay is added with zero
        // size.
        int width = 0;
        int height = 0;

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        try {
            // 実画面サイズはreflectionでgetRealSizeを呼び出して取得する
            Method method = Display.class.getMethod("getRealSize", Point.class);
            method.invoke(display, size);
            width = size.x;
            height = size.y;
        } catch (Exception e) {
            Log.w(TAG, "showBlockView couldn't get real display size", e);
        }

        LayoutParams layoutParams = new LayoutParams(width, height,
                LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP;

        Log.i(TAG, "showBlockView " + width + "x" + height);

        // Requires the permission to add system windows; a refused add throws from here.
        wm.addView(mBlockView, layoutParams);
    }

    /**
     * Removes the overlay and nulls the field, so a second call does nothing.
     */
    private void hideBlockView() {
        if (mBlockView != null) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Log.i(TAG, "hideBlockView");
            wm.removeView(mBlockView);
            mBlockView = null;
        }
    }

    /* Client認証情報の消去
     */
    public boolean clearKeyStore() {
        // Returns whatever KeyStore.reset reports; startInitialize only logs it.
        Log.i(TAG, "clearKeyStore");
        //KeyStoreのインスタンスを取得
        KeyStore keyStore = KeyStore.getInstance();
        //全てのKeyStoreを削除
        return keyStore.reset();
    }

    /* Wifiのクリア */
    public boolean clearWifi() {
        // Stops at the first network that cannot be removed and returns false without saving.
        // Networks after it are left in place.
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        // A null list is treated as nothing to remove and counts as success.
        if (configurations != null) {
            for (int i = 0; i < configurations.size(); i++) {
                int id = configurations.get(i).networkId;
                boolean isSuccess = wifiManager.removeNetwork(id);
                if (!isSuccess) {
                    Log.e(TAG, "removeNetwork  failed:" + configurations.get(i).SSID);
                    return false;
                } else {
                    Log.i(TAG, "removeNetwork succeed:" + configurations.get(i).SSID);
                }
            }
            // WifiConfigurationの保存
            wifiManager.saveConfiguration();
        } else {
            Log.i(TAG, "no configurations");
        }
        return true;
    }

    /* Bluetoothのクリア */
    public boolean clearBluetooth() {
        // The name flag starts false, so the method returns true only when the rename succeeds.
        // The bond flag starts true, so having no bonds counts as success.
        boolean clearedDeviceName = false;
        boolean clearedPairedDevices = true;

        // Bluetoothが有効になるのをsleepで待つ(BLUETOOTH_ENABLE_WAIT_LIMITで打ち切り)
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 有効になっていない場合は有効になるまで待つ
        if (!bluetoothAdapter.isEnabled()) {
            // If enable() is refused, no wait happens, and the rest still runs on a possibly
            // disabled adapter.
            if (bluetoothAdapter.enable()) {
                int wait = 0;
                // An interrupted sleep does not add to wait, so interruptions lengthen the loop
                // past the limit.
                while (!bluetoothAdapter.isEnabled() && wait < BLUETOOTH_ENABLE_WAIT_LIMIT) {
                    try {
                        Log.i(TAG, "waiting Bluetooth enable");
                        Thread.sleep(BLUETOOTH_ENABLE_WAIT_INTERVAL);
                        wait += BLUETOOTH_ENABLE_WAIT_INTERVAL;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "Bluetooth couldn't be enabled");
            }
        }
        //有効になってなくても一応次の処理を行う

        // discoverableの状態を有効 , タイムアウト 120 seconds
        bluetoothAdapter.setDiscoverableTimeout(Duration.ofMillis(120000));
        // Makes the adapter connectable and discoverable for 120000 ms, that is 120 s.
        bluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);

        // PNP_MODEL 名へ戻す
        final String selection = "key LIKE '" + Settings2ProviderData.DATA_KEY_PNP_MODEL + "'";
        // If the settings2 provider cannot be resolved, the rename is skipped and the method
        // returns false.
        final ProviderInfo pi = getPackageManager()
                .resolveContentProvider(Settings2ProviderData.CONTENT_URI.getAuthority(), 0);
        if (pi != null) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(Settings2ProviderData.CONTENT_URI, null, selection, null, null);
                // Only the first row matching the pnp_model key is used.
                if (cursor != null && cursor.moveToFirst()) {
                    String pnpModel = cursor.getString(cursor.getColumnIndex(Settings2ProviderData.DATA_VALUE));
                    if (!TextUtils.isEmpty(pnpModel)) {
                        // All spaces are removed before the name is applied, e.g. "AB 12 X"
                        // becomes "AB12X".
                        pnpModel = pnpModel.replaceAll(" ", "");
                        Log.i(TAG, "pnpModel=" + pnpModel);
                        boolean result = bluetoothAdapter.setName(pnpModel);
                        if (result) {
                            clearedDeviceName = true;
                            Log.i(TAG, "Clear Bluetooth device name succeed");
                        } else {
                            Log.e(TAG, "Clear Bluetooth device name failed");
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // 使用済みBluetoothデバイス情報削除
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Every bond is tried, even after a failure; any single failure makes the result false.
        for (BluetoothDevice device : pairedDevices) {
            if (device.removeBond()) {
                Log.i(TAG, "Clear paired Bluetooth device succeed " + device.getName());
            } else {
                clearedPairedDevices = false;
                Log.e(TAG, "Clear paired Bluetooth device failed " + device.getName());
            }
        }

        return clearedDeviceName && clearedPairedDevices;
    }

    /**
     * Keeps only packages not in excludedPackages, by exact, case-sensitive name. settings2 is
     * excluded here and cleared separately after the others.
     */
    public void cutApps() {
        // A new list is built on each call, so repeated runs do not add duplicate entries.
        applications = new ArrayList<ApplicationInfo>();

        // Needs mApplications filled first, which clearData does just before calling this.
        for (ApplicationInfo info : mApplications) {
            if (!isContainPackages(info.packageName, excludedPackages)) {
                applications.add(info);
            }
        }
        Log.i(TAG, applications.toString());
    }

    /**
     * Starts an asynchronous user-data clear for each filtered package in sorted order; the
     * results arrive in ClearUserDataObserver.
     */
    public void clearData() {
        mPm = getApplication().getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists packages uninstalled with their data kept, so their
        // data is cleared as well.
        mApplications = mPm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        cutApps();
        applicationsSort(applications);
        // The observer must exist before the first clear request, and its callbacks read
        // applications, mPm and handler.
        mClearDataObserver = new ClearUserDataObserver();
        am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Stays empty when no home candidate has a preferred-activity entry; then no package is
        // skipped below.
        String defaultHomeApp = "";
        Log.i(TAG, "clearData:");

        // ホームアプリ確認
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = mPm.queryIntentActivities(intent, 0);
        Log.i(TAG, "listsize[" + list.size() + "]");
        // The first home candidate that has any preferred activity decides the default home, using
        // that activity's package.
        for (ResolveInfo resolveInfo : list) {
            List<IntentFilter> filters = new ArrayList<IntentFilter>();
            List<ComponentName> activities = new ArrayList<ComponentName>();
            mPm.getPreferredActivities(filters, activities, resolveInfo.activityInfo.packageName);
            Log.i(TAG, "resolveInfo.activityInfo.packageName is" + resolveInfo.activityInfo.packageName
                    + " activities.size() is " + activities.size());
          if (activities.size() > 0) {
              defaultHomeApp = activities.get(0).getPackageName();
              Log.i(TAG, "defaultHomeApp is " + defaultHomeApp);
              break;
           }
        }
        for (ApplicationInfo info : applications) {
            Log.i(TAG, info.packageName);
            try {
                // Asynchronous: completion is reported later through
                // mClearDataObserver.onRemoveCompleted.
                am.clearApplicationUserData(info.packageName, mClearDataObserver);

                // The default home app keeps its preferred-activity settings; every other package
                // loses them.
                if (!defaultHomeApp.equals(info.packageName)) {
                    mPm.clearPackagePreferredActivities(info.packageName);
                } else {
                    Log.i(TAG, "skip clearPackagePreferredActivities package[" + info.packageName + "]");
                }
            } catch (Exception e) {
                Log.e(TAG, "Initialize all settings failed!!!");
                setClearDataResult(false);
                break;
            }

        }
    }

    /*******************************************************************************
     * applications を最後に settings のデータ消去を行うようにするためにソートする。
     *
     * @param applications
     *            アプリケーション情報のリスト
     ******************************************************************************/
    public void applicationsSort(List<ApplicationInfo> applications) {
        // settings2データ削除が一番後になるようにソートする
        Collections.sort(applications, new Comparator<ApplicationInfo>() {
            // settings2 sorts after everything; other names compare case-insensitively, e.g. "a.b"
            // before "C.d". cutApps already removes settings2, so only the name order applies to
            // this list.
            @Override
            public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
                String packageNameL = lhs.packageName;
                String packageNameR = rhs.packageName;

                if (packageNameL.equals(settings2PackageName)) {
                    return 1;
                } else if (packageNameR.equals(settings2PackageName)) {
                    return -1;
                } else {
                    return packageNameL.compareToIgnoreCase(packageNameR);
                }
            }
        });
    }

    /** ユーザデータ削除完了通知用コールバッククラス */
    private ClearUserDataObserver mClearDataObserver;

    /**
     * Exact, case-sensitive match against each entry.
     */
    public boolean isContainPackages(String applicationPackageName, String[] packages) {
        for (String packageName : packages) {
            if (applicationPackageName.equals(packageName)) {
                Log.i(TAG, "isContainPackages:" + packageName);
                return true;
            }
        }
        return false;
    }

    /** settings2側ContentProviderのデータ構造とコンテンツプロバイダで使われるURIを定義する */
     public interface Settings2ProviderData {
         Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Settings2ProviderData.PATH);
         public static final String PATH = "data";

         public static final String DATA__ID = "_id";
         public static final String DATA_KEY = "key";
         public static final String DATA_VALUE = "value";

         /**
          * Key of the row whose value becomes the Bluetooth name.
          */
         public static final String DATA_KEY_PNP_MODEL = "pnp_model";
     }

    /*
     * ユーザデータ削除完了通知用コールバッククラスクラス
     */
    class ClearUserDataObserver extends IPackageDataObserver.Stub {
        private static final String TAG = "settings2:ClearUserDataObserver";

        /**
         * Called once per cleared package. The work is posted to handler so it runs on the thread
         * where applications and the result flags are used.
         */
        @Override
        public void onRemoveCompleted(final String packageName, final boolean succeeded) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent initIntent = new Intent();
                    initIntent.setAction(INIT);
                    initIntent.putExtra("init", packageName);
                    sendBroadcast(initIntent);

                    if (succeeded) {
                        Log.i(TAG, "Clear User Data succeed:" + packageName);
                    } else {
                        Log.e(TAG, "Clear User Data failed:" + packageName);
                    }

                    // When the last entry of the sorted list completes, settings2 is cleared last.
                    // Its own completion below ends the whole data clear with its result.
                    if (packageName.equals(applications.get(applications.size() - 1).packageName)) {
                        // settings2以外の全アプリ削除完了後
                        Log.i(TAG, settings2PackageName);
                        // settings2 is cleared through PackageManager with the same observer, so
                        // its own completion comes back to this method.
                        mPm.clearApplicationUserData(settings2PackageName, mClearDataObserver);
                        mPm.clearPackagePreferredActivities(settings2PackageName);
                    }
                    // Only settings2's result becomes isClearSuccess; failures of other packages
                    // are only logged.
                    if (packageName.equals(settings2PackageName)) {
                        // settings2のデータ削除完了
                        // リブート管理アプリへ通知
                        Log.i(TAG, "startReboot");
                        setClearDataResult(succeeded);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // A reboot is requested only when both the data clear and the auth reset succeeded; the
        // dialog and overlay are then left up.
        if (isClearSuccess && mIsInitAuthInfoSucceeded) {
            Log.i(TAG, "isClearSuccess");
            if (dataEraseExecReq) {
                // Recorded only for erase requests, so the next erase request takes the
                // already-initialized path.
                mSharedPreferences.edit().
                        putInt(PREFERENCE_KEY_STATE, PREFERENCE_STATE_INITIALIZED).commit();
            }
            Intent rebootIntent = new Intent(ACTION_REBOOT_INFO);
            rebootIntent.putExtra("APP_NAME", this.getPackageName());
            rebootIntent.putExtra("REBOOT_TYPE", REBOOT_TYPE_REBOOT);
            sendBroadcast(rebootIntent);
        } else {
            // Failure or cancellation: the screen is uncovered and the receiver is released.
            if (mDialog != null) {
                mDialog.hideDialog();
            }
            hideBlockView();
            unregisterInitAuthInfoReceiver();
        }
    }

    /**
     * 認証情報初期化完了通知受信用receiverの登録を行う。.
     */
    private void registerInitAuthInfoReceiver() {
        // The null check prevents registering a second receiver for the same action.
        if (mInitAuthInfoReceiver == null) {
            Log.d(TAG, "registerInitAuthInfoReceiver");
            mInitAuthInfoReceiver = new InitAuthInfoReceiver();
            IntentFilter filter = new IntentFilter(ACTION_RES_INIT_AUTH_INFO);
            registerReceiver(mInitAuthInfoReceiver, filter);
        }
    }

    /**
     * ユーザデータ消去完了処理用の認証情報初期化完了通知受信用receiverの受信停止を行う。.
     */
    private void unregisterInitAuthInfoReceiver() {
        // Runs only if a receiver was registered, so an unregister without a registration cannot
        // happen here.
        if (mInitAuthInfoReceiver != null) {
            unregisterReceiver(mInitAuthInfoReceiver);
            mInitAuthInfoReceiver = null;
            Log.d(TAG, "unregisterInitAuthInfoReceiver");
        }
    }

    /**
     * 認証情報初期化完了通知受信用Receiver.
     */
    private class InitAuthInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A response without the extra counts as failure.
            boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
            Log.i(TAG, "onRcv[" + intent.getAction() + "] result[" + result + "]");

            setInitAuthInfoResult(result);
        }
    }

    /**
     * Marks the data clear as finished with its result, then tries to stop.
     */
    private void setClearDataResult(boolean succeeded) {
        mIsClearDataEnd = true;
        isClearSuccess = succeeded;
        checkServiceStop();
    }

    /**
     * Removing the runnable means a late timeout cannot overwrite a response that was already
     * received.
     */
    private void setInitAuthInfoResult(boolean succeeded) {
        // 制御対象Runnableの破棄
        mAuthInitCheckHandler.removeCallbacks(mAuthInitCheckRunnable);

        mIsResInitAuthInfoReceived = true;
        mIsInitAuthInfoSucceeded = succeeded;

        checkServiceStop();
    }

    /**
     * Both completions are required; whichever arrives second stops the service.
     */
    private void checkServiceStop() {
        if (mIsClearDataEnd && mIsResInitAuthInfoReceived) {
            stopSelf();
        }
    }

    /**
     * Delays startInitialize so the dialog stays visible first; onPostExecute runs on the main
     * thread.
     */
    private class WaitShowDialogTask extends AsyncTask<Void, Void, Void> {

        Intent mServiceIntent;

        public WaitShowDialogTask(Intent intent) {
            mServiceIntent = intent;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.i(TAG, "doInBackground");
            try {
                // An interruption just ends the wait early.
                Thread.sleep(WAIT_TIME); // 5秒待機
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            Log.i(TAG, "onPostExecute");
            startInitialize(mServiceIntent);
        }
    }
}
