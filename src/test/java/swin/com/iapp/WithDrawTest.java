package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static swin.com.iapp.TestSupport.awaitAlert;
import static swin.com.iapp.TestSupport.idleUntil;
import static swin.com.iapp.TestSupport.message;
import static swin.com.iapp.TestSupport.tap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;
import swin.com.iapp.util.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class WithDrawTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        AppConfig.token = "signed-in";
        // The tests read and set balances on the server under this same id, dev-3.
        PrefsUtils.put(RuntimeEnvironment.getApplication(), "user_deviceid", "dev-3");
        server = new AppServer().start();
    }

    @After
    public void tearDown() {
        // stop also clears the stub.server property, so later tests send no requests to this
        // closed port.
        server.stop();
        AppConfig.token = "";
    }

    /**
     * The balance is loaded from the server, so this waits through idleUntil until tv_total shows
     * the expected text, and the test fails if it never does.
     */
    private WithDrawActivity openLoaded(String total) throws Exception {
        WithDrawActivity activity = Robolectric.buildActivity(WithDrawActivity.class).setup().get();
        TextView totalView = activity.findViewById(R.id.tv_total);
        assertTrue(idleUntil(() -> total.equals(totalView.getText().toString())));
        return activity;
    }

    @Test
    public void checksRunInOrder() throws Exception {
        WithDrawActivity activity = openLoaded("0");
        // The checks come in this order: first an amount must be chosen, then a WeChat id given,
        // and only then is the balance compared (10 against 0).
        activity.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("请选择提现金额！", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tv_money_ten).performClick();
        activity.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("请填写微信号！", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_wechat)).setText("wx_tester");
        activity.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("余额不足！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validWithdrawalIsSubmittedAndReloaded() throws Exception {
        server.users.setBalance("dev-3", 30);
        WithDrawActivity activity = openLoaded("30");
        // The ten option shows at a balance of 30; after 20 is taken the balance is 10 and the
        // option is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_money_ten).getVisibility());
        activity.findViewById(R.id.tv_money_twenty).performClick();
        ((EditText) activity.findViewById(R.id.et_wechat)).setText("wx_tester");
        activity.findViewById(R.id.btn_withdraw).performClick();
        assertEquals("提现20元申请已提交，将转入微信wx_tester", message(awaitAlert()));
        TextView totalView = activity.findViewById(R.id.tv_total);
        assertTrue(idleUntil(() -> "10".equals(totalView.getText().toString())));
        assertEquals(10, server.users.balance("dev-3"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_money_ten).getVisibility());
        assertEquals("wx_tester", ((EditText) activity.findViewById(R.id.et_wechat)).getText().toString());
    }
}
