/*
 * Checks the About screen against a local AppServer: the version label, the channel-dependent
 * links, and a version check that either reports the app is current or offers a newer package for
 * download. The static AppConfig.token is set to a signed-in value before each test and cleared
 * afterwards, because the swin screens close at once without it. The channel comes from the
 * UMENG_CHANNEL meta-data of the installed package, so one test rewrites that value before opening
 * the screen. Link taps are observed as the next started activity, not by loading pages.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        AppConfig.token = "signed-in";
        server = new AppServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The token is static, so it is reset to empty to keep a signed-in value from reaching
        // tests that expect the sign-in check to close a screen.
        AppConfig.token = "";
    }

    /**
     * Runs the activity through setup (create, start, resume), so its views and click handlers are
     * ready when the test uses them.
     */
    private AboutAvtivity open() {
        return Robolectric.buildActivity(AboutAvtivity.class).setup().get();
    }

    @Test
    public void defaultChannelShowsVersionAndLinks() {
        AboutAvtivity about = open();
        assertEquals("V 1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.tv_fuwu).getVisibility());

        about.findViewById(R.id.iv_img_iapp).performClick();
        // With the channel meta-data left as it is, tapping the logo toasts the channel name,
        // official.
        assertEquals("official", ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.tv_yinsi).performClick();
        // getNextStartedActivity consumes the intent it returns, so the service-link tap below
        // reads its own intent and not the privacy one.
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://www.app-site.example/helpme/privatement.html", privacy.getStringExtra("weburl"));

        about.findViewById(R.id.tv_fuwu).performClick();
        assertEquals("https://www.app-site.example/helpme/agreement.html",
                shadowOf(about).getNextStartedActivity().getStringExtra("weburl"));
    }

    @Test
    public void meizuChannelHidesServiceLinkAndUsesItsPrivacyPage() {
        // This must run before open(), since the screen reads the channel while it is being
        // created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("swin.com.iapp").applicationInfo.metaData.putString("UMENG_CHANNEL", "meizu");
        AboutAvtivity about = open();
        // The meizu channel hides both the service link and the divider beside it, and it relabels
        // the privacy link.
        assertEquals(View.GONE, about.findViewById(R.id.tv_fuwu).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.v_line).getVisibility());
        TextView privacy = about.findViewById(R.id.tv_yinsi);
        assertEquals("用户隐私声明", privacy.getText().toString());
        privacy.performClick();
        assertEquals("https://www.app-site.example/helpme/privatement_mz.html",
                shadowOf(about).getNextStartedActivity().getStringExtra("weburl"));
    }

    @Test
    public void versionCheckSaysUpToDateForTheLatestVersion() throws Exception {
        AboutAvtivity about = open();
        about.findViewById(R.id.tv_check).performClick();
        // With latestVersion left unchanged, the check ends in the up-to-date toast.
        assertTrue(TestSupport.idleUntil(() -> "当前已是最新版本！".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void versionCheckOffersTheNewerApk() throws Exception {
        // One above the app's versionCode makes the server report a newer build.
        server.latestVersion = AppConfig.versionCode + 1;
        AboutAvtivity about = open();
        about.findViewById(R.id.tv_check).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the button click run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(about).getNextStartedActivity();
        assertNotNull(download);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download is handed off as an ACTION_VIEW intent on a package path served by the same
        // server.
        assertEquals(server.baseUrl() + "/apk/iapp-2.apk", download.getDataString());
    }
}
