/*
 * Shows whether a backup on the HDD can be restored, lets the user switch scheduled backup on or
 * off or start a backup, and runs a restore in several stages. onCreate starts two independent
 * lookups, an HDD check on a worker thread (with a one-minute timeout) and a destination query
 * that picks the date format; each ends in updateActivity, which only ever reveals layouts. A
 * restore goes from the confirm dialog to startRestore, then RestoreThread, which installs APKs
 * one at a time and unpacks the data archive, then the import-start and process-restore-apps
 * receivers, and finally postRestore. A non-null mSpLogoutTimer marks a restore in progress, and
 * onDestroy and postRestore both use it to decide whether the restore-time receivers still need
 * unregistering.
 */
package jp.co.velralio.initilize.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.initilize.R;

public class BackupRestoreActivity extends Activity
{
	private static final String TAG = "InitServ:BRAct";

	// Restore result codes
	// 0:Success
	private static int RESULT_CODE_SUCCESS = 0;

	// 1:Failure while restoring APK files or data
	private static int RESULT_CODE_ERR_APK = 1;

	// 3:Failure while importing
	private static int RESULT_CODE_ERR_IMP = 3;

	// Intent
	private static final String ACT_CTL_HDD_AVAILABILITY =
			"jp.co.velralio.advop.monitorservice.CTL_HDD_AVAILABILITY";
	/**
	 * Sent as an ordered broadcast with mCtlHddAvailabilityReceiver as its final receiver, so the
	 * answer can arrive either as that broadcast's result extras or as a separate
	 * ACT_CTL_HDD_AVAILABILITY broadcast.
	 */
	private static final String ACT_GET_CTL_HDD_AVAILABILITY =
			"jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY";
	/**
	 * Sent only after IMPORT_START_RES reports OK, carrying the temp folder that copyImportFile
	 * filled.
	 */
	private static final String ACT_IMPORT_EXECUTE =
			"jp.co.velralio.advop.impexpservice.controllerneed.IMPORT_EXECUTE";
	/**
	 * May arrive several times per import as progress reports; mProcessRestoreAppsReceiver stays
	 * registered until a final result.
	 */
	private static final String ACT_PROCESS_RESTORE_APPS =
			"jp.co.velralio.advop.impexpservice.controllerneed.PROCESS_RESTORE_APPS";
	/**
	 * Asked with RESOURCE_NAME "MACHINE_DESTINATION"; the answer is read from the ordered
	 * broadcast's result extras under RESOURCE_OBJECT.
	 */
	private static final String ACT_GET_RESOURCE_DETAIL =
			"jp.co.velralio.advop.monitorservice.GET_RESOURCE_DETAIL";
	private static final String ACT_SUPPRESS_ASK =
			"jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";
	private static final String ACT_PANEL_STATE_ASK =
			"jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";
	/**
	 * Sent after every import outcome, but not when the APK or data-archive stage already failed.
	 */
	private static final String ACT_NOTIFY_IMPEXP_END =
			"jp.co.velralio.advop.impexpservice.controllerneed.NOTIFY_IMPEXP_END";

	// Kind of destination
	private static final int VAL_DEST_ASIA = 5;		// Asia
	/**
	 * Also the starting value of mDestination, so until the destination reply arrives a date falls
	 * to the year-first format.
	 */
	private static final int VAL_DEST_ERROR = -1;	// Destination getting error
	private static final int VAL_DEST_EU = 2;		// Europe
	private static final int VAL_DEST_NA = 1;		// North America

	// Result of IMPORT_START_RES
	private static final int VAL_RESULT_NG   = 0;	// NG
	/**
	 * Any other value counts as failure, including a reply with no result extra, which reads as 0.
	 */
	private static final int VAL_RESULT_OK   = 1;	// OK

