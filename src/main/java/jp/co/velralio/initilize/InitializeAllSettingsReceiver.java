/*
 * Listens for the broadcast that announces a changed data-erase request resource. It rebuilds the
 * request from the map carried in the intent, and when its status is 1 it starts
 * InitializeAllSettingsService with the erase flag set, so that service skips its confirmation
 * dialog.
 */
package jp.co.velralio.initilize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.cats.resources.DataEraseExecReq;

/**
 * 全設定初期化アプリのレシーバ
 *
 */
public class InitializeAllSettingsReceiver extends BroadcastReceiver {

    /**
     * The only action this receiver acts on; it must match what the sender uses, including the
     * resource-name suffix.
     */
    private static final String ACTION_CHANGE_RESOURCE_ERASE_REQ = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.DataEraseExecReq";
    /** 識別子 */
    private static final String TAG = "InitServ:InitAllSettingsRcv";

    /** インテント引数:Intentに付与されたリソースの種類を表す項目名 */
    public static final String INTENT_EXTRA_KEY_RESOURCE_NAME = "RESOURCE_NAME";

    /** インテント引数:Intentに付与された変更後のリソースを表すHashMap */
    public static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";
    /**
     * Extra key read by InitializeAllSettingsService.onStart; true there means start initializing
     * at once, without the dialog.
     */
    public static final String DATA_ERASE_FLAG = "DATA_ERASE_EXEC_REQ";

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (intent.getAction().equals(ACTION_CHANGE_RESOURCE_ERASE_REQ)) {
            // The extra is cast unchecked to a HashMap, which is why the method carries
            // @SuppressWarnings("unchecked").
            DataEraseExecReq dataEraseExecReq = new DataEraseExecReq((HashMap<String, Object>) intent
                    .getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));
            int status = dataEraseExecReq.getStatus();
            Log.i(TAG, "Received:jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.DataEraseExecReq status:" + status);
            // Only status 1 starts the service; any other value is just logged.
            if (status == 1) {

                final Intent serviceIntent = new Intent(context, InitializeAllSettingsService.class);
                serviceIntent.putExtra(DATA_ERASE_FLAG, true);
                context.startService(serviceIntent);
            }
        }
    }
}
