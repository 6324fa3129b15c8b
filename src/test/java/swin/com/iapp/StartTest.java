/*
 * Covers the app-wide base behaviour: BaseApplication setup (the app context, OkGo's HTTP client
 * and ToastUtils2), closing every tracked screen when a screen resumes without a token, and
 * routing permission results to the listener given to the screen's permission helper. Each test
 * sets the token it needs and clears it afterwards.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lzy.okgo.OkGo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import swin.com.iapp.base.BaseApplication;
import swin.com.iapp.util.ToastUtils2;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void signOut() {
        AppConfig.token = "";
    }

    @Test
    public void applicationInitialisesHttpAndToasts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        // getAppContext must return the very Application instance Robolectric created, not a copy
        // or wrapper.
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getAppContext());
        assertNotNull("OkGo is ready for requests", OkGo.getInstance().getOkHttpClient());
        ToastUtils2.show("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenResumedWithoutTokenClosesEveryTrackedScreen() {
        AppConfig.token = "signed-in";
        WebViewActivity open = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertFalse(open.isFinishing());

        // Clearing the token before building a second screen makes that screen finish on resume
        // and also finish the WebViewActivity that was already open.
        AppConfig.token = "";
        AboutAvtivity about = Robolectric.buildActivity(AboutAvtivity.class).setup().get();
        assertTrue(about.isFinishing());
        assertTrue(open.isFinishing());
    }

    @Test
    public void permissionResultsReachTheRequestsListener() {
        AppConfig.token = "signed-in";
        AboutAvtivity about = Robolectric.buildActivity(AboutAvtivity.class).setup().get();
        // Starts as null, so equality with Boolean.FALSE proves the listener ran and received the
        // denial.
        AtomicReference<Boolean> granted = new AtomicReference<>();
        // Request code 7 ties this request to the result delivered below. Handing the result
        // straight to onRequestPermissionsResult skips any system prompt.
        about.getPermissionHelper().requestPermissions(7, granted::set, Manifest.permission.RECORD_AUDIO);
        about.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, granted.get());
    }
}
