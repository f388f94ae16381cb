/*
 * Static helpers shared by backup and restore. They broadcast requests to other system components
 * to set a wakeup schedule, lock display switching and toggle logout, and they check whether the
 * hard disk is connected. Two flags are kept in the default SharedPreferences. Path and file-name
 * constants fix where backups live on the hard disk and where data is restored internally.
 * getLastBackupDate takes the modification time of the preference export on the hard disk as the
 * time of the last backup.
 */
package jp.co.velralio.initilize.backuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.co.velralio.advop.cats.CatsClient;

public class BackupRestoreUtil {
    
    private static final String TAG = "InitServ:BRUtil";
    /**
     * Timeout value passed to the client that is queried for the hard-disk state.
     */
    private static final int TIMEOUT = 60000;
    /**
     * Value reported when a hard disk is attached. Any other value counts as not connected.
     */
    private static final int HDD_CONNECTED = 1;

    // Backup TimeService
    private static final String ACT_SET_WAKEUP_TIME = "jp.co.velralio.isdk.sdkservice.system.PowerMode.SET_WAKEUP_TIME";
    /**
     * Interval values in minutes for sendSetWakeupTime, one hour and one day.
     */
    public static final int VAL_HOUR_1 = 60;
    public static final int VAL_HOUR_24 = 1440;
    private static final int MIN_DIVIDER = 15;
    private static final String KEY_PACKAGE_NAME = "PACKAGE_NAME";
    private static final String KEY_BASE_TIME = "BASE_TIME";
    private static final String KEY_INTERVAL = "INTERVAL";
    
    // Lock display
    private static final String ACT_SET_DISABLE_DISP_CHANGE = "jp.co.velralio.advop.monitorservice.SET_DISABLE_DISP_CHANGE";
    private static final String KEY_APPLI_NAME = "appli_name";
    private static final String KEY_DISABLE = "disable";
    
    // Disable LOGOUT
    private static final String ACT_SET_SP_LOGOUT_ENABLE = "jp.co.velralio.advop.auth.SET_SP_LOGOUT_ENABLE";
    
  //SharedPreferences
    public static final String KEY_LAST_BACKUP_DATE = "LAST_BACKUP_DATE";
    
    /* HDD */
    public static final String HDD_BACKUP_PATH = "/mnt/hdd/jp.co.velralio.initilize/backup/";
    /**
     * Unlike HDD_BACKUP_PATH this has no trailing slash, so a separator must be added before
     * joining a file name.
     */
    public static final String HDD_TMP_PATH = "/mnt/hdd/jp.co.velralio.initilize/backup/tmp";
    
    /* INTERNAL */
    public static final String DATA_RICOH_PATH = "/data/ricoh";
    
    public static final String DATA_INSTALLER_PATH = "/data/ricoh/installer";
    public static final String APK_DIR_NAME  = "/data/app";
    
    /* FILES */
    public static final String PREF_FILE_NAME = "export_ch.data";
    public static final String PREF_BACKUP_FILE_NAME = "export_ch.bak";
    public static final String APK_FILE_NAME = "backup_apk.zip";
    public static final String APK_BACKUP_FILE_NAME = "backup_apk.bak";
    public static final String RICOH_ZIP_FILE = "DataRicoh.zip";
    public static final String RICOH_BACKUP_ZIP_FILE = "DataRicoh.bak";
    
