/*
 * Exercises OpenVipActivity against a stub AppServer: card key activation and the buy, introduce
 * and contact entries. setUp signs in, stores the device id "dev-1", starts the server, builds the
 * activity and confirms its opening tip, so every test starts with that tip handled. Server state
 * such as paid card keys is set through server.users before the click that depends on it.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static swin.com.iapp.TestSupport.awaitAlert;
import static swin.com.iapp.TestSupport.idleUntil;
import static swin.com.iapp.TestSupport.message;
import static swin.com.iapp.TestSupport.tap;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;
import swin.com.iapp.util.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class OpenVipTest {

    private AppServer server;
    private OpenVipActivity activity;

    @Before
    public void setUp() throws Exception {
        AppConfig.token = "signed-in";
        PrefsUtils.put(RuntimeEnvironment.getApplication(), "user_deviceid", "dev-1");
        server = new AppServer().start();
        activity = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE); // the opening tip
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.token = "";
    }

    /**
     * Puts the key into et_input and presses btn_activate, the same path a user takes.
     */
    private void activate(String cardKey) {
        ((EditText) activity.findViewById(R.id.et_input)).setText(cardKey);
        activity.findViewById(R.id.btn_activate).performClick();
    }

    @Test
    public void cardKeyActivation() throws Exception {
        // The toast is read right after the click without idling the looper, so a blank key is
        // rejected on the main thread.
        activate("  ");
        assertEquals("复制购买的卡密！", ShadowToast.getTextOfLatestToast());

        // A key the server does not know as paid produces the rejection toast and leaves
        // user_isvip false.
        activate("UNPAID-1");
        assertTrue(idleUntil(() -> "卡密无效或未支付，请检查后重试".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(PrefsUtils.get(activity, "user_isvip", false));

        // A registered key succeeds. It saves user_isvip locally and marks dev-1 as a member on
        // the server, and the dialog's negative button leads to BindMobileActivity and finishes
        // this screen.
        server.users.registerPaidCardKey("PAID-1");
        activate("PAID-1");
        AlertDialog dialog = awaitAlert();
        assertEquals("会员开通成功！绑定手机后可在其他设备恢复会员", message(dialog));
        assertTrue(PrefsUtils.get(activity, "user_isvip", false));
        assertTrue(server.users.isMember("dev-1"));
        tap(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(BindMobileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyIntroduceAndContactEntries() throws Exception {
        activity.findViewById(R.id.btn_buy).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertTrue(buy.getDataString().startsWith("https://www.voicechanger.example/helpme/openvip.html?"));

        activity.findViewById(R.id.tv_buy_qq).performClick();
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/helpme/openvipqq.html?"));

        activity.findViewById(R.id.tv_introduce).performClick();
        AlertDialog introduce = awaitAlert();
        assertEquals(activity.getString(R.string.vip_introduce), message(introduce));
        // The introduce dialog hides its negative button, and its positive button only closes it:
        // nothing is started.
        assertEquals(View.GONE, introduce.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        tap(introduce, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.tv_contact).performClick();
        tap(awaitAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=123456789", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.tv_contact).performClick();
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.voicechanger.example/helpme/help.html",
                shadowOf(activity).getNextStartedActivity().getStringExtra("weburl"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_buy_qq).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void qqBuyHidesOnATablet() {
        assertEquals(View.GONE, activity.findViewById(R.id.tv_buy_qq).getVisibility());
    }
}
