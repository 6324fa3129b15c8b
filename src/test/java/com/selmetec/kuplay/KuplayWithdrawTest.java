/*
 * Drives the withdraw screen through Robolectric against a local AppServer, storing a BONUS
 * balance first and then tapping the payment-channel tiles, the amount tiles and the withdraw
 * button. The first test goes from the missing-account toast, through the balance check, to one
 * accepted order whose amount is taken off the bonus. The second makes the order route answer with
 * an empty body, then checks that the balance is kept and that the button can be used again. Each
 * test starts a fresh server in setUp and stops it in tearDown, so a route override never reaches
 * another test.
 */
package com.selmetec.kuplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selmetec.kuplay.activity.WithdrawActivity;
import com.selmetec.kuplay.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import stubserver.AppServer;
import swin.com.iapp.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class KuplayWithdrawTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = new AppServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checksThenSendsTheOrderAndLowersTheBonus() throws Exception {
        // The balance is stored before the activity is built, since the screen is created with it;
        // 65 sits between the two amounts tried below.
        SPUtils.put(RuntimeEnvironment.getApplication(), "BONUS", 65f);
        WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        // On open the Alipay channel, the first amount tile and the withdraw button start out
        // selected.
        assertTrue(activity.findViewById(R.id.ll_ali).isSelected());
        assertTrue(activity.findViewById(R.id.tv_num1).isSelected());
        assertTrue(activity.findViewById(R.id.tv_withdraw).isSelected());

        // No account has been typed yet, so the tap stops at the account prompt.
        activity.findViewById(R.id.tv_withdraw).performClick();
        assertEquals("请输入支付宝或微信账号", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_num)).setText("wx_account");
        activity.findViewById(R.id.ll_wx).performClick();
        assertTrue(activity.findViewById(R.id.ll_wx).isSelected());
        assertFalse(activity.findViewById(R.id.ll_ali).isSelected());
        // Channel tiles and amount tiles each keep one selection, so choosing one clears the one
        // chosen before.
        activity.findViewById(R.id.tv_num3).performClick();
        assertTrue(activity.findViewById(R.id.tv_num3).isSelected());
        assertFalse(activity.findViewById(R.id.tv_num1).isSelected());
        // The third tile's amount is more than the 65 stored, so the screen refuses it and no
        // order reaches the server.
        activity.findViewById(R.id.tv_withdraw).performClick();
        assertEquals("余额不足无法提现", ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());

        activity.findViewById(R.id.tv_num2).performClick();
        activity.findViewById(R.id.tv_withdraw).performClick();
        activity.findViewById(R.id.tv_withdraw).performClick(); // a second tap before the reply sends nothing
        // The order goes out asynchronously, so the main looper is idled until the success toast
        // appears.
        assertTrue(TestSupport.idleUntil(() -> "提现成功，审核成功后7个工作日内发送到您的账号".equals(ShadowToast.getTextOfLatestToast())));
        // Orders are recorded as channel:account:amount, and a single entry shows that the double
        // tap produced only one request.
        assertEquals("[weixin:wx_account:60]", server.orders.toString());
        // 65 less the 60 just withdrawn leaves 5.
        assertEquals(5f, (float) SPUtils.get(activity, "BONUS", 0f), 0.0001f);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("love")) {
            assertEquals("the order goes by https, the account not logged",
                    "url: https://api.example/cgi/api.ashx/order/info.do", item.msg);
        }
    }

    @Test
    public void anEmptyReplyLeavesTheBonusAndAllowsAnotherTry() throws Exception {
        AtomicInteger replies = new AtomicInteger();
        server.route("/cgi/api.ashx/order/info.do", request -> {
            replies.incrementAndGet();
            // An empty body is the reply whose handling is under test.
            return new byte[0];
        });
        SPUtils.put(RuntimeEnvironment.getApplication(), "BONUS", 30f);
        WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_num)).setText("ali_account");
        // Each polling round taps withdraw again, so reaching two requests shows the button was
        // released after the first empty reply instead of staying locked.
        assertTrue(TestSupport.idleUntil(() -> {
            activity.findViewById(R.id.tv_withdraw).performClick();
            return replies.get() == 2;
        }));
        // Neither empty reply lowered the stored 30.
        assertEquals(30f, (float) SPUtils.get(activity, "BONUS", 0f), 0.0001f);
    }
}
