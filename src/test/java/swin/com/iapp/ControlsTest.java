package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import swin.com.iapp.commonui.QianbianEditText;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Built from attributes as a layout would, then finished as the inflater does. */
    private static QianbianEditText edit(Activity activity, String rightType) throws Exception {
        QianbianEditText view = new QianbianEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.qbe_rightType, rightType)
                .addAttribute(R.attr.qbe_rightIcon, "@drawable/ic_edit_clear")
                .build());
        Method finish = View.class.getDeclaredMethod("onFinishInflate");
        finish.setAccessible(true);
        finish.invoke(view);
        return view;
    }

    @Test
    public void clearIconShowsOnlyWhileFocusedWithTextAndClears() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QianbianEditText view = edit(activity, "clear");
        activity.setContentView(view);
        EditText editText = view.getEditText();
        ImageView clear = view.getRightIcon();

        editText.setText("abc");
        view.onFocusChange(editText, false);
        assertEquals(View.GONE, clear.getVisibility());
        view.onFocusChange(editText, true);
        assertEquals(View.VISIBLE, clear.getVisibility());
        editText.setText("");
        assertEquals(View.GONE, clear.getVisibility());
        editText.setText("xyz");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", view.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void eyeSwitchesThePasswordBetweenHiddenAndShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QianbianEditText view = edit(activity, "password");
        activity.setContentView(view);
        EditText editText = view.getEditText();
        View eye = view.findViewById(R.id.mask_edit_eye);
        assertEquals(View.VISIBLE, eye.getVisibility());
        editText.setText("secret");

        eye.performClick();
        assertTrue(editText.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(6, editText.getSelectionStart());
        eye.performClick();
        assertTrue(editText.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
