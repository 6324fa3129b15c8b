/*
 * Covers two display pieces. For the banner, it builds BannerBean items from JSON, lets
 * GlideImageLoader bind each one to an ImageView, taps the view and reads which screen was
 * started, so the routing from type to destination is checked without a banner widget. For the
 * round image, it builds CustomRoundImageView from a hand-made attribute set and reads its private
 * fields by reflection. It then checks how the shape decides the measured size and how the shader
 * is scaled for each new bitmap. Glide is torn down after every test so that its shared instance
 * does not carry state into the next test.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import swin.com.iapp.adapter.GlideImageLoader;
import swin.com.iapp.bean.BannerBean;
import swin.com.iapp.commonui.CustomRoundImageView;

@RunWith(RobolectricTestRunner.class)
public class BannerAndRoundImageTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Shows a banner item as the banner would, taps it, and gives the screen it started (or null). */
    private static Intent tapBanner(Activity activity, String type) {
        // A null type is written as JSON null and any other type as a quoted string, so the
        // missing, empty and unknown cases reach the loader just as Gson parses them.
        BannerBean bean = new Gson().fromJson("{\"imageUrl\":\"http://127.0.0.1:1/banner.png\",\"type\":"
                + (type == null ? "null" : "\"" + type + "\"") + "}", BannerBean.class);
        ImageView imageView = new ImageView(activity);
        new GlideImageLoader().displayImage(activity, bean, imageView);
        imageView.performClick();
        // Returns null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bannerTapRoutesByType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Types 1, 2, 3 and 0 each open a fixed screen, and type 1 opens the help page in the web
        // view.
        Intent help = tapBanner(activity, "1");
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://www.app.example/helpme/help.html", help.getStringExtra("weburl"));
        assertEquals(InviteActivity.class.getName(), tapBanner(activity, "2").getComponent().getClassName());
        assertEquals(BindMobileActivity.class.getName(), tapBanner(activity, "3").getComponent().getClassName());
        assertEquals(OpenVipActivity.class.getName(), tapBanner(activity, "0").getComponent().getClassName());
        // A type that holds a URL opens that URL in the web view.
        assertEquals("https://www.app.example/event.html", tapBanner(activity, "https://www.app.example/event.html").getStringExtra("weburl"));
        // Empty, null and unlisted types start no screen.
        assertNull(tapBanner(activity, ""));
        assertNull(tapBanner(activity, null));
        assertNull(tapBanner(activity, "7"));
    }

    private static CustomRoundImageView roundImage(Activity activity, String shape) {
        // Every shape gets the same border and radii so that only riv_shape differs; the
        // bottom-left radius is left unset.
        return new CustomRoundImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.riv_shape, shape)
                .addAttribute(R.attr.riv_borderColor, "#ff0000")
                .addAttribute(R.attr.riv_borderWidth, "4px")
                .addAttribute(R.attr.riv_cornerRadius, "6px")
                .addAttribute(R.attr.riv_topLeftRadius, "8px")
                .addAttribute(R.attr.riv_bottomRightRadius, "9px")
                .build());
    }

    private static Object field(Object view, String name) throws Exception {
        // Reads private state through reflection, so these checks depend on the field names as
        // written.
        Field field = CustomRoundImageView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void roundImageReadsItsAttributesAndMeasuresByShape() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomRoundImageView circle = roundImage(activity, "circle");
        assertEquals(0, field(circle, "shapeType"));
        // The red colour comes back with full alpha added, as 0xffff0000.
        assertEquals(0xffff0000, field(circle, "borderColor"));
        assertEquals(4f, field(circle, "borderWidth"));
        assertEquals(6f, field(circle, "cornerRadius"));
        assertEquals(8f, field(circle, "topLeftRadius"));
        assertEquals(9f, field(circle, "bottomRightRadius"));
        // The corner radius that was never set reads as 0.
        assertEquals(0f, field(circle, "bottomLeftRadius"));
        measure(circle, 200, 120);
        // A circle measures to a square on the smaller side, so 200 by 120 becomes 120 by 120.
        assertEquals(120, circle.getMeasuredWidth());
        assertEquals(120, circle.getMeasuredHeight());
        // 58 equals half of 120 less half of the 4px border width.
        assertEquals(58f, field(circle, "radius"));

        CustomRoundImageView rounded = roundImage(activity, "round_rectangle");
        assertEquals(1, field(rounded, "shapeType"));
        measure(rounded, 200, 120);
        // A round rectangle keeps the full size it was given.
        assertEquals(200, rounded.getMeasuredWidth());
        assertEquals(120, rounded.getMeasuredHeight());
    }

    @Test
    public void roundRectangleDrawsEachNewImageFromItsOwnScale() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomRoundImageView rounded = roundImage(activity, "round_rectangle");
        measure(rounded, 100, 100);
        rounded.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The first bitmap is half the view's size, so it would take a 2x scale to fill the 100px
        // view.
        rounded.setImageBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        rounded.draw(canvas);
        rounded.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // This bitmap matches the view's size, so it needs no scaling.
        rounded.draw(canvas);
        Matrix matrix = new Matrix();
        ((BitmapShader) field(rounded, "shader")).getLocalMatrix(matrix);
        // An identity matrix shows the second image was scaled from its own size and did not keep
        // the 2x scale of the first.
        assertTrue(matrix.toString(), matrix.isIdentity());
    }
}
