/*
 * Schedules and starts a periodic backup in response to three broadcast actions. Each start
 * command hands the action to a new worker thread, which dispatches on it. An icon-registered
 * action checks the HDD and the backup setting, then queries device info over REST with retries.
 * On success it restores any interrupted backup files and registers the next wake-up time. A
 * wake-up notice broadcasts a panel-state request once seven days have passed or a backup is
 * required. The panel-state result then waits up to 60 s each for HDD availability and an
 * app-offline result before starting BackupThread.
 */
package jp.co.velralio.initilize.backuprestore;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AppliOfflineExecute;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The two instance fields below live on the service, not on a worker thread, so each WakeupThread
 * started by a later command sees what an earlier one stored there.
 */
public class WakeupService extends Service {
	private static final String TAG = "InitServ:WakeSrv";
	
	/**
	 * Set only by the app-offline result receiver, just before that receiver starts the backup.
	 */
	private BackupThread mBackupThread = null;
	
    /**
     * Created when a wake-up notice starts a backup round, and cancelled whenever the round ends
     * by rescheduling. The panel-state result arrives through a different WakeupThread than the
     * one that created it, which is why the object sits on the service.
     */
    private BlockEnergySaveMode mBlockEnergySaveMode = null;
    
	/**
	 * Used when the device destination is anything other than "japan". A serial number starting
	 * with any of these prefixes makes hasScFault return SC_RESULT_NG.
	 */
	private static final String TBL_EXP_SERIAL[] = {
		"G13YAM",							// 輸出仕様
		"G27YAM",
		"G43YAM",
		"G44YAM",
		"G46YAM",
		"G58YAM",
		"G65YAM",
		"G66YAM",
		"G67YAM"
	};
	/**
	 * Used in place of the table above when the destination equals "japan". The lookup is the same
	 * startsWith scan.
	 */
	private final String TBL_DOM_SERIAL[] = {
		"3F41",								// 国内仕様
		"3F43",
		"3G09",
		"3F62",
		"3F63",
		"3F64",
		"3F64"
	};
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand("
                + (intent == null ? "null" : intent.getAction()) 
                + ","
                + flags
                + ","
                + startId
                + ")"
        );
		// Network calls, sleeps and waits all happen on this new thread rather than on the thread
		// that delivers start commands.
		WakeupThread thread = new WakeupThread(intent.getAction(), intent.getExtras());
		thread.start();
		// START_NOT_STICKY means the system does not recreate the service after the process is
		// killed, so a lost command is simply dropped.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
	public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");
		// Binding is not supported; clients talk to the service through start intents only.
		return null;
	}
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }
	
    /**
     * Carries one start command's action and extras; run picks the handler, and any other action
     * does nothing.
     */
    private class WakeupThread extends Thread {
    	
    	// MFPアイコン登録完了通知
    	private static final String ACT_TOP_MFPICON_REGISTED = "com.android.launcher.action.TOP_MFPICON_REGISTED";
    	
    	// 起動時刻通知
    	private static final String ACT_NOTIFY_WAKEUP_TIME = "jp.co.velralio.isdk.sdkservice.system.PowerMode.NOTIFY_WAKEUP_TIME";
    	
    	// パネル状態取得依頼・結果
    	private static final String ACT_GET_PANEL_STATE = "jp.co.velralio.advop.monitorservice.GET_PANEL_STATE";
    	/**
    	 * A result is handled only when its REQUEST_APPLI_NAME extra equals this package name, the
    	 * same value sent with the request.
    	 */
    	private static final String ACT_GET_PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.GET_PANEL_STATE_RESULT";
    	private static final String KEY_REQUEST_APPLI_NAME = "REQUEST_APPLI_NAME";
    	private static final String KEY_PANEL_STATE = "PANEL_STATE";
    	
        // GWアプリシャットダウンアクション
        private static final String ACT_APPLI_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";
        
    	// HDDアクセス可否アクション
    	private static final String ACT_CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.CTL_HDD_AVAILABILITY";
    	private static final String ACT_GET_CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY";
    	
    	private static final String KEY_IS_AVAILABLE = "is_available";
    	private static final String KEY_STORAGE = "storage";
    	
    	// GWアプリシャットダウンステータス
    	private static final String KEY_MODE = "MODE";
    	private static final String KEY_MODE_DETAIL = "MODE_DETAIL";
    	/**
    	 * The offline result receiver proceeds only when MODE is 1 and MODE_DETAIL is 3; any other
    	 * pair is ignored.
    	 */
    	private static final int VAL_MODE_OFFLINE = 1;
    	private static final int VAL_MODE_DETAIL_OFFLINE_EX = 3;
    	private static final String VAL_EX_OFFLINE = "ex_offline";
    	
    	// タイムアウト監視
    	private static final int TIMEOUT = 60000;

        // バックアップ間隔（日）
        private static final int BACKUP_INTERVAL_DAY = 7;
        
    	/**
    	 * Future of the HDD-availability timeout. The timeout task and mCtlHddAvailabilityReceiver
    	 * both read and clear it while holding the receiver's monitor.
    	 */
    	private Future<?> mFuture = null;
    	/**
    	 * Future of the app-offline result timeout, cancelled by mAppliOfflineResultReceiver.
    	 */
    	private Future<?> mFutureAppliOfflineResult = null;

        private String mAction = null;
        private Bundle mBundle = null;
        /**
         * The enclosing service serves as the context for preferences, broadcasts and receiver
         * registration.
         */
        private Context mContext = WakeupService.this;
        private SharedPreferences mSharedPref = null;
        
    	public WakeupThread(String action, Bundle bundle) {
			Log.i(TAG, "WakeupThread action:" + action);
            mAction = action;
            mBundle = bundle;
            mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}

		@Override
		public void run() {
			
			if (ACT_TOP_MFPICON_REGISTED.equals(mAction)) {
				receiveMfpIconRegisted();
			}
			else if (ACT_NOTIFY_WAKEUP_TIME.equals(mAction)) {
				// The wake-up notice is acted on only when its PACKAGE_NAME extra names this
				// package; a missing bundle is ignored.
				if (mBundle != null && mContext.getPackageName().equals(mBundle.getString("PACKAGE_NAME"))) {
					receiveWakeupTime();
				}
			}
        	else if (ACT_GET_PANEL_STATE_RESULT.equals(mAction) && mBundle != null
        			&& mContext.getPackageName().equals(mBundle.getString(KEY_REQUEST_APPLI_NAME))){
	            // パネル状態取得結果の処理
	            receiveGetPanelStateResult(mBundle.getInt(KEY_PANEL_STATE));
        	}
		}
		
		/**
		 * ACT_TOP_MFPICON_REGISTEDの処理
		 */
		private void receiveMfpIconRegisted() {
            // Both the HDD connection and the backup-enabled setting must hold, or nothing is
            // scheduled.
            if (BackupRestoreUtil.isHddConnect()) {
            	
		    	if (BackupRestoreUtil.getBackupEnable(mContext)) {
		    	    
		    		// Trace: count 0 to 59 sleeps 1 s and increments, giving 60 short retries.
		    		// Count 60 to 69 sleeps 60 s, giving 10 long retries. At count 70 the loop
		    		// gives up, for 71 attempts and about eleven minutes of waiting in all.
		    		int count = 0;
		    		
		    		// リトライ処理（初回実行、リトライ回数70回（+初回実行）、リトライ間隔 初回から60回まで1秒、以降1分）
		    		while(true) {
		    			
		    			// SC情報の取得および比較
		    			int scFault = hasScFault();
		    			// A fault or any error from hasScFault ends the loop without recovery or
		    			// scheduling, so no wake-up time is registered on this start.
		    			if (SC_RESULT_NG == scFault) {
		    				Log.i(TAG, "[receiveMfpIconRegisted] this device have fault.");
		    				break;
		    				
		    			} else if (SC_RESULT_OK == scFault) {
		    				// バックアップ・リストア中異常終了時のバックアップファイルリカバリ
		    				recoveryBackupInterruption();
		    				// バックアップ処理時刻の登録
		    				setWakeupTime();
		    				break;
		    				
		    			} else if (SC_RESULT_RETRY == scFault) {
		    				Log.i(TAG, "[receiveMfpIconRegisted] system busy and retry. retryCount:" + count);
		    				int retryInterval = 1000;
		    				
		    				if(60 > count) {
		    					count++;
		    				} else if (70 <= count) {
		    					Log.i(TAG, "[receiveMfpIconRegisted] Give up on retry.");
		    					break;
		    				} else {
		    					retryInterval = 60000;
		    					count++;
		    				}
		    				
		        	    	// リトライ間隔の処理
		    				try {
		    					Thread.sleep(retryInterval);
		    				} catch (InterruptedException e) {
		    					e.printStackTrace();
		    				}
		    			}
		    		}
		    		
		    	} else {
		    		Log.i(TAG, "[receiveMfpIconRegisted] shared preference set to invalid.");
		    	}
            } else {
            	Log.i(TAG, "[receiveMfpIconRegisted] hdd not connect");
            }
		}
		
    	// SC_RESULT_OK         : 正常
    	// SC_RESULT_NG         : 仕向け不一致
    	// SC_RESULT_RETRY      : システムエラーor処理中のため判定不能
    	private static final int SC_RESULT_OK = 0;
    	private static final int SC_RESULT_NG = -1;
    	private static final int SC_RESULT_RETRY = 1;
		
    	// ゲートウェイのホスト名
    	private static final String REST_HOST_NAME = "gw.machine.address";
    	// プロトコル
    	private static final String REST_SCHEME = "http";
    	// ポート番号
    	private static final int REST_HTTP_PORT = 54080;
    	// デバイス情報取得用のゲートウェイ情報パス
    	private static final String REST_DEVICE_INFO = "/rws/property/deviceInfo";
    	// REST headers
    	private static final String REST_HEAD_ACCEPT = "Accept";
    	private static final String REST_HEAD_ACCEPT_JSON = "application/json";
    	private static final String REST_APP_ID = "X-Application-Id";
    	// デバイス情報取得APIへのタイムアウト値(msec)
    	private static final int REST_TIME_OUT = 60 * 1000;
    	// ビジー時のHTTPステータスコード
    	private static final int HTTP_STATUS_BUSY = 503;
    	private static final int HTTP_STATUS_OK = 200;
    	
    	// JSON response
    	private static final String DEVINF_DEVICE_DESCRIPTION = "deviceDescription";
    	private static final String DEVINF_SERIAL_NUMBER = "serialNumber";
    	private static final String DEVINF_DESTINATION = "destination";
    	// 仕向けコード
    	private static final String DEVINF_DEST_JAPAN = "japan";

    	/**
    	 * SC障害の有無を判定
    	 * @return	SC障害状態
    	 */
    	private int hasScFault() {
    		// Result: RETRY for HTTP 503. OK when the reply is 200 and the serial does not start
    		// with any prefix in the destination's table. NG for URI, protocol, I/O or JSON
    		// errors, any other status, missing keys or a prefix match.
    		Log.i(TAG, "[hasScFault]");
    		
    		// GET デバイス情報 リクエスト生成
    		HttpRequestBase httpRequest = new HttpGet();
    		httpRequest.addHeader(new BasicHeader(REST_HEAD_ACCEPT, REST_HEAD_ACCEPT_JSON));
    		httpRequest.addHeader(new BasicHeader(REST_APP_ID, mContext.getPackageName()));
    		
    		//  REST API URI の構築
    		try {
    			// The URI is built from the scheme, host, port and path constants, with no user
    			// info, query or fragment.
    			httpRequest.setURI(new URI(REST_SCHEME, null, REST_HOST_NAME, REST_HTTP_PORT, REST_DEVICE_INFO, null, null));
    		} catch (URISyntaxException e) {
    			Log.e(TAG, "[hasScFault] URISyntaxException");
    			return SC_RESULT_NG;
    		}
    		
    		// クライアント・オブジェクト生成
    		HttpClient httpClient = new DefaultHttpClient();
    		HttpParams httpParams = httpClient.getParams();
    		// Connect and socket-read timeouts are each REST_TIME_OUT (60 s). A timeout surfaces
    		// as an IOException and therefore NG, not a retry.
    		HttpConnectionParams.setConnectionTimeout(httpParams, REST_TIME_OUT);
    		HttpConnectionParams.setSoTimeout(httpParams, REST_TIME_OUT);
    		
    		// HTTP GET 送信 と レスポンス受信
    		HttpResponse httpResponse = null;
    		byte[] response = null;
    		try {
    			// The body is read into a byte array before the finally block shuts the connection
    			// manager down, so the parsing below does not need the connection.
    			httpResponse = httpClient.execute(httpRequest);
    			// レスポンスボディの取得
    			response = EntityUtils.toByteArray(httpResponse.getEntity());
    		} catch (ClientProtocolException e) {
    			Log.e(TAG, "[hasScFault] ClientProtocolException");
    			return SC_RESULT_NG;
    		} catch (IOException e) {
    			Log.e(TAG, "[hasScFault] IOException");
    			return SC_RESULT_NG;
    		} finally {
    			httpClient.getConnectionManager().shutdown();
    		}
    		
    		// 機器が処理中の場合は仕掛中とする
    		int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
    		// The status is still readable after shutdown because the response object is already
    		// in memory.
    		if (HTTP_STATUS_BUSY == httpStatusCode) {
    			// リトライ可能エラー（仕掛中）
    			return SC_RESULT_RETRY;
    		} else if (HTTP_STATUS_OK != httpStatusCode) {
    			// 200以外はSC_RESULT_NG
    			Log.i(TAG, "[hasScFault] fault device! status:" + httpResponse.getStatusLine().getStatusCode());
    			return SC_RESULT_NG;
    		}
    		
    		Map<String, Object> devInf = null;
    		try {
    			String json = new String(response, "UTF-8");
    			// The body is decoded as UTF-8 JSON into a generic map, with the device fields
    			// nested under deviceDescription.
    			devInf = JSON.decode(json, Map.class);
    		} catch (JSONException e) {
    			Log.e(TAG, "[hasScFault] JSONException");
    			return SC_RESULT_NG;
    		} catch (IOException e) {
    			Log.e(TAG, "[hasScFault] IOException");
    			return SC_RESULT_NG;
    		}
    		
    		Map<String, Object> devDesc = (Map<String, Object>) devInf.get(DEVINF_DEVICE_DESCRIPTION);
    		String destination = (String)devDesc.get(DEVINF_DESTINATION);
    		String serialNumber = (String)devDesc.get(DEVINF_SERIAL_NUMBER);
    		Log.i(TAG, "[hasScFault] destination:" + destination + " serial:" + serialNumber);
    		
    		// A missing destination or serialNumber counts as a fault, not a retry.
    		if ((null == destination) || (null == serialNumber)) {
    			// 該当キーが無い場合はSC障害状態とする
    			return SC_RESULT_NG;
    		}
    		
    		// Example: destination "japan" with serial "3G09…" matches the domestic table and
    		// gives NG. The same serial with any other destination is checked against the export
    		// table, matches nothing there and gives OK.
    		String serialTable[] = TBL_EXP_SERIAL;
    		if (DEVINF_DEST_JAPAN.equals(destination)) {
    			serialTable = TBL_DOM_SERIAL;
    		}
    		
    		for (String serialPrefix : serialTable) {
    			if (serialNumber.startsWith(serialPrefix)) {
    				return SC_RESULT_NG;	// SC障害状態
    			}
    		}
    		
    		return SC_RESULT_OK;	// 正常
    	}
    	
    	/**
    	 *  バックアップ・リストア中異常終了時のバックアップファイルリカバリ
    	 */
    	private void recoveryBackupInterruption() {
    		// Each pair renames an in-progress file name back to its final name under
    		// HDD_BACKUP_PATH. A name with no file is skipped.
    		Log.i(TAG, "[recoveryBackupInterruption]");
    		recoveryBackupFile(BackupRestoreUtil.APK_BACKUP_FILE_NAME, BackupRestoreUtil.APK_FILE_NAME);
    		recoveryBackupFile(BackupRestoreUtil.RICOH_BACKUP_ZIP_FILE, BackupRestoreUtil.RICOH_ZIP_FILE);
    		recoveryBackupFile(BackupRestoreUtil.PREF_BACKUP_FILE_NAME, BackupRestoreUtil.PREF_FILE_NAME);
    	}
    	
    	/**
    	 *  処理中ファイルが残っていれば元のファイル名にRenameする
    	 */
    	private void recoveryBackupFile(String src, String dest) {
    		File backupFile = new File(BackupRestoreUtil.HDD_BACKUP_PATH + src);
    		if (backupFile.exists()) {
    			Log.i(TAG, "[recoveryBackupFile]exist fileName:" + src);
    			File destFile = new File(BackupRestoreUtil.HDD_BACKUP_PATH + dest);
    			
    			// リネーム実行
    			if (!backupFile.renameTo(destFile)) {
    				Log.e(TAG, "[recoveryBackupFile]rename error");
    			}
    		}
    	}
    	
    	/*
         * バックアップ処理時刻を登録
         */
        private void setWakeupTime() {
            // The defaults are 01:45 and an interval of a day. Intervals are in minutes.
            Calendar nowDate = Calendar.getInstance();
            // A null lastBackupDate means the preference was never stored; see getLastBackupDate.
            Calendar lastBackupDate = getLastBackupDate();
            // The wake-up defaults are 1:45 with a VAL_HOUR_24 interval; the first-run and
            // future-date branches keep them.
            int hour = 01;
            int minute = 45;
            int interval = BackupRestoreUtil.VAL_HOUR_24;
            SharedPreferences.Editor editor = mSharedPref.edit();
            if (null == lastBackupDate) {
                // 初回バックアップ
            	Log.i(TAG, "[setWakeupTime]LastBackupDate is not set");
                // First run: the stored date is set to seven days ago at 02:00, so the next
                // wake-up notice already finds seven days elapsed. Example: now Wednesday 10:30
                // stores the previous Wednesday 02:00.
                nowDate.add(Calendar.DATE, -BACKUP_INTERVAL_DAY);
                nowDate.set(Calendar.HOUR_OF_DAY, 2);
                nowDate.set(Calendar.MINUTE, 0);
                editor.putLong(BackupRestoreUtil.KEY_LAST_BACKUP_DATE, nowDate.getTimeInMillis());
                editor.commit();
            } else {
                // A stored date later than now (for example after a clock change) is pulled back
                // to today 02:00. The defaults are sent, and the next backup comes seven days
                // after that date.
                if (nowDate.before(lastBackupDate)) {
                	Log.i(TAG, "[setWakeupTime]LastBackupDate is the future");
                    // 前回バックアップ日時が未来の場合
                    nowDate.set(Calendar.HOUR_OF_DAY, 2);
                    nowDate.set(Calendar.MINUTE, 0);
                    editor.putLong(BackupRestoreUtil.KEY_LAST_BACKUP_DATE, nowDate.getTimeInMillis());
                    editor.commit();
                } else {
                    // Example: last backup Monday 02:00 gives a target of next Monday 02:00, so
                    // hour 2 and minute 0 are sent. If now is Sunday, the interval is VAL_HOUR_24.
                    // If now is the Tuesday after the target, the interval is VAL_HOUR_1.
                    lastBackupDate.add(Calendar.DATE, BACKUP_INTERVAL_DAY);
                    hour = lastBackupDate.get(Calendar.HOUR_OF_DAY);
                    minute = lastBackupDate.get(Calendar.MINUTE);
                    if (nowDate.after(lastBackupDate)) {
                        // 前回を含めて7日経過している場合
                    	Log.i(TAG, "[setWakeupTime]Seven days have passed");
                        interval = BackupRestoreUtil.VAL_HOUR_1;
                    } else {
                        // 前回から7日経過していない場合
                    	Log.i(TAG, "[setWakeupTime]Seven days have not passed yet");
                        interval = BackupRestoreUtil.VAL_HOUR_24;
                    }
                }
            }
            // The chosen time and interval go to BackupRestoreUtil, which sends the wake-up
            // request.
            BackupRestoreUtil.sendSetWakeupTime(mContext, hour, minute, interval);
        }
		
        /*
		 * 1時間後に電源起動設定
		 */
		private void sendSetWakeupTimeAfter1Hour() {

            // The current hour and minute are sent with a VAL_HOUR_1 interval. This path is used
            // when a backup round is abandoned (panel on, HDD wait timeout, offline failure or
            // offline timeout).
            Calendar nowDate = Calendar.getInstance();
            int hour = nowDate.get(Calendar.HOUR_OF_DAY);
            int minute = nowDate.get(Calendar.MINUTE);

			BackupRestoreUtil.sendSetWakeupTime(mContext, hour, minute, BackupRestoreUtil.VAL_HOUR_1);
			// Cancelling the reset timer ends the energy-save block started for this round, if
			// any.
			if (null != mBlockEnergySaveMode) {
				mBlockEnergySaveMode.cancelResetTimer();
			}
		}
		
		/**
         * 前回バックアップ日時を取得
         * @return Calendar    前回バックアップ日時
         */
        private Calendar getLastBackupDate() {
            Calendar lastBackupDate = null;
            // A stored 0 means unset, so 0 is returned as null rather than as a date in 1970.
            long time = mSharedPref.getLong(BackupRestoreUtil.KEY_LAST_BACKUP_DATE, 0L);
            if (0 != time) {
                lastBackupDate = Calendar.getInstance();
                lastBackupDate.setTimeInMillis(time);
            }
            return lastBackupDate;
        }
        
		/**
		 * ACT_NOTIFY_WAKEUP_TIMEの処理
		 */
		private void receiveWakeupTime() {

            Calendar nowDate = Calendar.getInstance();
            Calendar lastBackupDate = getLastBackupDate();
            // The backup is skipped only while last-backup-plus-seven-days is still ahead of now
            // and no backup is flagged as required.
            lastBackupDate.add(Calendar.DATE, BACKUP_INTERVAL_DAY);
            if (lastBackupDate.after(nowDate) && !BackupRestoreUtil.getBackupRequired(mContext)) {
            	Log.i(TAG, "[receiveWakeupTime]Seven days have not passed yet");
			}
			else {
				// パネルオフモード解除タイマー開始
				if (null != mBlockEnergySaveMode) {
				    mBlockEnergySaveMode.cancelResetTimer();
				}
			    // Any earlier timer is cancelled first, so only one timer object is live on the
			    // service.
			    mBlockEnergySaveMode = new BlockEnergySaveMode(getApplicationContext());
			    mBlockEnergySaveMode.startResetTimer();
			   
			    // パネル状態取得依頼
				Log.i(TAG, "[receiveWakeupTime]send GET_PANEL_STATE");
				// The answer is handled in run as ACT_GET_PANEL_STATE_RESULT, carrying the package
				// name that is sent here.
				Intent broadcastIntent = new Intent(ACT_GET_PANEL_STATE);
				broadcastIntent.putExtra(KEY_REQUEST_APPLI_NAME,
						mContext.getPackageName());
				mContext.sendBroadcast(broadcastIntent);
			}
		}
    
        private void receiveGetPanelStateResult(int panelState) {
        	
        	// 0 means the panel is on; a backup is then deferred by rescheduling rather than
        	// started.
        	Log.i(TAG, "[receiveGetPanelStateResult]panelState(0 is ON):" + panelState);
            
	        // パネルステータスがオン状態の場合の処理
	        if (0 == panelState) {
				sendSetWakeupTimeAfter1Hour();
	        // パネルステータスがオン状態以外の場合の処理
	        } else {
				// HDDアクセスの可否状態取得依頼
				Log.i(TAG, "[receiveGetPanelStateResult]send GET_CTL_HDD_AVAILABILITY");
				Intent broadcastIntent = new Intent(ACT_GET_CTL_HDD_AVAILABILITY);
				// Ordered broadcast: the anonymous receiver runs last, after the other receivers,
				// and reads the result extras they set.
				mContext.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			        	
			        	// Passing false returns null when no receiver set result extras; the
			        	// defaults false and 0 then make the HDD unavailable at storage 0, which
			        	// leads to the wait branch.
			        	Bundle bundle = getResultExtras(false);
			        	boolean isAvailable = false;
			        	int storage = 0;
			        	if (null != bundle) {
		    	        	isAvailable = bundle.getBoolean(KEY_IS_AVAILABLE, false);
		    	        	storage = bundle.getInt(KEY_STORAGE, 0);
			        	}
			        	else {
			        		Log.i(TAG, "[ACT_GET_CTL_HDD_AVAILABILITY]bundle is null");
			        	}
			        	Log.i(TAG, "[ACT_GET_CTL_HDD_AVAILABILITY]isAvailable:" + isAvailable + " storage:" + storage);
			        	
			        	// コントローラーアクセス可
			        	if (0 == storage ) {
			        		
			        		// ＨＤＤ使用可
			        		if (isAvailable) {
    			        		doAplOffline(VAL_EX_OFFLINE);
			        		}
			        		// ＨＤＤ使用不可
			        		else {
        	            		// 機器のＨＤＤアクセスが使用可能になるのを待つ
                				IntentFilter intentFilter = new IntentFilter(ACT_CTL_HDD_AVAILABILITY);
                				// The listener is registered before the timeout starts, so mFuture
                				// may still be null if the notice arrives very quickly; the
                				// receiver then returns without acting.
                				registerReceiver(mCtlHddAvailabilityReceiver, intentFilter);

			        			setCtlHddAvailabilityTimeout();
			        		}
			        	}
			        	// コントローラーアクセス不可
			        	else {
			        		// 起こりえない事象
			        		Log.e(TAG, "[ACT_GET_CTL_HDD_AVAILABILITY]Can't happen");
			        		if (null != mBlockEnergySaveMode) {
			        			mBlockEnergySaveMode.cancelResetTimer();
			        		}
			        	}
			        }
	        	}, null, 0, null, null);
	        }
        }
        
    	////////////////////////////////////////////////////////////////////////
        // Broadcast Receiver
        ////////////////////////////////////////////////////////////////////////

    	// ACT_CTL_HDD_AVAILABILITY受信時の処理
    	private BroadcastReceiver mCtlHddAvailabilityReceiver =  new BroadcastReceiver() {
    	    // Acts only on isAvailable true with storage 0; other notices leave the receiver
    	    // registered and the timeout running.
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	    	
            	// HDD使用可能通知を受信したため、タイムアウトの監視を終了
            	boolean isAvailable = intent.getBooleanExtra(KEY_IS_AVAILABLE, false);
            	int storage = intent.getIntExtra(KEY_STORAGE, 0);
            	Log.i(TAG, "[ACT_CTL_HDD_AVAILABILITY]isAvailable:" + isAvailable + " storage:" + storage);
            	// ＨＤＤ使用可
            	if (isAvailable && 0 == storage) {
            		// The timeout and this receiver end the wait under one lock, and the one that
            		// comes second finds mFuture null and stops there.
            		synchronized (this) {
            			if (mFuture != null && !mFuture.isDone()) {
            				// cancel(true) interrupts the sleeping timeout task, which then logs
            				// the cancellation and exits without rescheduling.
            				mFuture.cancel(true);
            				mFuture = null;
            			} else {
            				return;
            			}
            			// リスナー解除
            			unregisterReceiver(this);
            		}

            		// Runs outside the lock because doAplOffline only starts another thread.
            		doAplOffline(VAL_EX_OFFLINE);
            	}
    	    }
    	};
    	
    	// ACT_CTL_HDD_AVAILABILITYタイムアウト
    	private void setCtlHddAvailabilityTimeout() {
    	    
        	// Calling shutdown right after submit lets the single worker thread end once the task
        	// finishes, without cancelling the task.
        	ExecutorService executor = Executors.newSingleThreadExecutor();
        	mFuture = executor.submit(new Runnable() {
        	    @Override
        	    public void run() {
        	        try {
        	            int loop = 0;
        	            // The loop runs while loop*1000 < 60000, so loop goes 0 to 59: sixty
        	            // 1-second sleeps, about 60 s.
        	            while(loop * 1000 < TIMEOUT) {
        	            	Thread.sleep(1000);

        	                // An interrupt during sleep throws on its own; this check also catches
        	                // an interrupt flagged between sleeps.
        	                if (Thread.interrupted()) {
        	                    throw new InterruptedException();
        	                }
        	                loop++;
        	            }
        	            // This is the same monitor the receiver's synchronized(this) uses, so the
        	            // null test here and the receiver's clearing of mFuture cannot interleave.
        	            synchronized (mCtlHddAvailabilityReceiver) {
        	            	if (null == mFuture) {
        	            		return;
        	            	}
        	            	mFuture = null;
        	            	// リスナー解除
        	            	unregisterReceiver(mCtlHddAvailabilityReceiver);
        	            }
	            		// Timing out abandons this round and asks for a wake-up an hour later.
	            		sendSetWakeupTimeAfter1Hour();
        	        } catch(InterruptedException e) {
        	            // canceled
        	        	Log.i(TAG, "[setCtlHddAvailabilityTimeout]canceled:normal operation");
        	        }
        	        
        	    }
        	});
        	executor.shutdown();
    	}
    	
    	/**
    	 * アプリケーションのオフライン化を要求
    	 * 
    	 */
        private void doAplOffline(final String mode) {

        	(new Thread(new Runnable() {

				@Override
				public void run() {
            		
		    		// The client is built with the same 60000 ms TIMEOUT used for the broadcast
		    		// waits.
		    		CatsClient catsClient = new CatsClient(TIMEOUT);
		    		
		    		// GWShtdwnRsltReceiver
    				IntentFilter intentFilter = new IntentFilter(ACT_APPLI_OFFLINE_RESULT);
    				// The result receiver is registered before the offline request, so a result
    				// broadcast sent while the call is in progress can still reach it.
    				registerReceiver(mAppliOfflineResultReceiver, intentFilter);

	    			AppliOfflineExecute offlineRet = null;
    				try {
    					// An IOException leaves offlineRet null, so res stays -1 and is treated as
    					// failure.
    					offlineRet = catsClient.doAplioffline(mode, "false");
    				} catch (IOException e) {
    					e.printStackTrace();
    				}

    				int res = -1;
    				if (null != offlineRet) {
    					res = offlineRet.getResult();
    				}
            		Log.i(TAG, "[doAplOffline]offlineRet:" + res);
            		
    				// Any non-zero result, including -1, unregisters the receiver and reschedules
    				// an hour later instead of waiting.
    				if (0 != res ) {
    	            	// GWShtdwnRsltReceiver情報解除
                		unregisterReceiver(mAppliOfflineResultReceiver);
	            		sendSetWakeupTimeAfter1Hour();
					}
    				else {
    					// Result 0 means the request was accepted; completion is then awaited as
    					// an ACT_APPLI_OFFLINE_RESULT broadcast for up to 60 s.
    					setAppliOfflineResultTimeout();
    				}
				}}
        	)).start();
        }
        

    	// ACT_APPLI_OFFLINE_RESULTタイムアウト
    	private void setAppliOfflineResultTimeout() {
    	    
        	// Same 60-second sleep loop as the HDD wait, but the future is cleared here only by
        	// the receiver, without a shared lock.
        	ExecutorService executor = Executors.newSingleThreadExecutor();
        	mFutureAppliOfflineResult = executor.submit(new Runnable() {
        	    @Override
        	    public void run() {
        	        try {
        	            int loop = 0;
        	            while(loop * 1000 < TIMEOUT) {
        	            	Thread.sleep(1000);

        	                if (Thread.interrupted()) {
        	                    throw new InterruptedException();
        	                }
        	                loop++;
        	            }
                    	// GWShtdwnRsltReceiver情報解除
                		unregisterReceiver(mAppliOfflineResultReceiver);
	            		// The timeout path unregisters the receiver and reschedules, and the
	            		// backup thread is not started.
	            		sendSetWakeupTimeAfter1Hour();
        	        } catch(InterruptedException e) {
        	            // canceled
        	        	Log.i(TAG, "[setAppliOfflineResultTimeout()]canceled:normal operation");
        	        }
        	        
        	    }
        	});
        	executor.shutdown();
    	}

    	// ACT_APPLI_OFFLINE_RESULT受信時の処理
    	private BroadcastReceiver mAppliOfflineResultReceiver =  new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {

        	    // Missing extras default to 0, which never matches the accepted mode values.
        	    int mode = intent.getIntExtra(KEY_MODE, 0);
        	    int modeDetail = intent.getIntExtra(KEY_MODE_DETAIL, 0);
        	    
        	    Log.i(TAG, "[mAppliOfflineResultReceiver] mode:" + mode + " detail:" + modeDetail);
        	    
    			// Non-matching results return early, leaving the receiver registered and the
    			// timeout running.
    			if ((VAL_MODE_OFFLINE != mode)
    					|| (VAL_MODE_DETAIL_OFFLINE_EX != modeDetail)) return;
    			
            	// ACT_APPLI_OFFLINE_RESULT受信したため、タイムアウトの監視を終了
            	if (mFutureAppliOfflineResult != null && !mFutureAppliOfflineResult.isDone()) {
            		mFutureAppliOfflineResult.cancel(true);
            		mFutureAppliOfflineResult = null;
            	}

            	// バックアップ処理実行
            	mBackupThread = new BackupThread(mContext, mBlockEnergySaveMode);
            	mBackupThread.start();

            	// リスナー解除
            	unregisterReceiver(this);
    	    }
    	};
		
    }
    
}
