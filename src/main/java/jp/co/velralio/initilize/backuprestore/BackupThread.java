/*
 * Runs one device backup on its own thread: it shows an exclusive dialog through the main looper,
 * watches the panel state, keeps the panel-off timer disabled, and sends a periodic "go_on"
 * offline command while the work runs. It then creates the backup directory and archives the
 * installed non-system APKs and the installer data, but only when AppInfo.xml has changed or the
 * APK archive is missing. Last, it asks an export service by broadcast to write the settings, and
 * the rest of the run happens in the receivers. Each archive follows rename-then-restore: the
 * earlier file is first renamed to a backup name, and postBackup deletes that copy on success or
 * renames it back on failure. finishBackup ends every path and must run only once per run, because
 * it cancels the timer and unregisters receivers; it goes back online, dismisses the dialog and
 * schedules the next wakeup.
 */
package jp.co.velralio.initilize.backuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AppliOfflineExecute;

/**
 * A backup thread.
 */
public class BackupThread extends Thread {

    private static final String TAG = "InitServ:BThread";

    /**
     * broadcast export start.
     */
    private static final String ACT_EXPORT_START = "jp.co.velralio.advop.impexpservice.controllerneed.EXPORT_START";

    /**
     * broadcast export start resonse.
     */
    private static final String ACT_EXPORT_START_RES = "jp.co.velralio.advop.impexpservice.controllerneed.EXPORT_START_RES";

    /**
     * export target.
     */
    private static final int VAL_EXP_TARG_SETTINGS = 1;

    /**
     * param type.
     */
    private static final int EXPORT_PARAM_TYPE_SI = 3;
    /**
     * broadcast export execute.
     */
    private static final String ACT_EXPORT_EXECUTE = "jp.co.velralio.advop.impexpservice.controllerneed.EXPORT_EXECUTE";

    /**
     * peding language param.
     */
    private static final int VAL_LANG_NA = 3;

    /**
     * broadcast impexp end.
     */
    private static final String ACT_NOTIFY_IMPEXP_END = "jp.co.velralio.advop.impexpservice.controllerneed.NOTIFY_IMPEXP_END";

    /**
     * execute kind for export.
     */
    private static final int KIND_EXPORT = 2;

    /**
     * target all.
     */
    private static final int VAL_TARGET_ALL = 1;

    /**
     * execute result error.
     */
    private static final int VAL_RSLT_WRITE_ERR = 9;

    /**
     * broadcast suppress ask resopnse.
     */
    private static final String ACT_SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";

    /**
     * set panel states notification
     */
    private static final String ACT_PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";

    /**
     * indicate panel state. ON
     */
    private static final int PANEL_STATE_ON = 0;

    /**
     * export start result value.
     */
    private static final int VAL_RESULT_OK = 1;
    /**
     * Default for a missing "result" extra in the start response, so a reply without it counts as
     * failure.
     */
    private static final int VAL_RESULT_NG = 0;

    /**
     * Partial failure reported by the export progress broadcast; mProcessBackupAppsReceiver still
     * treats it as success.
     */
    private static final int VAL_RSLT_SOME_FAILED = 20;

    private static final int VAL_RSLT_SUCCESS = 0;

    /**
     * OFFLINE time out.
     */
    private static final int TIMEOUT = 60 * 1000;

    /**
     * Period between "go_on" sends; the first send comes only after TIMEOUT, so with both at 60 s
     * they go out at 60 s, 120 s and so on.
     */
    private static final int GO_ON_INTERVAL = 1 * 60 * 1000;

    /**
     * offline command values.
     */
    private static final String VAL_GO_ON = "go_on";
    /**
     * Sent once by finishBackup to leave the offline state that the periodic "go_on" sends kept
     * up.
     */
    private static final String VAL_ONLINE = "online";

    /**
     * broadcast backup apps progress
     */
    private static final String ACT_PROCESS_BACKUP_APPS ="jp.co.velralio.advop.impexpservice.controllerneed.PROCESS_BACKUP_APPS";

    /**
     * last modified date of AppInfo.xml at the last apk backup
     */
    private static final String KEY_APP_INFO_DATE = "APP_INFO_DATE";
    
    /**
     * Application meta-data flag; an installed app that sets it to true is left out of the APK
     * archive.
     */
    private static final String FORBID_UNINSTALL = "jp.co.velralio.installer.metaData.limitUninstallFromWim";
    
