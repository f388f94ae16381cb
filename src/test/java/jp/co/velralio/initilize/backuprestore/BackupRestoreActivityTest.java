/*
 * Robolectric tests for BackupRestoreActivity. Receivers registered through Device answer the
 * monitor service's ordered queries for HDD availability and destination. Other receivers play the
 * package installer and the import and export service. Files under the HDD backup folder decide
 * whether the restore layout, the backup layout or the no-HDD text is shown. The tests drive the
 * restore confirmation, the cancel-proof ExclusiveDialog, the scheduled-backup checkbox, the
 * backup button and the release of pending work on destroy. dev.clean() runs after each test to
 * remove the folders made.
 */
package jp.co.velralio.initilize.backuprestore;

import static jp.co.velralio.initilize.Device.answer;
import static jp.co.velralio.initilize.Device.app;
import static jp.co.velralio.initilize.Device.registered;
import static jp.co.velralio.initilize.Device.sent;
import static jp.co.velralio.initilize.Device.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velralio.initilize.Device;
import jp.co.velralio.initilize.R;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
    private static final String HDD = "/mnt/hdd/jp.co.velralio.initilize/backup/";
    private static final String IMPEXP = "jp.co.velralio.advop.impexpservice.controllerneed.";
    private static final String MONITOR = "jp.co.velralio.advop.monitorservice.";
    private static final String SET_WAKEUP = "jp.co.velralio.isdk.sdkservice.system.PowerMode.SET_WAKEUP_TIME";

    private final Device dev = new Device();
    /**
     * The destination is read each time the query is answered, so a test sets it before launching.
     */
    private int destination;
    /**
     * The HDD availability is read at answer time, so a test can flip it between launches.
     */
    private boolean hddAvailable = true;
    private ActivityController<BackupRestoreActivity> controller;

    @Before
    public void setUp() {
        // The monitor service: the HDD availability and the destination as set by each test.
        answer(MONITOR + "GET_CTL_HDD_AVAILABILITY", (r, i) -> {
            r.getResultExtras(true).putBoolean("is_available", hddAvailable);
        });
        // The destination picks the date format: 0 gives year/month/day, 2 and 5 give
        // day/month/year, and 1 gives month/day/year.
        answer(MONITOR + "GET_RESOURCE_DETAIL", (r, i) -> r.getResultExtras(true).putInt("RESOURCE_OBJECT", destination));
    }

    @After
    public void tearDown() {
        dev.clean();
    }

    private BackupRestoreActivity launch() {
        // The activity is built from the app's launcher intent, as the home screen starts it.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() runs create, start and resume and makes the activity visible, so the views can
        // be clicked at once.
        controller = Robolectric.buildActivity(BackupRestoreActivity.class, launcher).setup();
        return controller.get();
    }

    private static boolean shown(BackupRestoreActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private BackupRestoreActivity launchWithBackup(int dest) throws Exception {
        destination = dest;
        // A fixed modification time on the exported settings file is what the activity shows as
        // the backup date.
        dev.file(HDD + "export_ch.data", "settings")
                .setLastModified(new Calendar.Builder().setDate(2026, Calendar.MARCH, 4).build().getTimeInMillis());
        BackupRestoreActivity activity = launch();
        // The HDD check finishes asynchronously, so the restore layout appears only later.
        waitUntil(() -> shown(activity, R.id.layout_restore));
        return activity;
    }

    private static String date(BackupRestoreActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_date)).getText().toString();
    }

    @Test
    public void showsRestoreWithBackupDate() throws Exception {
        BackupRestoreActivity activity = launchWithBackup(0);
        assertEquals("2026/03/04", date(activity));
        assertFalse(shown(activity, R.id.layout_backup));
        assertFalse(shown(activity, R.id.text_hdd_none));
    }

    @Test
    public void dateFormatFollowsDestinationAndNoHddIsShown() throws Exception {
        // Each launch builds a new activity against the same backup file. Only the destination
        // differs, which isolates the date order.
        assertEquals("04/03/2026", date(launchWithBackup(2)));
        assertEquals("04/03/2026", date(launchWithBackup(5)));
        assertEquals("03/04/2026", date(launchWithBackup(1)));
        // clean removes the HDD folders made so far, so the next launch finds no HDD and shows
        // only the no-HDD text.
        dev.clean();
        BackupRestoreActivity activity = launch();
        waitUntil(() -> shown(activity, R.id.text_hdd_none));
        assertFalse(shown(activity, R.id.layout_restore));
        assertFalse(shown(activity, R.id.layout_backup));
    }

    @Test
    public void scheduledBackupCheckboxStoresAndSendsWakeupTime() {
        // Any stored last-backup time makes the checkbox layout visible and checked on launch.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("LAST_BACKUP_DATE", 1L).commit();
        BackupRestoreActivity activity = launch();
        CheckBox box = activity.findViewById(R.id.backup_checkbox);
        assertTrue(shown(activity, R.id.layout_checkbox));
        assertTrue(box.isChecked());

        // Unchecking disables scheduled backup and sends wakeup time 1:45 with interval 0.
        // Checking it again sends interval 1440, a day in minutes.
        box.performClick();
        assertFalse(BackupRestoreUtil.getBackupEnable(app()));
        assertEquals(activity.getString(R.string.backup_disable), box.getText().toString());
        Intent wakeup = sent(SET_WAKEUP);
        assertEquals("1:45", wakeup.getStringExtra("BASE_TIME"));
        assertEquals(0, wakeup.getIntExtra("INTERVAL", -1));

        box.performClick();
        assertEquals(activity.getString(R.string.backup_enable), box.getText().toString());
        assertEquals(1440, sent(SET_WAKEUP)
                .getIntExtra("INTERVAL", -1));
    }

    /**
     * Puts a backup on the HDD, APKs zipped under /data/app and the installer data as a backup
     * writes them, and plays the package installer, which notes each APK it is asked to install.
     */
    private List<Uri> backupOnHdd(String... apks) throws Exception {
        // Each APK's content is its own name, and the APKs sit under a source folder on the HDD
        // that clean() removes.
        String[] paths = new String[apks.length];
        for (int i = 0; i < apks.length; i++) {
            paths[i] = dev.file("/mnt/hdd/src/" + apks[i], apks[i]).getPath();
        }
        // The zip entries take /data/app paths, so a restore unpacks them under the HDD tmp folder
        // as tmp/data/app/.
        ArchiveUtil.createAppsZip("/data/app", paths, HDD + "backup_apk.zip");
        dev.file("/mnt/hdd/src/installer/AppInfo.xml", "apps");
        ArchiveUtil.createZip("/mnt/hdd/src/installer", HDD + "DataRicoh.zip");
        // The parent of the installer data folder is made here so that clean() also removes what
        // the restore unpacks into it.
        dev.folder("/data/ricoh");
        List<Uri> installed = new ArrayList<>();
        // The installer records each URI it is asked to install and broadcasts an install result,
        // which lets the restore go on to the next APK.
        answer("com.android.packageinstaller.INSTALL_FROM_SD", (r, i) -> {
            installed.add(i.getParcelableExtra("INSTALL_APP_URI"));
            app().sendBroadcast(new Intent("com.android.packageinstaller.INSTALL_RESULT"));
        });
        return installed;
    }

    private static void clickRestore(BackupRestoreActivity activity, int button) {
        activity.findViewById(R.id.btn_restore).performClick();
        // The restore button opens a confirmation alert. The test checks its message before
        // pressing the chosen button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.restore_final_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(button).performClick();
        // Idling runs what the click posted, so the exclusive dialog is up when this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String resultMessage() throws Exception {
        // The result alert is the one that counts only once it is showing and the exclusive dialog
        // is no longer the newest dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ExclusiveDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void restoreInstallsApksUnpacksDataAndImports() throws Exception {
        BackupRestoreActivity activity = launchWithBackup(0);
        List<Uri> installed = backupOnHdd("a.apk", "b.apk");
        answer(IMPEXP + "IMPORT_START", (r, i) -> app().sendBroadcast(
                new Intent(IMPEXP + "IMPORT_START_RES").putExtra("result", 1)));

        // Cancelling the confirmation starts nothing: no exclusive dialog and no import request.
        clickRestore(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExclusiveDialog);
        assertNull(sent(IMPEXP + "IMPORT_START"));

        // Confirming shows the non-cancelable dialog with the restoring text, and the import
        // service answers the start with result 1.
        clickRestore(activity, DialogInterface.BUTTON_POSITIVE);
        Dialog exclusive = ShadowDialog.getLatestDialog();
        assertTrue(exclusive.isShowing());
        assertFalse(shadowOf(exclusive).isCancelable());
        assertEquals(activity.getString(R.string.dialog_restoring),
                ((TextView) exclusive.findViewById(R.id.text_exp1)).getText().toString());
        // IMPORT_EXECUTE comes only after both APKs are installed and the installer data is
        // unpacked.
        waitUntil(() -> sent(IMPEXP + "IMPORT_EXECUTE") != null);
        assertEquals(2, installed.size());
        assertTrue(installed.get(0).getPath().startsWith(HDD + "tmp/data/app/"));
        assertEquals("apps", new String(java.nio.file.Files.readAllBytes(
                new File("/data/ricoh/installer/AppInfo.xml").toPath())));
        // The unpacked installer data must not be writable by others.
        assertFalse(java.nio.file.Files.getPosixFilePermissions(new File("/data/ricoh/installer/AppInfo.xml").toPath())
                .contains(java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE));
        // The settings file is copied into the tmp folder next to the unpacked data for the
        // import.
        assertTrue(new File(HDD + "tmp/export_ch.data").exists());
        // While the restore runs, back is ignored and the activity keeps going.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // A result of 0 with now equal to all is what ends the restore with the success message.
        app().sendBroadcast(new Intent(IMPEXP + "PROCESS_RESTORE_APPS").putExtra("result", 0).putExtra("now", 2).putExtra("all", 2));
        assertEquals(activity.getString(R.string.restore_msg_success), resultMessage());
        assertFalse(exclusive.isShowing());
        // actionKind 1 marks a restore end. The backup service test expects 2 for a backup.
        assertEquals(1, sent(IMPEXP + "NOTIFY_IMPEXP_END").getIntExtra("actionKind", 0));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreFailuresShowTheirCodes() throws Exception {
        BackupRestoreActivity activity = launchWithBackup(0);
        backupOnHdd("a.apk");
        answer(IMPEXP + "IMPORT_START", (r, i) -> app().sendBroadcast(
                new Intent(IMPEXP + "IMPORT_START_RES").putExtra("result", 0)));
        // A failed import start (result 0) shows failure code 3.
        clickRestore(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.restore_msg_failure, 3), resultMessage());

        // The backup zip is replaced by one holding only a text file. A restore on the same
        // activity then fails with code 1 before any import.
        dev.file("/mnt/hdd/src/notes.txt", "no apk");
        ArchiveUtil.createZip("/mnt/hdd/src/notes.txt", HDD + "backup_apk.zip");
        clickRestore(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.restore_msg_failure, 1), resultMessage());
    }

    @Test
    public void leavingTheScreenReleasesAPendingHddCheckOrRestore() throws Exception {
        // With the HDD reported unavailable, the activity registers to wait for an availability
        // broadcast.
        hddAvailable = false;
        dev.folder("/mnt/hdd");
        launch();
        // Registration happens after launch returns, so the test has to wait for it.
        waitUntil(() -> registered(MONITOR + "CTL_HDD_AVAILABILITY"));
        // Destroying the activity must unregister the waiting receiver. The minute of looper time
        // after that runs any delayed work, which must not fail with nothing registered.
        controller.pause().stop().destroy();
        assertFalse(registered(MONITOR + "CTL_HDD_AVAILABILITY"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        hddAvailable = true;
        BackupRestoreActivity activity = launchWithBackup(0);
        backupOnHdd("a.apk");
        clickRestore(activity, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> sent(IMPEXP + "IMPORT_START") != null);
        // Leaving during a restore drops the suppress and panel-state receivers.
        controller.pause().stop().destroy();
        assertFalse(registered(MONITOR + "SUPPRESS_ASK"));
        assertFalse(registered(MONITOR + "PANEL_STATE_ASK"));
        // The import service answers later: the restore still ends and gives SP logout back.
        app().sendBroadcast(new Intent(IMPEXP + "IMPORT_START_RES").putExtra("result", 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(sent("jp.co.velralio.advop.auth.SET_SP_LOGOUT_ENABLE").getBooleanExtra("enable", false));
    }

    @Test
    public void backupButtonRunsTheBackup() throws Exception {
        // An existing HDD folder with no backup files gives the backup layout.
        dev.folder("/mnt/hdd");
        BackupRestoreActivity activity = launch();
        waitUntil(() -> shown(activity, R.id.layout_backup));
        // The export service accepts the start with result 1 and reports completion on execute, so
        // the whole backup runs.
        answer(IMPEXP + "EXPORT_START", (r, i) -> app().sendBroadcast(
                new Intent(IMPEXP + "EXPORT_START_RES").putExtra("result", 1)));
        answer(IMPEXP + "EXPORT_EXECUTE", (r, i) -> app().sendBroadcast(
                new Intent(IMPEXP + "PROCESS_BACKUP_APPS").putExtra("result", 0).putExtra("now", 1).putExtra("all", 1)));

        activity.findViewById(R.id.btn_backup).performClick();
        // A finished backup sends a daily wakeup time and stores the last-backup time, then its
        // dialog closes.
        waitUntil(() -> sent(SET_WAKEUP) != null);
        assertEquals(1440, sent(SET_WAKEUP)
                .getIntExtra("INTERVAL", -1));
        // The stored time is only checked to be positive, since it is taken from the real clock.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("LAST_BACKUP_DATE", 0) > 0);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void upButtonFinishes() {
        BackupRestoreActivity activity = launch();
        // The action bar's home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
