/*
 * Exercises the app's screens under Robolectric: the user agreement text, the web page activity's
 * loading, link handling and back key, and the scratch card screen. The card tests seed SPUtils
 * preferences (ISONE, BONUS, TYPEPOS) to choose which card is shown. Each then scratches the card
 * with wipe, closes the bonus dialog, and checks the stored bonus, the finish result and the next
 * TYPEPOS. Dialogs and the reward video work through posted tasks, so the main looper is idled
 * after each step. A last test compares GetDiffDate with a day count from java.time.
 */
package com.selmetec.kuplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.selmetec.kuplay.activity.NewWebActivity;
import com.selmetec.kuplay.activity.ScratchersActivity;
import com.selmetec.kuplay.activity.UserDealActivity;
import com.selmetec.kuplay.utils.GetDiffDate;
import com.selmetec.kuplay.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
public class KuplayTest {

    @Test
    public void userDealShowsTheAgreement() {
        UserDealActivity activity = Robolectric.buildActivity(UserDealActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        // The agreement's TextView is the first child of the content view's first child.
        TextView text = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) content).getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.kuplay_user_deal), text.getText().toString());
    }

    @Test
    public void webPageLoadsWithRefererHandsAppLinksToTheSystemAndWalksBack() {
        NewWebActivity activity = Robolectric.buildActivity(NewWebActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.WVH5);
        ShadowWebView shadow = shadowOf(web);
        // The page opens at a fixed address and carries a Referer header.
        assertEquals("http://shortlink.example/s/novel", shadow.getLastLoadedUrl());
        assertEquals("http://www.baidu.com", shadow.getLastAdditionalHttpHeaders().get("Referer"));

        // The progress bar shows while loading and hides at 100.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.PBH5).getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.PBH5).getVisibility());

        // Non-http schemes are handed to the system as an ACTION_VIEW intent with the same data,
        // and shouldOverrideUrlLoading returns true. An http link is loaded in the WebView itself.
        for (String link : new String[]{"weixin://pay", "alipays://platformapi", "mailto://a@b.example", "tel://10086"}) {
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://shortlink.example/s/chapter2"));
        assertEquals("http://shortlink.example/s/chapter2", shadow.getLastLoadedUrl());

        // When there is history, the back key goes back once in the page and is consumed.
        shadow.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    /** Drags a finger over the whole card, row by row. */
    static void wipe(View card) {
        // All events share one timestamp. The finger goes down at the top-left corner. For each of
        // 9 rows (y = 0, h/8, ..., h) it moves to the left edge and then across to the right, so
        // the whole card is covered before it lifts at the bottom-right.
        long t = SystemClock.uptimeMillis();
        int w = card.getWidth();
        int h = card.getHeight();
        assertTrue("the card is laid out", w > 0 && h > 0);
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int row = 0; row <= 8; row++) {
            float y = h * row / 8f;
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, y, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w, y, 0));
        }
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w, h, 0));
        // Idling runs whatever the scratch handling posted, such as showing the bonus dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScratchersActivity openCard(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScratchersActivity.class).putExtra("POSITION", position);
        return Robolectric.buildActivity(ScratchersActivity.class, intent).setup().get();
    }

    private static void closeBonusDialog(ScratchersActivity activity) {
        // The bonus dialog is a DialogFragment tagged bonus, and clicking its close button is what
        // ends the card screen.
        DialogFragment bonus = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bonus");
        bonus.getDialog().findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scratchingTheFirstCardWinsTwoAndClosesWithItsPosition() {
        // With default preferences this is the first card: a fixed prize of 2 and nine grid cells.
        ScratchersActivity activity = openCard(4);
        assertEquals("奖¥2元", ((TextView) activity.findViewById(R.id.tv_bonus)).getText().toString());
        assertEquals(9, ((android.widget.GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());

        // Leaving before the card is scratched only shows a toast. The back key is not consumed
        // and the activity stays open.
        activity.findViewById(R.id.rl_back).performClick();
        assertEquals("还有卡片没有挂完", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.rl_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("help");
        // The help text is the kuplay_help string formatted with 20.
        assertEquals(activity.getString(R.string.kuplay_help, "20"),
                ((TextView) help.getDialog().findViewById(R.id.tv_dialog_text)).getText().toString());
        help.dismiss();

        View card = activity.findViewById(R.id.scratch_view);
        View grid = activity.findViewById(R.id.gridView);
        // The scratch coating must have the same vertical bounds as the grid.
        assertEquals("the coating covers just the card", grid.getTop() + "-" + grid.getBottom(), card.getTop() + "-" + card.getBottom());
        long t = SystemClock.uptimeMillis();
        // A single tap does not scratch enough to reveal the prize.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("bonus")); // a touch is not enough

        wipe(activity.findViewById(R.id.scratch_view));
        // Scratching adds 2 to the stored BONUS, updates the money label and opens the bonus
        // dialog.
        assertEquals(2f, (float) SPUtils.get(activity, "BONUS", 0f), 0.0001f);
        assertEquals("2.0元", ((TextView) activity.findViewById(R.id.tv_money)).getText().toString());
        DialogFragment bonus = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bonus");
        assertEquals("恭喜获得 ¥2.0 元", ((TextView) bonus.getDialog().findViewById(R.id.tv_bonus_money)).getText().toString());

        // Closing finishes the screen with result code 1001, returns the POSITION it was opened
        // with and leaves TYPEPOS at 1.
        closeBonusDialog(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1001, shadowOf(activity).getResultCode());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("POSITION", 0));
        assertEquals(1, (int) SPUtils.get(activity, "TYPEPOS", 0));
    }

    @Test
    public void laterCardsFollowTheBonusRulesAndShowTheVideoFromTheThird() {
        // ISONE false and TYPEPOS 2 make this a later card. BONUS 12 puts the total above 10, and
        // the MONEY extra sets the shown prize to 30.
        SPUtils.put(RuntimeEnvironment.getApplication(), "ISONE", false);
        SPUtils.put(RuntimeEnvironment.getApplication(), "BONUS", 12f);
        SPUtils.put(RuntimeEnvironment.getApplication(), "TYPEPOS", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScratchersActivity.class).putExtra("MONEY", 30);
        ScratchersActivity activity = Robolectric.buildActivity(ScratchersActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the reward video loads
        assertEquals("奖¥30元", ((TextView) activity.findViewById(R.id.tv_bonus)).getText().toString());

        wipe(activity.findViewById(R.id.scratch_view));
        float bonus = (float) SPUtils.get(activity, "BONUS", 0f);
        assertTrue("above 10 a card adds 0.02 or 0.08: " + bonus,
                Math.abs(bonus - 12.02f) < 0.0001f || Math.abs(bonus - 12.08f) < 0.0001f);

        closeBonusDialog(activity); // the third card shows the reward video, which closes the screen when done
        assertTrue(activity.isFinishing());
        assertEquals(1001, shadowOf(activity).getResultCode());
        assertEquals(3, (int) SPUtils.get(activity, "TYPEPOS", 0));
    }

    /** An ad loader that gets no ad. */
    private static class FailingAdNative extends TTAdNative {
        @Override
        public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
            listener.onError(-1, "no ad");
        }
    }

    /**
     * The field is always looked up on ScratchersActivity, whatever the target, so this works only
     * for that class's own fields.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = ScratchersActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void aVideoNotReadyAtCloseIsShownWhenItLoadsOrTheScreenClosesWhenItFails() throws Exception {
        SPUtils.put(RuntimeEnvironment.getApplication(), "ISONE", false);
        for (boolean fails : new boolean[]{false, true}) {
            // Both cases start from TYPEPOS 2, which is reset each time because closing a card
            // advances it.
            SPUtils.put(RuntimeEnvironment.getApplication(), "TYPEPOS", 2);
            ScratchersActivity activity = openCard(5);
            shadowOf(Looper.getMainLooper()).idle();
            // With no loaded video, nothing is ready when the bonus dialog closes, so the screen
            // has to load one. With FailingAdNative that load reports an error instead.
            setField(activity, "mttRewardVideoAd", null); // the first load got nothing
            if (fails) {
                setField(activity, "mTTAdNative", new FailingAdNative());
            }
            wipe(activity.findViewById(R.id.scratch_view));
            closeBonusDialog(activity);
            // Either way the screen finishes and returns the POSITION 5 it was opened with.
            assertTrue("fails: " + fails, activity.isFinishing());
            assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("POSITION", 0));
        }
    }

    @Test
    public void daysSince2018() {
        // The expected value counts whole days from the start of the reference day, in the system
        // default zone, up to now.
        long expected = ChronoUnit.DAYS.between(LocalDate.of(2018, 1, 1).atStartOfDay(ZoneId.systemDefault()),
                java.time.ZonedDateTime.now());
        assertEquals(expected, GetDiffDate.getDate());
    }
}