    /**
     * Only the modification time of this file is used, as the marker that decides whether the APKs
     * are archived again.
     */
    private static final String APP_INFO_FILE_PATH = "/data/ricoh/installer/cheetah/AppInfo.xml";

    /**
     * These four names are excluded by isLimitUninstallPackage; the language-pack name is matched
     * with contains, so every package whose name includes it is excluded.
     */
    private static final String IWNN_IME_PACKAGENAME = "jp.co.omronsoft.iwnnime.ml";
    private static final String IWNN_IME_LANGUAGEPACK_PACKAGENAME = "jp.co.omronsoft.iwnnime.languagepack";
    private static final String CAMEL_REMOTE_SUPPORT_PACKAGENAME = "jp.co.velralio.advop.remotesupport";
    private static final String CAMEL_OPTIM_ORURCMF_PACKAGENAME = "jp.co.optim.orurcmf";

    /**
     * dialog object.
     */
    private ExclusiveDialog mDialog = null;

    /**
     * handler object.
     */
    private Handler mHandler = null;

    /**
     * context object.
     */
    private Context mContext = null;

    /**
     * appli offline timer object.
     */
    private Timer mAppliOfflineTimer = null;

    /**
     * block energy save mode.
     */
    private BlockEnergySaveMode mBlockEnergySaveMode = null;

    /**
     * cancel parameter. set true when cancelled.
     */
    private volatile boolean mIsCancel = false;

    /**
     * shared preferences object
     */
    private SharedPreferences mSharedPref = null;

