/*
 * Builds and shows an AlertDialog through one shared instance and routes its button taps to a
 * DialogListener. The short overload is always cancelable. The long overload decides whether the
 * dialog may be closed without choosing a button.
 */
package swin.com.iapp.commonui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * A title, a message and two buttons. The second text is the positive button; an empty negative
 * text shows no negative button.
 */
public class CommonDialog {

    public interface DialogListener {
        void onPositive(DialogInterface dialog);

        void onNegative(DialogInterface dialog);
    }

    private static final CommonDialog INSTANCE = new CommonDialog();

    public static CommonDialog getInstance() {
        return INSTANCE;
    }

    public AlertDialog showDialog(Context context, String title, String message, String negativeText,
                                  String positiveText, DialogListener listener) {
        return showDialog(context, title, message, true, negativeText, positiveText, listener);
    }

    public AlertDialog showDialog(Context context, String title, String message, boolean cancelable,
                                  String negativeText, String positiveText, final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is called without a null check, so a null listener fails
                        // only at the moment a button is tapped.
                        listener.onPositive(dialog);
                    }
                });
        // Both null and "" skip the negative button, leaving only the positive one; onNegative is
        // then never called from this dialog.
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegative(dialog);
                }
            });
        }
        AlertDialog dialog = builder.create();
        // The dialog is already on screen when the caller receives it.
        dialog.show();
        return dialog;
    }
}