	// Result of PROCESS_RESTORE_APPS intent
	private static final int VAL_RSLT_SOME_FAILED = 20;	// Some apps are failed to restore
	private static final int VAL_RSLT_SUCCESS = 0;		// Success
	/**
	 * Also the default when the "result" extra is missing, so such a progress report ends the
	 * import as a failure.
	 */
	private static final int VAL_RSLT_WRITE_ERR = 9;	// Write error

	// ActionKind of INPUT/OUTPUT
	private static final int KIND_IMPORT = 1;

	// The request key value
	private static final String KEY_RESOURCE_NAME	= "RESOURCE_NAME";
	// Response key value
	private static final String KEY_RESOURCE_OBJECT	= "RESOURCE_OBJECT";

	// The panel state value (ACT_PANEL_STATE_ASK Response)
	private static final int PANEL_STATE_SLEEP = 2; // Sleep state

	// Default of Backup date
	private static final long NOT_SET_BACKUP_DATE = -1;

	// Interval for suppressing SP auto logout (30sec)
	private static final int SP_LOGOUT_INTERVAL = 30000;

	/**
	 * Inner receivers, the restore thread and the timer task send their broadcasts through this.
	 */
	private Context mContext = this;

	/**
	 * Created in startRestore before the restore thread starts, and dismissed and cleared by
	 * postRestore on the main thread.
	 */
	private ExclusiveDialog mDialog = null;

	/**
	 * Bound to the main looper so worker-thread results can touch views; onDestroy removes
	 * everything posted here, including the HDD timeout.
	 */
	private Handler mHandler = null;

	/**
	 * False from startRestore until postRestore, so the back key cannot leave mid-restore.
	 */
	private boolean enableBackKey = true;

	private int mDestination = VAL_DEST_ERROR;

	private LinearLayout mRestoreLayout = null;
	private TextView mRestoreDateText = null;
	private Button mRestoreBtn = null;

	private LinearLayout mBackupLayout = null;
	private Button mBackupBtn = null;
	private TextView mHddNoneText = null;
	private LinearLayout mCheckboxLayout = null;
	private CheckBox mEnableCheckBox = null;

	/**
	 * Null until the worker thread finishes its check; updateActivity treats null as not known to
	 * be disconnected.
	 */
	private Boolean mIsHddConnected = null;

	// Backup date obtained from HDD of (unit is milliseconds)
	// -1L : Initial state , not get HDD data
	// 0L : Initial state Backup data does not exist
	private long mLastBackupDate = NOT_SET_BACKUP_DATE;

	// Restore thread
	private RestoreThread mRestoreThread = null;

	// SP logout timer
	private volatile Timer mSpLogoutTimer = null;

	// ApkFiles of restore
	private File[] mApkArray = null;

