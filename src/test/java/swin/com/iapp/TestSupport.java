/*
 * Shared helpers for the Robolectric tests: wait on the main looper, find and tap the showing
 * alert, and lay out a RecyclerView to read its rows. idleUntil is the single wait, used by
 * awaitAlert and by the tests' own checks. rows and rowTexts force a measure and layout so the
 * list builds its row views before they are read.
 */
package swin.com.iapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: replies posted from OkHttp's threads run only then. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the looper and sleeps 10 ms per round for up to 10 seconds. It returns false on timeout
     * instead of throwing, so callers either assert the result or let a later assertion fail.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle even when the condition held at once, so work already posted to the main
        // thread runs before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Waits for a CommonDialog (a support AlertDialog) that is showing. */
    public static AlertDialog awaitAlert() throws InterruptedException {
        // Returns null after a timeout, and the caller's next use of the dialog then fails.
        idleUntil(() -> showingAlert() != null);
        return showingAlert();
    }

    /**
     * Scans from the newest shown dialog back, so the most recent AlertDialog still showing wins
     * and dismissed ones are skipped.
     */
    private static AlertDialog showingAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps one of the dialog's buttons (DialogInterface.BUTTON_POSITIVE / NEGATIVE). */
    public static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles after the click so anything the button's handler posted to the main thread runs
        // before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out on a phone-sized screen and gives each row's text view (by id) text. */
    public static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Idles first so pending adapter updates are applied, then measures and lays out at exactly
     * 1080×5000 so the list creates views for every row that fits. Rows beyond 5000 px would not
     * be returned.
     */
    public static List<View> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }
}
