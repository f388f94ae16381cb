/*
 * Builds a plain, titleless progress dialog that the user cannot cancel and that is shown as a
 * system alert window. The backup or restore text is chosen once, in the constructor, from the
 * type passed in.
 */
package jp.co.velralio.initilize.backuprestore;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.velralio.initilize.R;

/**
 * Dialog that the user cannot cancel, shown over every screen while a backup or a restore runs.
 */
public class ExclusiveDialog extends Dialog {

    /**
     * Only DIALOG_TYPE_BACKUP selects the backup text. Every other value gives the restore text.
     */
    public enum DialogType {
        DIALOG_TYPE_BACKUP,
        DIALOG_TYPE_RESTORE
    }

    public ExclusiveDialog(Context context, DialogType type) {
        super(context);
        // Android needs window features requested before content is set, so this call must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exclusive_dialog);
        // With cancelable off, the back key and outside touches leave the dialog up, so only code
        // can dismiss it.
        setCancelable(false);
        // Shown from WakeupService too, which has no window of its own.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        TextView message = findViewById(R.id.text_exp1);
        // The comparison is written constant-first, so a null type does not throw and falls
        // through to the restoring text.
        if (DialogType.DIALOG_TYPE_BACKUP == type) {
            message.setText(R.string.dialog_backing_up);
        } else {
            message.setText(R.string.dialog_restoring);
        }
    }
}
