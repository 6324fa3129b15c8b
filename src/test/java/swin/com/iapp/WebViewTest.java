/*
 * Robolectric test that opens WebViewActivity with a weburl extra and checks, through the shadow
 * WebView, that the URL is loaded, that a page title becomes the toolbar title and a later empty
 * title does not replace it, and that Back steps back in page history before it finishes the
 * activity.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @After
    public void signOut() {
        // AppConfig.token is static, so it is reset after each test to keep the signed-in value
        // from carrying into the next test.
        AppConfig.token = "";
    }

    @Test
    public void loadsTheUrlTakesTheTitleAndWalksBack() {
        AppConfig.token = "signed-in";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("weburl", "https://www.app-site.example/helpme/agreement.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://www.app-site.example/helpme/agreement.html", shadow.getLastLoadedUrl());

        shadow.getWebChromeClient().onReceivedTitle(webView, "用户协议");
        shadow.getWebChromeClient().onReceivedTitle(webView, "");
        assertEquals("用户协议", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // With history, Back must call goBack exactly once and keep the activity open; once there
        // is no history, Back finishes the activity.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