    /**
     * export start response receiver.
     *
     * @param context A context.
     * @param intent A intent.
     */
    private BroadcastReceiver mExportStartResReceiver = new BroadcastReceiver() {
        // First reply of the settings export: on OK it moves on to EXPORT_EXECUTE, otherwise it
        // restores the earlier settings file and ends the run as failed; it unregisters itself
        // either way, so only one reply is handled.
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("result", VAL_RESULT_NG);
            Log.i(TAG, "[mExportStartResReceiver] result(1:OK):" + result);

            if (VAL_RESULT_OK == result) {

                // register receiver
                IntentFilter filter = new IntentFilter(ACT_PROCESS_BACKUP_APPS);
                // Registered before EXPORT_EXECUTE is sent, so no progress broadcast arrives
                // before a receiver exists.
                mContext.registerReceiver(mProcessBackupAppsReceiver, filter);

                // send Intent
                Log.i(TAG, "[mExportStartResReceiver] send EXPORT_EXECUTE");
                Intent execIntent = getExportIntent(ACT_EXPORT_EXECUTE);
                execIntent.putExtra("lang", VAL_LANG_NA);
                execIntent.putExtra("folderPath", BackupRestoreUtil.HDD_BACKUP_PATH);
                mContext.sendBroadcast(execIntent);

            } else {
                // Renames the settings copy moved aside in preferenceBackup back to its own name.
                postBackup(BackupRestoreUtil.PREF_FILE_NAME, BackupRestoreUtil.PREF_BACKUP_FILE_NAME, false);
                finishBackup(false);
            }
            mContext.unregisterReceiver(this);
        }
    };

    /**
     * mProcessBackupAppsReceiver
     *
     * @param context A context.
     * @param intent A intent.
     */
    private BroadcastReceiver mProcessBackupAppsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing result counts as a write error and ends the export as failed.
            int result = intent.getIntExtra("result", VAL_RSLT_WRITE_ERR);
            int now = intent.getIntExtra("now", 0);
            int all = intent.getIntExtra("all", 0);

            if (result == VAL_RSLT_SUCCESS) {
                // Success with now below all is an interim report and the receiver stays
                // registered; e.g. now=3, all=10 returns here, and now=10, all=10 falls through
                // and ends the run.
                if (now != all) {
                    Log.i(TAG, "[rcvProcBupApps]export running. now:" + now + " all:" + all);
                    return;
                } else {
                    Log.i(TAG, "[rcvProcBupApps]export complete! now:" + now + " all:" + all);
                }
            } else if (VAL_RSLT_SOME_FAILED == result) {
                Log.i(TAG, "[rcvProcBupApps]export some failed! now:" + now + " all:" + all);
            } else {
                Log.e(TAG, "[rcvProcBupApps]result:" + result);
            }

            // Sent on every end of the execute stage, failed or not, but never when the start
            // response was NG.
            notifyImpExpEnd();

            boolean isSuccess = false;

            // Partial failure counts as success, so the old settings copy is deleted and the next
            // run is a full 24-hour interval away.
            if (result == VAL_RSLT_SUCCESS || VAL_RSLT_SOME_FAILED == result) {
                isSuccess = true;
            }

            postBackup(BackupRestoreUtil.PREF_FILE_NAME, BackupRestoreUtil.PREF_BACKUP_FILE_NAME, isSuccess);
            // Unregistered before finishBackup so the receiver cannot handle a second end report.
            mContext.unregisterReceiver(this);
            finishBackup(isSuccess);
        }
    };

    /**
     * suppress ask
     */
    private BroadcastReceiver mSuppressAskReceiver = new BroadcastReceiver() {
        // Only logs; it is registered for the length of the run and removed in finishBackup.
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "[mSuppressAskReceiver]");
        }
    };

    /**
     * panel staet.On
     */
    private BroadcastReceiver mPanelStateResultReceiver = new BroadcastReceiver() {
        // A panel state of ON sets mIsCancel, which startBackup checks only between stages; a
        // stage already running and an export already sent are not stopped, and a missing extra
        // (-1) never cancels.
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("PANEL_STATE", -1);
            Log.i(TAG, "[mPanelStateResultReceiver]panel state:" + state);
            if (state == PANEL_STATE_ON) {
                // volatile because this receiver sets the flag on the main thread while the backup
                // thread reads it.
                mIsCancel = true;
            }
        }
    };

    /**
     * constructor
     *
     * @param context A context.
     */
    public BackupThread(Context context, BlockEnergySaveMode blockEnergySaveMode) {
        mContext = context;
        // Bound to the main looper so the dialog is created and dismissed on the UI thread,
        // whatever thread builds or runs this object.
        mHandler = new Handler(Looper.getMainLooper());
        mBlockEnergySaveMode = blockEnergySaveMode;
    }

    /**
     * Start backup processing.
     */
    public void run() {

        // display dialog
        Log.i(TAG, "[BackupThread:run] open dialog");
        // post returns at once, so the dialog may appear after the backup has already started.
        mHandler.post(new Runnable(){
            public void run() {
                mDialog = new ExclusiveDialog(mContext, ExclusiveDialog.DialogType.DIALOG_TYPE_BACKUP);
                mDialog.show();
            }
        });

        // register suppres ask
        IntentFilter suppressFilter = new IntentFilter(ACT_SUPPRESS_ASK);
        // Both receivers stay registered until finishBackup unregisters them.
        mContext.registerReceiver(mSuppressAskReceiver, suppressFilter);

        // register set panel states
        IntentFilter panelStsResFilter = new IntentFilter(ACT_PANEL_STATE_RESULT);
        mContext.registerReceiver(mPanelStateResultReceiver, panelStsResFilter);

        // notify set panel off timer disable
        BackupRestoreUtil.sendSetDisableDispChange(mContext, true);

        // send OFFLINE
        mAppliOfflineTimer = new Timer();
        // Runs on the Timer's own thread until finishBackup cancels it.
        mAppliOfflineTimer.schedule(new OfflineTimerTask(), TIMEOUT, GO_ON_INTERVAL);

        // start process
        startBackup();
    }

    /**
     * start backup processing.
     */
    private void startBackup() {
        // pre backup
        if (mIsCancel || !preBackup()) {
            // A cancel or a failed stage ends the run here with failure, which schedules the next
            // try after an hour.
            Log.i(TAG, "[startBackup] preBackup NG");
            finishBackup(false);
            return;
        }
        // apk backup
        if (mIsCancel || !apkBackup()) {
            Log.i(TAG, "[startBackup] apkBackup NG");
            finishBackup(false);
            return;
        }
        // data backup
        if (mIsCancel) {
            // Last point where a panel-on cancel is honoured; after this the export runs to its
            // end through the receivers.
            Log.i(TAG, "[startBackup] dataBackup NG");
            finishBackup(false);
            return;

        }
        // preference backup
        preferenceBackup();

    }

    /**
     * preperation for backup.
     */
    private boolean preBackup() {
        Log.i(TAG, "[preBackup]");
        // Returns true when the path already exists or when mkdirs creates it, and false only if
        // creation fails.
        File backupDir = new File(BackupRestoreUtil.HDD_BACKUP_PATH);
        boolean ret;
        if (!backupDir.exists()) {
            Log.i(TAG, "[preBackup]mkdirs");
            ret = backupDir.mkdirs();
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * apk backup.
     */
    private boolean apkBackup() {
        // Starts true, so a skipped APK backup counts as success and the run continues to the
        // settings export.
        boolean isSuccess = true;
        Log.i(TAG, "[apkBackup]");

        if (!shouldApkBackup()) {
            Log.i(TAG, "[apkBackup]can not backup");
        } else {

            // Moves the earlier archive aside before the new one is written over its name.
            renameBackupFile(BackupRestoreUtil.APK_FILE_NAME, BackupRestoreUtil.APK_BACKUP_FILE_NAME);

            // get install apk dir path
            String[] apkArray = getInstallApksPath();
            // With no eligible apps the earlier archive is restored and true returned, but the
            // AppInfo date is not stored, so the next run checks again.
            if (apkArray.length == 0) {
                postBackup(BackupRestoreUtil.APK_FILE_NAME, BackupRestoreUtil.APK_BACKUP_FILE_NAME, false);
                return isSuccess;
            }

            // zipping apk
            isSuccess = ArchiveUtil.createAppsZip(BackupRestoreUtil.APK_DIR_NAME, apkArray,
                    BackupRestoreUtil.HDD_BACKUP_PATH + BackupRestoreUtil.APK_FILE_NAME);

            Log.i(TAG, "[apkBackup] after doBackup result:" + isSuccess);

            if (isSuccess) {
                // ApkManager Data backup
                renameBackupFile(BackupRestoreUtil.RICOH_ZIP_FILE, BackupRestoreUtil.RICOH_BACKUP_ZIP_FILE);
                // Written only after the APK archive succeeds; its own earlier copy is deleted or
                // restored at once by the next postBackup.
                isSuccess = ArchiveUtil.createZip(BackupRestoreUtil.DATA_INSTALLER_PATH,
                        BackupRestoreUtil.HDD_BACKUP_PATH + BackupRestoreUtil.RICOH_ZIP_FILE);
                postBackup(BackupRestoreUtil.RICOH_ZIP_FILE, BackupRestoreUtil.RICOH_BACKUP_ZIP_FILE, isSuccess);
            }

            // The date is stored only when both archives succeed, so any failure makes the next
            // run archive the APKs again.
            if (isSuccess) {
                // store last modified date of AppInfo.xml to SharedPreferences once both archives are written
                File appInfo = new File(APP_INFO_FILE_PATH);
                if (appInfo.exists()) {
                    mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = mSharedPref.edit();
                    editor.putLong(KEY_APP_INFO_DATE, appInfo.lastModified());
                    editor.commit();
                } else {
                    Log.e(TAG,"[apkBackup]appInfo.xml is not exists");
                }
            }
            // A failed installer-data archive also counts as a failed APK backup, so the earlier
            // APK archive is renamed back too.
            postBackup(BackupRestoreUtil.APK_FILE_NAME, BackupRestoreUtil.APK_BACKUP_FILE_NAME, isSuccess);
        }

        return isSuccess;
    }

    /**
     * determine whether or not do apk backup
     */
    private boolean shouldApkBackup() {
        boolean ret = false;
        long beforeAppInfoDate;
        // Starts at 1 while the stored default is 0, so with AppInfo.xml missing and no date
        // stored the dates differ (0 against 1) and a backup is asked for.
        long nowAppInfoDate = 1;

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        beforeAppInfoDate = mSharedPref.getLong(KEY_APP_INFO_DATE, 0);

        File appInfo = new File(APP_INFO_FILE_PATH);
        if (appInfo.exists()) {
            nowAppInfoDate = appInfo.lastModified();
        }

        // Differing dates always ask for a backup; equal dates ask for one only when the APK
        // archive is missing from the backup directory.
        if (beforeAppInfoDate != nowAppInfoDate) {
            Log.i(TAG,"[shouldApkBackup] result:true before:" + beforeAppInfoDate + " now:" +nowAppInfoDate);
            ret = true;
        } else {
            File hddFile = new File(BackupRestoreUtil.HDD_BACKUP_PATH + BackupRestoreUtil.APK_FILE_NAME);
            if (!hddFile.exists()) {
                Log.i(TAG,"[shouldApkBackup] apk backupfile dose not exist");
                ret = true;
            }
        }
        return ret;
    }

    /**
     * rename backup file form 'src' to 'dest'
     */
    private void renameBackupFile(String srcName, String destName) {
        Log.i(TAG,"[renameBackupFile] src:"+ srcName + " dest:" +destName);
        File srcFile = new File(BackupRestoreUtil.HDD_BACKUP_PATH + srcName);

        // A missing source file is a no-op, and a failed rename is only logged, so the caller goes
        // on either way.
        if (srcFile.exists()) {
            File destFile = new File(BackupRestoreUtil.HDD_BACKUP_PATH + destName);

            if (!srcFile.renameTo(destFile)) {
                Log.e(TAG,"renameBackupFile:error renameTo");
            }
        }
    }

    /**
     * get file paths of installed applications
     *
     * @return String[] : The source paths of packages. Empty if no packages are to be backed up.
     */
    private String[] getInstallApksPath() {
        ArrayList<String> packages = new ArrayList<String>();
        // GET_META_DATA fills info.metaData, which the flag check below needs.
        List<ApplicationInfo> appInfoList = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : appInfoList) {
            // exclude system application
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                // exclude app that should not be backup
                Bundle metaData = info.metaData;
                if (metaData != null) {
                    if (metaData.getBoolean(FORBID_UNINSTALL, false)) {
                        continue;
                    }
                }
                if (isLimitUninstallPackage(info.packageName)) {
                    continue;
                }
                // sourceDir is the installed APK path that goes into the zip.
                packages.add(info.sourceDir);
            }
        }
        Log.i(TAG, "[getInstallAppsPackage]" + packages.toString());
        // Returns an empty array, never null, when nothing qualifies, which apkBackup checks by
        // length.
        return packages.toArray(new String[packages.size()]);
    }

    /**
     * is limit uninstall
     *
     * @param packageName the package name of the application to determine
     *
     * @return ret : true not backup false backup
     */
    private boolean isLimitUninstallPackage(String packageName) {
        boolean ret = false;
        // A package with no name is treated as excluded.
        if (packageName == null) {
            return true;
        }
        // exclude optional function
        if (packageName.equals(IWNN_IME_PACKAGENAME) || packageName.contains(IWNN_IME_LANGUAGEPACK_PACKAGENAME)
                || packageName.equals(CAMEL_REMOTE_SUPPORT_PACKAGENAME) || packageName.equals(CAMEL_OPTIM_ORURCMF_PACKAGENAME)) {
            ret = true;
        }
        return ret;
    }

    /**
     * post process for backup.
     */
    private void postBackup(String newName, String oldName, boolean isSuccess) {
        // newName is the file just written and oldName the earlier copy moved aside; success
        // deletes the copy, failure renames the copy back over the new name, and when no copy
        // exists the rename fails, is logged false, and the new file stays.
        if (isSuccess) {
            File oldFile = new File(BackupRestoreUtil.HDD_BACKUP_PATH + oldName);
            oldFile.delete();
            Log.i(TAG, "[postBackup]" + oldName + " deleted");
        } else {
            File newFile = new File(BackupRestoreUtil.HDD_BACKUP_PATH + newName);
            File oldFile = new File(BackupRestoreUtil.HDD_BACKUP_PATH + oldName);
            boolean result = oldFile.renameTo(newFile);
            Log.i(TAG, "[postBackup]" +  result + " " + oldName + " renameTo "+newName);
        }
    }

    /**
     * Settings Backup.
     */
    private void preferenceBackup() {
        // Moves the earlier settings file aside; one of the receivers later calls postBackup to
        // delete or restore it.
        renameBackupFile(BackupRestoreUtil.PREF_FILE_NAME, BackupRestoreUtil.PREF_BACKUP_FILE_NAME);

        // register receiver
        IntentFilter filter = new IntentFilter(ACT_EXPORT_START_RES);
        mContext.registerReceiver(mExportStartResReceiver, filter);

        // send Intent
        Log.i(TAG, "[preferenceBackup] sendEXPORT_START");
        // The method returns right after this send, so the worker thread ends while the rest of
        // the backup goes on in the receivers on the main thread.
        mContext.sendBroadcast(getExportIntent(ACT_EXPORT_START));
    }

    private Intent getExportIntent(String broadcast) {
        // START and EXECUTE carry the same extras; EXECUTE adds the language and the output
        // folder.
        Intent intent = new Intent(broadcast);
        intent.putExtra("exportTarget", VAL_EXP_TARG_SETTINGS);
        intent.putExtra("isNeedSercretInfo",  true);
        intent.putExtra("isNeedUniqueInfo", true);
        intent.putExtra("target", VAL_TARGET_ALL);
        intent.putExtra("type", EXPORT_PARAM_TYPE_SI);
        return intent;
    }

    /**
     * notify ImpExp end.
     */
    private void notifyImpExpEnd() {
        Log.i(TAG, "[postPreferenceBackup] send NOTIFY_IMPEXP_END");
        Intent intent = new Intent(ACT_NOTIFY_IMPEXP_END);
        intent.putExtra("actionKind", KIND_EXPORT);
        mContext.sendBroadcast(intent);
    }

    /**
     * finish backup.
     */
    private void finishBackup(boolean isSuccess) {
        // Reached from the backup thread on early failure or from a receiver on the main thread
        // after the export.
        Log.i(TAG, "[finishBackup] isSuccess:" + isSuccess);

        //cancel offline timer
        mAppliOfflineTimer.cancel();
        // The timer is set to null, so a second call here would throw; only one path of a run may
        // reach finishBackup.
        mAppliOfflineTimer.purge();
        mAppliOfflineTimer = null;

        // send OnLine command
        new Thread(new Runnable() {
            // The online command runs on its own thread so a caller on the main thread does not
            // wait for the client.
            public void run() {
                CatsClient client = new CatsClient(TIMEOUT);
                AppliOfflineExecute offlineRet;
                try {
                    offlineRet = client.doAplioffline(VAL_ONLINE, "false");
                    Log.i(TAG, "[finishBackup] go online:" + offlineRet.getResult());
                } catch (IOException e) {
                    // A failed online command is only printed and never retried.
                    e.printStackTrace();
                }
            }
        }).start();

        //cancel block power save mode timer
        if (mBlockEnergySaveMode != null) {
            // Guarded because the constructor accepts a null instance.
            mBlockEnergySaveMode.cancelResetTimer();
        }

        // cancel set panel off timer disable
        BackupRestoreUtil.sendSetDisableDispChange(mContext, false);

        // unregister receiver
        mContext.unregisterReceiver(mSuppressAskReceiver);
        mContext.unregisterReceiver(mPanelStateResultReceiver);

        // dismiss dialog
        mHandler.post(new Runnable(){
            public void run() {
                // Posted to the same looper as the show runnable, so it runs after the dialog was
                // created.
                mDialog.dismiss();
                mDialog = null;
            }
        });

        // set alarm
        Calendar nowDate = Calendar.getInstance();
        int interval;
        // Success stores the time, clears the backup-required flag and waits 24 hours; failure or
        // cancel retries after one hour, both counted from the current hour and minute.
        if (isSuccess) {
            Log.i(TAG, "[finishBackup]update LastBackupDate");

            // set last backup date
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(BackupRestoreUtil.KEY_LAST_BACKUP_DATE, nowDate.getTimeInMillis());
            editor.commit();

            interval = BackupRestoreUtil.VAL_HOUR_24;
            // set 'backup required' flag to false
            BackupRestoreUtil.setBackupRequired(mContext, false);
        } else {
            interval = BackupRestoreUtil.VAL_HOUR_1;
        }
        BackupRestoreUtil.sendSetWakeupTime(mContext, nowDate.get(Calendar.HOUR_OF_DAY), nowDate.get(Calendar.MINUTE), interval);
    }

    /**
     * Runs on the Timer thread at each period; a failed send is only printed and the next period
     * tries again.
     */
    private static class OfflineTimerTask extends TimerTask {

        public void run() {
            CatsClient client = new CatsClient(TIMEOUT);
            AppliOfflineExecute offlineRet;
            try {
                offlineRet = client.doAplioffline(VAL_GO_ON, "false");
                Log.i(TAG, "[OfflineTimerTask] sned go_on result:" + offlineRet.getResult());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
