/*
 * Keeps the device out of energy save while a backup runs: startResetTimer broadcasts a
 * panel-off-timer reset at once and then every five seconds from a Timer, and registers a receiver
 * that refuses sleep requests. cancelResetTimer stops the timer and removes the receiver, and is
 * called from outside or by the timer task itself once the send count passes MAX_COUNT. The Timer
 * is created only in the constructor and dropped on cancel.
 */
package jp.co.velralio.initilize.backuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * this class send Broadcast to block energy save mode
 */
public class BlockEnergySaveMode {

    private static final String TAG = "InitServ:BlockEnergySaveMode";

    /**
     * send the Broadcast 'RESET_ORIGINAL_PANEL_OFF_TIMER'
     */
    private static final String RESET_ORIGINAL_PANEL_OFF_TIMER = "jp.co.velralio.advop.monitorservice.RESET_ORIGINAL_PANEL_OFF_TIMER";
    private static final String KEY_REQUEST_APPLI_NAME = "REQUEST_APPLI_NAME";
    private static final int RESET_TIMER_INTERVAL = 5 * 1000;
    private static final String ACT_PANEL_STATE_ASK = "jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";
    private static final int PANEL_STATE_SLEEP = 2;
    /**
     * The task sends while mCount runs from 0 through 500, so 501 timed sends at five seconds,
     * about 41.75 minutes, before it cancels.
     */
    private static final int MAX_COUNT = 100 * 5;

    private Context mContext = null;
    private Timer mResetPanelOffTimer = null;
    private int mCount = 0;
    /**
     * Makes cancelResetTimer act once, whether the timer task or the backup thread calls it first.
     */
    private boolean mIsCanceled = false;
    private BroadcastReceiver mPanelStateAskReceiver = null;

    /**
     * constructor
     *
     * @param context A context.
     */
    public BlockEnergySaveMode(Context context) {
        mContext = context;
        mResetPanelOffTimer = new Timer();
        mCount = 0;
    }

    /**
     * start reset timer
     */
    public void startResetTimer() {
        Log.i(TAG, "[startResetTimer]");
        // Clears the flag so a later cancelResetTimer will unregister the receiver made here.
        mIsCanceled = false;

        if (mContext != null) {
            mPanelStateAskReceiver = new PanelStateAskReceiver();
    
            IntentFilter panelStsFilter = new IntentFilter(ACT_PANEL_STATE_ASK);
            mContext.registerReceiver(mPanelStateAskReceiver, panelStsFilter);
        }

        sendResetPanelOffTimer();

        // The first timed send comes five seconds after the one sent directly above.
        mResetPanelOffTimer.schedule(new ResetPanelOffTimerTask(), RESET_TIMER_INTERVAL, RESET_TIMER_INTERVAL);
    }

    /**
     * cancel reset timer
     */
    public void cancelResetTimer() {
        Log.i(TAG, "[cancelResetTimer] isCanceled=" + mIsCanceled);
        // A repeated call does nothing, so the receiver is never unregistered twice.
        if (!mIsCanceled) {
            mIsCanceled = true;

            if (mResetPanelOffTimer != null) {
                mResetPanelOffTimer.cancel();
                mResetPanelOffTimer.purge();
                mResetPanelOffTimer = null;
            }

            if (mContext != null && mPanelStateAskReceiver != null) {
                mContext.unregisterReceiver(mPanelStateAskReceiver);
            }
            mPanelStateAskReceiver = null;
        }
    }

    /**
     * send Broadcast 'RESET_ORIGINAL_PANEL_OFF_TIMER'
     */
    private void sendResetPanelOffTimer() {
        if (mContext != null) {
            Log.i(TAG, "[sendResetPanelOffTimer] send RESET_ORIGINAL_PANEL_OFF_TIMER");
            Intent intent = new Intent(RESET_ORIGINAL_PANEL_OFF_TIMER);
            intent.putExtra(KEY_REQUEST_APPLI_NAME, mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    private class PanelStateAskReceiver extends BroadcastReceiver {
        /**
         * refuse the sleep state of "PANEL_STATE_ASK" by setting "RESPONCE_APPLI_NAME" in the result extras and aborting the broadcast.
         */
        public void onReceive(Context context, Intent intent) {
            // Only a sleep request is refused: the package name goes back in the result extras,
            // and abortBroadcast stops later receivers of the ordered broadcast; other states pass
            // through.
            int state = intent.getIntExtra("PANEL_STATE", -1);
            Log.i(TAG, "[mPanelStateAskReceiver]state(2:Sleep):" + state);
            if (PANEL_STATE_SLEEP == state) {
                Log.i(TAG, "[mPanelStateAskReceiver]refuse to go to sleep");
                Bundle extras = getResultExtras(true);
                extras.putString("RESPONCE_APPLI_NAME", context.getPackageName());
                abortBroadcast();
            }
        }
    }

    private class ResetPanelOffTimerTask extends TimerTask {
        public void run() {
            Log.i(TAG, "[ResetPanelOffTimerTask] count=" + mCount);
            // check counter loop
            if (mCount <= MAX_COUNT) {
                // send RESET_ORIGINAL_PANEL_OFF_TIMER
                sendResetPanelOffTimer();
                mCount++;
            } else {
                // Called on the Timer thread; cancelling its own Timer from inside a task is
                // allowed and ends further runs.
                cancelResetTimer();
            }
        }
    }
}
