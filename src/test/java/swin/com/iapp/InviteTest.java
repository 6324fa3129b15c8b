/*
 * Exercises InviteActivity and the QrcodeActivity it opens against a stub AppServer whose user
 * store decides membership and the invite count. Each test stores the device id "dev-2" and a
 * token before the activity is built, and the server is started fresh and stopped afterwards.
 * Tests change server.users first and then open the screen, so the loaded values reflect that
 * state. openLoaded treats a non-empty invite code as the sign that the member data has arrived.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static swin.com.iapp.TestSupport.awaitAlert;
import static swin.com.iapp.TestSupport.idleUntil;
import static swin.com.iapp.TestSupport.tap;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;
import stubserver.UserEndpoints;
import swin.com.iapp.util.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        AppConfig.token = "signed-in";
        // The stub's user store is keyed by this id, and addMember("dev-2") and
        // setInvites("dev-2", …) reach the screen only because the app's requests carry this id.
        PrefsUtils.put(RuntimeEnvironment.getApplication(), "user_deviceid", "dev-2");
        server = new AppServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.token = "";
    }

    private static String text(InviteActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private InviteActivity openLoaded() throws Exception {
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        // Fails after TestSupport's ten-second wait if the code never appears, for example when
        // the device is not a member.
        assertTrue(idleUntil(() -> text(activity, R.id.tv_invite_code).length() > 0));
        return activity;
    }

    @Test
    public void nonMemberIsOfferedMembership() throws Exception {
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(OpenVipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_copy_invite_link).getVisibility());
    }

    @Test
    public void memberSeesInvitesAndSharesTheLink() throws Exception {
        server.users.addMember("dev-2");
        server.users.setInvites("dev-2", 150);
        InviteActivity activity = openLoaded();
        assertTrue(text(activity, R.id.tv_invite_code).startsWith("我的邀请码："));
        // 150 invites are shown as "99+人", so counts above 99 are capped in the label.
        assertEquals("99+人", text(activity, R.id.tv_invite_num));
        assertEquals("60元", text(activity, R.id.tv_invite_money));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_withdraw).getVisibility());
        assertEquals("60元", text(activity, R.id.tv_withdraw_money));
        assertEquals(activity.getString(R.string.invite_introduce, "5", "2", "5"), text(activity, R.id.tv_invite_tip));

        // The copied text contains the server's base URL plus "/invite?code=". The chooser's
        // EXTRA_TEXT must equal the clipboard text exactly, so both share paths send the same
        // message.
        activity.findViewById(R.id.btn_copy_invite_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String shared = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(shared.contains(server.baseUrl() + "/invite?code="));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(shared, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.btn_invite_card).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        // The card receives only the part of the shared text from the first "http" onward.
        // Building QrcodeActivity from that same intent must produce a bitmap in iv_qrcode.
        String link = card.getStringExtra("qrcode_url");
        assertEquals(shared.substring(shared.indexOf("http")), link);
        QrcodeActivity qrcode = Robolectric.buildActivity(QrcodeActivity.class, card).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) qrcode.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap());
    }

    @Test
    public void fewInvitesHideWithdrawalAndFreeVipNeedsTheLimit() throws Exception {
        server.users.addMember("dev-2");
        server.users.setInvites("dev-2", 3);
        InviteActivity activity = openLoaded();
        // With only 3 invites the count is shown as is, and the withdrawal block is hidden.
        assertEquals("3人", text(activity, R.id.tv_invite_num));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_withdraw).getVisibility());

        activity.findViewById(R.id.btn_free_screat).performClick();
        // String.valueOf turns a missing toast into "null", so startsWith cannot throw before any
        // toast appears.
        assertTrue(idleUntil(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("邀请满")));
        assertEquals(false, PrefsUtils.get(activity, "user_isvip", false));

        // The count is raised on the server without reopening the screen, so the second click has
        // to ask the server again rather than reuse the loaded count.
        server.users.setInvites("dev-2", UserEndpoints.INVITE_LIMIT);
        activity.findViewById(R.id.btn_free_screat).performClick();
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, PrefsUtils.get(activity, "user_isvip", false));
        assertTrue(activity.isFinishing());
    }
}
