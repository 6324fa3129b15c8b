/*
 * Puts the text on the system clipboard as a plain-text clip labelled "invite". It does nothing
 * when the clipboard service is unavailable.
 */
package swin.com.iapp.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts the invite link on the clipboard.
 */
public class InviteCodeUtils {

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("invite", text));
        }
    }
}