	private BroadcastReceiver mCtlHddAvailabilityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "[mCtlHddAvailabilityReceiver]action:" + intent.getAction());

			// Passing false gives null when there are no result extras, which is the case when the
			// reply came as its own broadcast; then the values are read from the intent instead.
			Bundle bundle = getResultExtras(false);
			boolean result = false;
			int storage = 0;
			if (bundle == null)
			{
				result = intent.getBooleanExtra("is_available", false);
				storage = intent.getIntExtra("storage", 0);
			}
			else
			{
				result = bundle.getBoolean("is_available", false);
				storage = bundle.getInt("storage", 0);
			}
			Log.i(TAG, "[mCtlHddAvailabilityReceiver]available:" + result
					+ " storage:" + storage);

			// Anything other than storage 0 and available is ignored, so the receiver keeps
			// waiting and the one-minute timeout may still fire. Unregistering here, together with
			// setting the date, makes the timeout and onDestroy leave the receiver alone.
			if (0 == storage && result)
			{
				mLastBackupDate = BackupRestoreUtil.getLastBackupDate();
				unregisterReceiver(mCtlHddAvailabilityReceiver);
				updateActivity();
			}
		}
	};

	private BroadcastReceiver mImportStartResReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int result = intent.getIntExtra("result", 0);
			Log.i(TAG, "[mImportStartResReceiver] rcv IMPORT_START_RES result:" + result);

			// The copied file must be in place before IMPORT_EXECUTE is sent, because that intent
			// points the import at the temp folder.
			if (VAL_RESULT_OK == result)
			{
				// Copy "export_ch.data" into the tmp folder for import
				copyImportFile();

				// Register receiver for IMPORT_EXECUTE
				IntentFilter filter = new IntentFilter(ACT_PROCESS_RESTORE_APPS);
				// Registered before IMPORT_EXECUTE is sent so the first progress report cannot be
				// missed.
				registerReceiver(mProcessRestoreAppsReceiver, filter);

				// Send import intent
				Log.i(TAG, "[mImportStartResReceiver] send IMPORT_EXECUTE");
				Intent impIntent = BackupRestoreUtil.getImportIntent(ACT_IMPORT_EXECUTE);
				impIntent.putExtra("folderPath", BackupRestoreUtil.HDD_TMP_PATH);
				context.sendBroadcast(impIntent);
			}
			else
			{
				postRestore(RESULT_CODE_ERR_IMP);
			}
			// Unregisters on either outcome, so only one IMPORT_START_RES is handled per restore.
			unregisterReceiver(this);
		}
	};

	private BroadcastReceiver mProcessRestoreAppsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int result = intent.getIntExtra("result", VAL_RSLT_WRITE_ERR);
			int now = intent.getIntExtra("now", 0);
			int all = intent.getIntExtra("all", 0);

			// A success report with now 3 and all 5 only logs and returns, keeping the receiver;
			// with now 5 and all 5 the import is finished. Both counts default to 0, so a success
			// report without counts also counts as finished.
			if (VAL_RSLT_SUCCESS == result)
			{
				if (now != all)
				{
					Log.i(TAG, "[rcvProcRstrApps]import running. now:" + now + " all:" + all);
					return;
				}

				Log.i(TAG, "[rcvProcRstrApps]import complete! now:" + now + " all:" + all);
				postPreferenceRestore(RESULT_CODE_SUCCESS);
			}
			else if (VAL_RSLT_SOME_FAILED == result)
			{
				// A partial failure still finishes with the success result code.
				Log.i(TAG, "[rcvProcRstrApps]import some failed! now:" + now + " all:" + all);
				postPreferenceRestore(RESULT_CODE_SUCCESS);
			}
			else
			{
				postPreferenceRestore(RESULT_CODE_ERR_IMP);
				Log.i(TAG, "[rcvProcRstrApps]result:" + result);
			}
			// Reached only for a final result, so progress reports keep the receiver registered.
			unregisterReceiver(this);
		}
	};

	private BroadcastReceiver mSuppressAskReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Logs only; it is registered and unregistered together with mPanelStateAskReceiver
			// during a restore.
			Log.i(TAG, "[mSuppressAskReceiver] rcv SUPPRESS_ASK");
		}
	};

	private BroadcastReceiver mPanelStateAskReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int state = intent.getIntExtra("PANEL_STATE", -1);
			Log.i(TAG, "[mPanelStateAskReceiver]state:" + state);

			// Only in the sleep state does it answer: it writes this package's name into the
			// result extras and aborts the ordered broadcast, so later receivers do not get it.
			// Any other state passes the broadcast on untouched.
			if (PANEL_STATE_SLEEP == state)
			{
				Bundle bundle = getResultExtras(true);
				bundle.putString("RESPONCE_APPLI_NAME", context.getPackageName());
				abortBroadcast();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_restore);

		Log.i(TAG, "onCreate");

		mRestoreLayout = findViewById(R.id.layout_restore);
		mRestoreDateText = findViewById(R.id.text_date);
		mRestoreBtn = findViewById(R.id.btn_restore);

		mBackupLayout = findViewById(R.id.layout_backup);
		mBackupBtn = findViewById(R.id.btn_backup);
		mHddNoneText = findViewById(R.id.text_hdd_none);
		mCheckboxLayout = findViewById(R.id.layout_checkbox);
		mEnableCheckBox = findViewById(R.id.backup_checkbox);
		mEnableCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Saves the new setting, refreshes the label, then sends the wakeup schedule:
				// VAL_HOUR_24 when enabled, 0 when disabled.
				boolean enable = mEnableCheckBox.isChecked();
				BackupRestoreUtil.setBackupEnable(mContext, enable);

				updateEnableCheckBox();

				int day = 0;
				if (enable) {
					day = BackupRestoreUtil.VAL_HOUR_24;
				}

				// Set 1:45am for backup interval to be set.
				BackupRestoreUtil.sendSetWakeupTime(mContext, 1, 45, day);
			}
		});

		mHandler = new Handler(Looper.getMainLooper());

		// Start get Backup data
		checkBackupData();
		// Runs alongside the HDD check; whichever reply comes last redraws with both values, so
		// their order does not matter.
		checkDestination();

		getActionBar().setDisplayHomeAsUpEnabled(true);

		mRestoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openConfirmDialog();
			}
		});

		mBackupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs a backup on its own thread; this activity keeps no reference to it.
				new BackupThread(mContext, null).start();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Log.i(TAG, "onStart");

		// Runs on every start so the checkbox reflects the preferences after returning to this
		// screen.
		updateEnableCheckBox();
	}

	@Override
	public void onBackPressed()
	{
		Log.i(TAG, "[onBackPressed]enableBackKey:" + enableBackKey);

		// Swallows the key while a restore runs.
		if (enableBackKey)
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.i(TAG, "onDestroy");

		mRestoreBtn.setOnClickListener(null);
		mBackupBtn.setOnClickListener(null);

		// Release what a pending HDD check or restore still holds: the HDD check's timeout and
		// receiver, and the restore's receivers and SP logout timer. A restore that ends later
		// finds the timer gone and leaves these alone.
		mHandler.removeCallbacksAndMessages(null);
		// The availability receiver is registered only once the HDD was found connected, and it is
		// unregistered when a date arrives or the timeout fires, which sets the connection flag to
		// false. These two conditions therefore mean it is still registered.
		if (Boolean.TRUE.equals(mIsHddConnected) && NOT_SET_BACKUP_DATE == mLastBackupDate)
		{
			unregisterReceiver(mCtlHddAvailabilityReceiver);
		}
		if (null != mSpLogoutTimer)
		{
			unregisterReceiver(mSuppressAskReceiver);
			unregisterReceiver(mPanelStateAskReceiver);
			mSpLogoutTimer.cancel();
			mSpLogoutTimer = null;
		}
	}

	private void updateEnableCheckBox()
	{
		// Reads the date stored in preferences, not mLastBackupDate from the HDD; 0 means no
		// backup was ever made, so the checkbox row is hidden.
		long backupDate = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getLong(BackupRestoreUtil.KEY_LAST_BACKUP_DATE, 0L);
		if (0L == backupDate)
		{
			mCheckboxLayout.setVisibility(View.GONE);
		}
		else
		{
			boolean enable = BackupRestoreUtil.getBackupEnable(this);
			int message = R.string.backup_disable;
			if (enable) {
				message = R.string.backup_enable;
			}
			mEnableCheckBox.setChecked(enable);
			mEnableCheckBox.setText(message);
		}
	}

	// Activity update
	private void updateActivity()
	{
		Log.i(TAG, "[updateActivity] cnct:" + mIsHddConnected
				+ " date:" + mLastBackupDate);

		// Three outcomes: HDD known to be missing, a backup exists, or no backup exists. With the
		// connection unknown and no date yet, nothing changes and a later call from the HDD check,
		// the timeout or the destination reply fills the screen in.
		if (null != mIsHddConnected && !mIsHddConnected)
		{
			// HDD None
			setVisibility(false, false, true);
		}
		else if( NOT_SET_BACKUP_DATE != mLastBackupDate )
		{
			if (0L != mLastBackupDate)
			{
				// Backup data exist
				setVisibility(true, false, false);
				SimpleDateFormat format;
				// Europe and Asia put the day first, North America puts the month first, and every
				// other value, including the error and missing-reply cases, puts the year first.
				if ((VAL_DEST_EU == mDestination) || (VAL_DEST_ASIA == mDestination))
				{
					format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
				}
				else if (VAL_DEST_NA == mDestination)
				{
					format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
				}
				else
				{
					// Japan and others
					format = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
				}
				// mLastBackupDate is milliseconds since the epoch, so it passes directly to Date.
				mRestoreDateText.setText(format.format(new Date(mLastBackupDate)));
			}
			else
			{
				// Backup data does not exist
				setVisibility(false, true, false);
			}
		}
	}

	/**
	 * Only turns views visible; a false argument leaves that view as it already is.
	 */
	private void setVisibility(boolean showRestore, boolean showBackup, boolean showHddNone)
	{
		if (showRestore)
		{
			mRestoreLayout.setVisibility(View.VISIBLE);
		}
		if (showBackup)
		{
			mBackupLayout.setVisibility(View.VISIBLE);
		}
		if (showHddNone)
		{
			mHddNoneText.setVisibility(View.VISIBLE);
		}
	}

	// Check existence of backup data in the HDD.
	private void checkBackupData()
	{
		Log.i(TAG, "[checkHddConnect]");
		// Check the HDD connection on a worker thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The connection check runs here so it never blocks the main thread.
				mIsHddConnected = BackupRestoreUtil.isHddConnect();

				Log.i(TAG, "[checkBackupData:run] mIsHddConnected:"
						+ String.valueOf(mIsHddConnected));

				if (mIsHddConnected)
				{
					Log.i(TAG, "[checkBackupData]send GET_CTL_HDD_AVAILABILITY");

					// Register receiver for HDD availability
					IntentFilter filter = new IntentFilter(ACT_CTL_HDD_AVAILABILITY);
					registerReceiver(mCtlHddAvailabilityReceiver, filter);

					// Send Intent for getting HDD availability
					Intent intent = new Intent(ACT_GET_CTL_HDD_AVAILABILITY);
					// The same receiver is both registered and given as the final receiver, so it
					// handles a reply that comes either way.
					sendOrderedBroadcast(intent, null, mCtlHddAvailabilityReceiver,
							null, 0, null, null);

					// Timeout if the backup date is not obtained
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if ( NOT_SET_BACKUP_DATE == mLastBackupDate)
							{
								Log.w(TAG, "[mCtlHddAvailabilityReceiver] timeout HDD not available");

								mIsHddConnected = false;
								unregisterReceiver(mCtlHddAvailabilityReceiver);
								updateActivity();
							}
						}
					}, 1 * 60000L);
				}
				else
				{
					// mIsHddConnected false
					// return update
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							updateActivity();
						}
					});
				}
			}
		}).start();
	}

	private void checkDestination()
	{
		Log.i(TAG, "[checkDestination]");
		Intent intent = new Intent(ACT_GET_RESOURCE_DETAIL);
		intent.putExtra(KEY_RESOURCE_NAME, "MACHINE_DESTINATION");
		sendOrderedBroadcast(intent, null, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Passing true creates an empty bundle when there is no answer, and getInt then
				// gives 0, which matches no known destination and falls to the year-first format.
				Bundle bundle = getResultExtras(true);
				mDestination = bundle.getInt(KEY_RESOURCE_OBJECT);
				Log.i(TAG, "[checkDestination:rcv]destination:" + mDestination);
				updateActivity();
			}
		}, null, 0, null, null);
	}

	// Show check dialog
	private void openConfirmDialog()
	{
		Log.i(TAG, "[openConfirmDialog] Build Dialog");

		// Not cancelable, so only the two buttons close it; only the positive one starts the
		// restore.
		AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setCancelable(false)
		.setMessage(R.string.restore_final_confirmation)
		.setPositiveButton(R.string.restore_dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.i(TAG, "[openConfirmDialog:onClick] click:PositiveBtn startRestore");
				dialog.dismiss();
				startRestore();
			}
		})
		.setNegativeButton(R.string.restore_dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.i(TAG, "[openConfirmDialog:onClick] click:NegativeBtn closeDialog");
				dialog.dismiss();
			}
		}).create();

		dialog.show();
	}

	// Show result dialog
	private void openResultDialog(int result)
	{
		Log.i(TAG, "[openResultDialog] Build Dialog");

		String message;
		if (RESULT_CODE_SUCCESS == result)
		{
			message = getString(R.string.restore_msg_success);
		}
		else
		{
			// A failure message includes the numeric code, 1 for the APK or data stage and 3 for
			// the import stage.
			message = getString(R.string.restore_msg_failure, result);
		}

		AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setCancelable(false)
		.setMessage(message)
		.setPositiveButton(R.string.restore_dialog_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.i(TAG, "[openConfirmDialog:onClick] click:PositiveBtn close dialog");
				dialog.dismiss();
			}
		}).create();

		dialog.show();
	}

	// Start restore thread
	private void startRestore()
	{
		Log.i(TAG, "[startRestore]");

		// Display change is disabled and the back key blocked before anything else starts, and the
		// receivers and timer are set up before the thread so that postRestore always finds them
		// to release.
		BackupRestoreUtil.sendSetDisableDispChange(mContext, true);
		enableBackKey = false;

		mDialog = new ExclusiveDialog(mContext, ExclusiveDialog.DialogType.DIALOG_TYPE_RESTORE);
		mDialog.show();

		// Disabling display change
		IntentFilter suppressAskFilter = new IntentFilter(ACT_SUPPRESS_ASK);
		registerReceiver(mSuppressAskReceiver, suppressAskFilter);

		IntentFilter panelStateAskFilter = new IntentFilter(ACT_PANEL_STATE_ASK);
		registerReceiver(mPanelStateAskReceiver, panelStateAskFilter);

		// SP logout timer start
		mSpLogoutTimer = new Timer();
		// First runs 30 s after the start and then every 30 s, each time disabling SP auto logout
		// again until postRestore cancels the timer.
		mSpLogoutTimer.schedule(new SpLogoutTimerTask(), SP_LOGOUT_INTERVAL, SP_LOGOUT_INTERVAL);

		// Start SP restore
		mRestoreThread = new RestoreThread();
		mRestoreThread.start();
	}

	/**
	 * Used only for outcomes of the import stage; it announces the end of the import, then does
	 * the common cleanup.
	 */
	private void postPreferenceRestore(int result)
	{
		Log.i(TAG, "[postPreferenceRestore] send NOTIFY_IMPEXP_END"
				+ " result:" + result);

		// Send notification that the import process ends.
		Intent intent = new Intent(ACT_NOTIFY_IMPEXP_END);
		intent.putExtra("actionKind", KIND_IMPORT);
		mContext.sendBroadcast(intent);

		postRestore(result);
	}

	/**
	 * Called from the restore thread on APK or data failure and from receivers on the main thread
	 * otherwise, so only the dialog work is posted to the main handler; the rest runs on the
	 * caller's thread. It runs for every outcome, removes the temp folder, and restores display
	 * change, the back key and SP auto logout.
	 */
	private void postRestore(int result)
	{
		Log.i(TAG, "[postRestore] result(0:success):" + result);

		// Show a completion dialog
		mHandler.post(new Runnable()
		{
			@Override
			public void run() {
				// mDialog is always set here, because startRestore creates it before the thread
				// that can lead here.
				mDialog.dismiss();
				mDialog = null;
				openResultDialog(result);
			}
		});

		removeGarbageFiles();

		//Re-enable display changes
		BackupRestoreUtil.sendSetDisableDispChange(mContext, false);
		enableBackKey = true;

		// The timer is null when onDestroy has already released the receivers, which prevents
		// unregistering them twice.
		if (null != mSpLogoutTimer)
		{
			// Unregister receiver
			unregisterReceiver(mSuppressAskReceiver);
			unregisterReceiver(mPanelStateAskReceiver);

			// end SP logout timer
			mSpLogoutTimer.cancel();
			mSpLogoutTimer.purge();
			mSpLogoutTimer = null;
		}

		// Enable SP auto logout
		BackupRestoreUtil.sendSetSpLogoutEnable(mContext, true);

		// Backup required flag off
		BackupRestoreUtil.setBackupRequired(mContext, false);
	}

	/**
	 * Uses shell commands and waits for each to finish, so the copy is complete before
	 * IMPORT_EXECUTE is sent. Errors are only printed and exit codes are not checked, so the
	 * import goes ahead either way.
	 */
	private void copyImportFile()
	{
		Log.i(TAG, "[copyImportFile]");
		try
		{
			// Runtime.exec with a single string splits its arguments on whitespace without a
			// shell, so these paths must contain no spaces.
			Process p = Runtime.getRuntime().exec("mkdir " + BackupRestoreUtil.HDD_TMP_PATH);
			p.waitFor();
			p.destroy();

			p = Runtime.getRuntime().exec("cp " + BackupRestoreUtil.HDD_BACKUP_PATH
					+ BackupRestoreUtil.PREF_FILE_NAME + " " + BackupRestoreUtil.HDD_TMP_PATH);
			p.waitFor();
			p.destroy();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the whole temp folder, including the unpacked APKs and the copied import file.
	 */
	private void removeGarbageFiles()
	{
		Log.i(TAG, "[removeGarbageFiles]");
		try
		{
			Process p = Runtime.getRuntime().exec("rm -rf " + BackupRestoreUtil.HDD_TMP_PATH);
			p.waitFor();
			p.destroy();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	// Thread that restore
	private class RestoreThread extends Thread
	{
		private static final String ACT_INSTALL_FROM_SD =
				"com.android.packageinstaller.INSTALL_FROM_SD";

		private static final String ACT_IMPORT_START =
				"jp.co.velralio.advop.impexpservice.controllerneed.IMPORT_START";
		private static final String ACT_IMPORT_START_RES =
				"jp.co.velralio.advop.impexpservice.controllerneed.IMPORT_START_RES";

		/**
		 * Pairs each install broadcast with its result: the restore thread waits on it and the
		 * install-result receiver wakes it.
		 */
		private Object mMutex = new Object();

		private BroadcastReceiver mInstallResultReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The result code and package are only logged; any result wakes the thread, so a
				// failed install does not stop the restore.
				int result = intent.getIntExtra("INSTALL_RESULT_CODE", -999);
				String pkgName = intent.getStringExtra("PKG_NAME");

				Log.i(TAG, "[mInstallResultReceiver]action:INSTALL_RESULT"
						+ " result:" + result
						+ " pkg:" + pkgName);

				synchronized(mMutex)
				{
					mMutex.notifyAll();
				}
			}
		};

		@Override
		public void run()
		{
			boolean result;

			// Restore APK
			result = restoreApk();
			if (!result)
			{
				Log.i(TAG, "[RestoreThread:run] RestoreNG APK_FILE");
				postRestore(RESULT_CODE_ERR_APK);
				return;
			}

			// Restore data_ricoh
			result = restoreDataRicoh();
			if (!result)
			{
				Log.i(TAG, "[RestoreThread:run] RestoreNG DATA_RICOH");
				postRestore(RESULT_CODE_ERR_APK);
				return;
			}

			// Restore SP Information
			preferenceRestore();
		}

		/**
		 * Unpacks the APK archive into the temp folder, then installs each listed file in turn. A
		 * failed unpack or an empty or missing APK folder fails the stage; individual install
		 * results do not.
		 */
		private boolean restoreApk()
		{
			boolean result;
			Log.i(TAG, "[restoreApk]");

			File tmpDirectory = new File(BackupRestoreUtil.HDD_TMP_PATH);
			if (!tmpDirectory.exists())
			{
				tmpDirectory.mkdirs();
			}

			result = ArchiveUtil.decompressZip(BackupRestoreUtil.HDD_TMP_PATH,
					BackupRestoreUtil.HDD_BACKUP_PATH + BackupRestoreUtil.APK_FILE_NAME);
			if (!result)
			{
				Log.e(TAG, "[restoreApk] decompress NG");
				return false;
			}

			File apkDir = new File(BackupRestoreUtil.HDD_TMP_PATH + BackupRestoreUtil.APK_DIR_NAME);
			// listFiles gives null when the folder is missing or unreadable, which is handled
			// together with the empty case.
			mApkArray = apkDir.listFiles();
			if ((null == mApkArray) || (0 == mApkArray.length))
			{
				Log.e(TAG, "[restoreApk] mApkArray is empty... mApkArray:" + mApkArray);
				return false;
			}

			// Register apk install result receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.android.packageinstaller.INSTALL_RESULT");
			// Registered before the loop so that no install result is lost.
			registerReceiver(mInstallResultReceiver, filter);

			// Restore APK
			for (int idx = 0; idx < mApkArray.length; idx++)
			{
				// The lock is held from sending the install request until wait releases it, so a
				// result that arrives early blocks in the receiver's synchronized block until the
				// wait starts, and its notification cannot be lost.
				synchronized (mMutex)
				{
					// APK intallation
					Intent intent = new Intent(ACT_INSTALL_FROM_SD);
					Uri uri = Uri.fromFile(mApkArray[idx]);
					Log.i(TAG, "[restoreApk]Uri:" + uri.toString());
					intent.putExtra("INSTALL_APP_URI", uri);
					mContext.sendBroadcast(intent);

					try
					{
						// Waits until an install result arrives; an interruption is logged and the
						// loop moves on to the next file.
						mMutex.wait();
					}
					catch (InterruptedException e)
					{
						Log.i(TAG, "[restoreApk]InterruptedException", e);
					}
				}
			}
			unregisterReceiver(mInstallResultReceiver);
			return true;
		}

		private boolean restoreDataRicoh()
		{
			// Second stage: unpacks the data archive directly into its destination folder.
			return ArchiveUtil.decompressZip(BackupRestoreUtil.DATA_RICOH_PATH,
					BackupRestoreUtil.HDD_BACKUP_PATH + BackupRestoreUtil.RICOH_ZIP_FILE);
		}

		/**
		 * Third stage: this only starts the import and returns, which ends the thread; the import
		 * then proceeds through mImportStartResReceiver and mProcessRestoreAppsReceiver.
		 */
		private void preferenceRestore()
		{
			Log.i(TAG, "[preferenceRestore] send IMPORT_START");
			// Register import start result receiver
			IntentFilter filter = new IntentFilter(ACT_IMPORT_START_RES);
			// Registered before IMPORT_START is sent so that its reply cannot be missed.
			registerReceiver(mImportStartResReceiver, filter);

			// Send import start intent
			mContext.sendBroadcast(BackupRestoreUtil.getImportIntent(ACT_IMPORT_START));
		}
	}

	// SpLogoutTimerTask begin
	private class SpLogoutTimerTask extends TimerTask
	{
		/**
		 * Runs on the Timer's own thread and only sends a broadcast, so it touches no views.
		 */
		@Override
		public void run()
		{
			BackupRestoreUtil.sendSetSpLogoutEnable(mContext, false);
		}
	}
	// SpLogoutTimerTask end
}
