/*
 * Checks the QianbianEditText and CountDownButton controls on their own. phoneField inflates the
 * bind screen's layout through a cloned inflater at a fixed phone size, so the phone field is
 * measured and laid out as it would be on a device. A nonzero right type is applied through the
 * inflater's factory, before inflation of the field finishes. The tests then drive the clear icon,
 * the password eye and controls constructed directly in code, checking visibility, text, input
 * type and the chosen drawable.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import swin.com.iapp.commonui.CountDownButton;
import swin.com.iapp.commonui.QianbianEditText;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ControlsTest {

    /**
     * Inflated as the app inflates it: the bind screen's layout, laid out at a phone size; for a
     * password case the inflater's factory gives the phone field that right type before the
     * inflater finishes it.
     */
    private static QianbianEditText phoneField(Activity activity, final int rightType) {
        // The inflater is cloned so the factory goes on a private copy and the activity's own
        // inflater is left unchanged.
        LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Returning null hands the tag back to normal inflation, which happens for every
                // other tag and whenever the right type is 0.
                if (!name.equals(QianbianEditText.class.getName()) || rightType == 0) {
                    return null;
                }
                // The field is built from the layout's attributes, so it gets the same settings an
                // inflated one would.
                QianbianEditText view = new QianbianEditText(context, attrs);
                view.setRightType(rightType);
                return view;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        activity.setContentView(inflater.inflate(R.layout.activity_bindmobile, null));
        // Idling lets layout run so the views get real sizes.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.register_input_phone);
    }

    @Test
    public void clearIconShowsOnlyWhileFocusedWithTextAndClears() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QianbianEditText view = phoneField(activity, 0);
        EditText editText = view.getEditText();
        ImageView clear = view.getRightIcon();

        editText.setText("abc");
        // Without focus the clear icon stays hidden, even though there is text.
        view.onFocusChange(editText, false);
        assertEquals(View.GONE, clear.getVisibility());
        // Focus with text present shows the icon, laid out with a width.
        assertTrue(editText.getWidth() > 0 && editText.requestFocus());
        assertTrue(clear.isShown() && clear.getWidth() > 0);
        // While focus remains, emptying the text hides the icon and typing again shows it.
        editText.setText("");
        assertEquals(View.GONE, clear.getVisibility());
        editText.setText("xyz");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        // A tap on the icon empties the field and hides the icon.
        assertEquals("", view.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void eyeSwitchesThePasswordBetweenHiddenAndShown() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With right type 0X10 the field is checked to be a password field that still has a
        // DigitsKeyListener.
        QianbianEditText view = phoneField(activity, 0X10);
        EditText editText = view.getEditText();
        assertTrue("password keys stay limited", editText.getKeyListener() instanceof DigitsKeyListener);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, editText.getInputType() & InputType.TYPE_MASK_VARIATION);
        ImageView eye = view.findViewById(R.id.mask_edit_eye);
        assertTrue(eye.isShown() && eye.getWidth() > 0);
        editText.setText("secret");

        // One tap shows the text with the open-eye drawable and keeps the cursor at the end,
        // position 6 for the six letters typed.
        eye.performClick();
        assertTrue(editText.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(6, editText.getSelectionStart());
        assertEquals(R.drawable.ic_eye_open, shadowOf(eye.getDrawable()).getCreatedFromResId());
        // A second tap hides the text again and brings back the closed-eye drawable.
        eye.performClick();
        assertTrue(editText.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_eye_closed, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void controlsMadeInCodeWork() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownButton button = new CountDownButton(activity);
        button.startCountDown();
        shadowOf(Looper.getMainLooper()).idle();
        // A button made in code counts from 120s, not from the 60s seen on the bind screen.
        assertEquals("120s", button.getText().toString());

        // Built without attributes, the field still has an inner edit text and a right icon that
        // clears it.
        QianbianEditText field = new QianbianEditText(activity);
        field.setText("typed");
        assertEquals("typed", field.getText().toString());
        field.getRightIcon().performClick();
        assertEquals("", field.getText().toString());
    }
}
