/*
 * Resolves a screen class from a system property, builds that activity while a local AppServer
 * runs, and walks its view tree, printing the text it finds. It finishes by reporting whether the
 * activity closed itself during setup. The server is stopped in a finally block, whatever goes
 * wrong while the class is loaded or the screen is built.
 */
package swin.com.iapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

/**
 * The start runner (README): boots BaseApplication from the manifest in Robolectric, with the app
 * server stand-in running, opens the screen named by -Dscreen (default AboutAvtivity) and prints
 * what it shows. It sets no token, so a swin screen closes at once, as the sign-in check requires.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "AboutAvtivity");
        // A bare name gets the app package in front, so BatchActivity becomes
        // swin.com.iapp.BatchActivity, while a dotted name such as a com.selmetec.kuplay class is
        // used as given.
        String className = screen.contains(".") ? screen : "swin.com.iapp." + screen;
        AppServer server = new AppServer().start();
        try {
            // Shows which Application class Robolectric created from the manifest.
            System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            System.out.println("screen: " + className);
            print(activity.getWindow().getDecorView(), "  ");
            // A screen that called finish during setup is reported as closed.
            System.out.println(activity.isFinishing() ? "closed: no signed-in token" : "open");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views whose text is not empty are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The same indent is passed down, so the output is a flat list in tree order, not
                // a nested outline.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
