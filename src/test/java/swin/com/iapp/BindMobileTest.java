/*
 * Exercises the bind-mobile screen against a local AppServer whose user table is keyed by device
 * id. setUp stores the device id dev-4 and a signed-in token before any screen opens, because the
 * screen checks its binding state on open and shows the result in an alert. The tests follow the
 * screen from that opening alert through phone validation, the code countdown, the captcha check
 * and the final bind, which writes the user's flags into preferences. The second test runs at a
 * fixed phone size so that the widths and on-screen positions of the input fields are real.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static swin.com.iapp.TestSupport.awaitAlert;
import static swin.com.iapp.TestSupport.idleUntil;
import static swin.com.iapp.TestSupport.message;
import static swin.com.iapp.TestSupport.tap;

import android.content.DialogInterface;
import android.os.Looper;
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

import java.time.Duration;

import stubserver.AppServer;
import swin.com.iapp.commonui.CountDownButton;
import swin.com.iapp.commonui.QianbianEditText;
import swin.com.iapp.util.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class BindMobileTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        AppConfig.token = "signed-in";
        // The device id has to be in preferences before the activity is built, because the
        // open-time check uses it.
        PrefsUtils.put(RuntimeEnvironment.getApplication(), "user_deviceid", "dev-4");
        server = new AppServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.token = "";
    }

    private BindMobileActivity open(String expectedMessageStart) throws Exception {
        BindMobileActivity activity = Robolectric.buildActivity(BindMobileActivity.class).setup().get();
        AlertDialog opening = awaitAlert();
        // The message doubles as the failure text, so a mismatch shows what the screen actually
        // said.
        assertTrue(message(opening), message(opening).startsWith(expectedMessageStart));
        return activity;
    }

    @Test
    public void openTimeCheckTellsBoundFromUnbound() throws Exception {
        AlertDialog unbound = awaitAlertOf(open("当前设备未绑定手机号"));
        // For an unbound device the opening alert offers no negative choice.
        assertEquals(View.GONE, unbound.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // Binding the device on the server first makes the next open report the number masked,
        // keeping its first three and last four digits.
        server.users.bind("dev-4", "13912345678");
        BindMobileActivity bound = open("当前设备已绑定手机号139****5678");
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the bound notice closes the screen.
        assertTrue(bound.isFinishing());
    }

    private static AlertDialog awaitAlertOf(BindMobileActivity activity) throws Exception {
        // Checks only that the screen opened, then waits for the alert again and returns it.
        assertNotNull(activity);
        return awaitAlert();
    }

    /** A field as a person meets it: laid out, focusable, showing typed text, its right part on screen. */
    private static void assertUsable(QianbianEditText field, String typed, View rightPart) {
        EditText edit = field.getEditText();
        // A width above zero together with isShown shows the field is laid out and visible, not
        // merely present.
        assertTrue(edit.getWidth() > 0 && edit.isShown());
        assertTrue(edit.requestFocus());
        field.setText(typed);
        shadowOf(Looper.getMainLooper()).idle();
        // The text is read from the layout, so the check covers what is drawn and not only the
        // stored value.
        assertEquals(typed, edit.getLayout().getText().toString());
        int[] at = new int[2];
        rightPart.getLocationOnScreen(at);
        assertTrue(rightPart.isShown() && rightPart.getWidth() > 0);
        // The right edge of the right part has to lie within the root view's width, so it is not
        // pushed off screen.
        assertTrue(at[0] + rightPart.getWidth() <= field.getRootView().getWidth());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void codeThenBindStoresTheUserFlags() throws Exception {
        BindMobileActivity activity = open("当前设备未绑定");
        // Dismisses the not-bound notice before the form is used.
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        QianbianEditText phone = activity.findViewById(R.id.register_input_phone);
        QianbianEditText code = activity.findViewById(R.id.register_input_code);
        CountDownButton send = code.getCountDown();
        View bind = activity.findViewById(R.id.btn_bind);
        assertUsable(code, "12", send);
        assertUsable(phone, "139", phone.getRightIcon());

        // A number with this prefix is refused, and so is one with ten digits; only the
        // eleven-digit 139 number enables sending.
        phone.setText("12912345678");
        assertFalse(send.isEnabled());
        phone.setText("1391234567");
        assertFalse(send.isEnabled());
        phone.setText("13912345678");
        assertTrue(send.isEnabled());

        send.performClick();
        // The countdown starts asynchronously, so the looper is idled until the button shows 60s;
        // the button stays disabled while it counts.
        assertTrue(idleUntil(() -> "60s".equals(send.getText().toString())));
        assertFalse(send.isEnabled());
        // Reads the captcha that the server issued for this number.
        String captcha = server.users.captchaFor("13912345678");

        // A wrong code keeps the bind button disabled, and the issued one enables it.
        code.setText("123");
        assertFalse(bind.isEnabled());
        code.setText(captcha);
        assertTrue(bind.isEnabled());
        bind.performClick();
        AlertDialog done = awaitAlert();
        assertEquals("绑定成功！", message(done));
        // The flags are written after the reply arrives, so the looper is idled until user_flag
        // holds 0.
        assertTrue(idleUntil(() -> "0".equals(PrefsUtils.get(activity, "user_flag", ""))));
        assertTrue(PrefsUtils.get(activity, "user_isvip", false));
        assertEquals("800000001", PrefsUtils.get(activity, "kefu_qq", ""));
        assertEquals(3, (int) PrefsUtils.get(activity, "limit_times", 0));
        tap(done, DialogInterface.BUTTON_POSITIVE);
        // Confirming the success alert closes the screen.
        assertTrue(activity.isFinishing());

        // After 61 seconds the 60-second count has run out, so the button is back at its start
        // label and enabled again, even though the screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
    }
}