    public static synchronized void sendSetWakeupTime(Context context, int hour, int min, int interval) {
        // Round the base minute down to a multiple of MIN_DIVIDER
        int remainder = min % MIN_DIVIDER;
        // For example, min 37 leaves remainder 7 and becomes 30, sent as "hour:30". Minutes are
        // not zero-padded, so 0 is sent as "H:0".
        if(0 != remainder) {
            min -= remainder;    
        }
        Log.i(TAG, "[sendSetWakeupTime] base:" + hour + ":" + min + " interval:" + interval);
        
        Intent intent = new Intent(ACT_SET_WAKEUP_TIME);
        intent.putExtra(KEY_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(KEY_BASE_TIME, hour + ":" + min);
        intent.putExtra(KEY_INTERVAL, interval);
        // Sent ordered so the result receiver runs after the others and reads their RESULT extra.
        // RESULT defaults to true when no receiver set it, and it is only logged, not returned.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = getResultExtras(true);
                boolean result = bundle.getBoolean("RESULT", true);
                Log.i(TAG, "[sendSetWakeupTime:rcv]" + result);
            }
        }, null, 0, null, null);
    }
    
    public static void sendSetDisableDispChange(Context context, boolean on) {
        Log.i(TAG, "[sendSetDisableDispChange] isDisable:" + on);
        Intent intent = new Intent(ACT_SET_DISABLE_DISP_CHANGE);
        intent.putExtra(KEY_APPLI_NAME, context.getPackageName());
        intent.putExtra(KEY_DISABLE, on);
        // A plain broadcast returns nothing, so callers cannot learn whether the setting took
        // effect. sendSetSpLogoutEnable behaves the same way.
        context.sendBroadcast(intent);
    }
    
    public static void sendSetSpLogoutEnable(Context context, boolean on) {
        Log.i(TAG, "[sendSetSpLogoutEnable] isEnable:" + on);
        Intent intent = new Intent(ACT_SET_SP_LOGOUT_ENABLE);
        intent.putExtra("package", context.getPackageName());
        intent.putExtra("enable", on);
        context.sendBroadcast(intent);
    }
    
    public static boolean isHddConnect() {
        Log.i(TAG, "[isHddConnect]");
        
        boolean result = false;
        
        // A new client is made per call. An IOException from the query is logged and reported as
        // false, the same result as no disk.
        CatsClient client = new CatsClient(TIMEOUT);
        try {
            if(HDD_CONNECTED == client.getSysconfig().getHddConnect()) {
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        Log.i(TAG, "[isHddConnect] result:" + result);
        
        return result;
    }
    
    public static long getLastBackupDate() {
        // Returns 0 when the export file does not exist. Otherwise it returns the value of
        // File.lastModified, in milliseconds since the epoch.
        long lastModified = 0;
        File backupPref = new File(HDD_BACKUP_PATH + PREF_FILE_NAME);
        if(backupPref.exists()) {
            lastModified = backupPref.lastModified();
        }
        Log.i(TAG, "[getLastBackupDate] lastModified:" + lastModified);
        
        return lastModified;
    }

    private static final int VAL_TARGET_ALL = 1;
    private static final int VAL_BR_TYPE_SI = 3;
    /**
     * Builds an intent for the given action with fixed extras requesting secret and unique
     * information, target VAL_TARGET_ALL and type VAL_BR_TYPE_SI. The caller sends it.
     */
    public static Intent getImportIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("isNeedSercretInfo", true);
        intent.putExtra("isNeedUniqueInfo", true);
        intent.putExtra("target", VAL_TARGET_ALL);
        intent.putExtra("type", VAL_BR_TYPE_SI);   
        
        return intent;
    }
    
    // Backup-required flag in SharedPreferences
    private static final String SP_NAME_BACKUP_REQUIRED = "BakcupRequired";
    public static void setBackupRequired(Context context, boolean req) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(SP_NAME_BACKUP_REQUIRED, req);
        // commit writes synchronously, so a following getBackupRequired sees the new value.
        editor.commit();
    }
    
    public static boolean getBackupRequired(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Reads false when the flag has never been stored.
        return pref.getBoolean(SP_NAME_BACKUP_REQUIRED, false);
    }
    
    // Backup Service SP
    private static final String SP_NAME_BACKUP_ENABLE = "BackupEnableVersionA";
    public static void setBackupEnable(Context context, boolean isEnable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(SP_NAME_BACKUP_ENABLE, isEnable);
        editor.commit();
    }
    
    public static boolean getBackupEnable(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Backup counts as enabled until setBackupEnable stores false.
        return pref.getBoolean(SP_NAME_BACKUP_ENABLE, true);
    }
}
