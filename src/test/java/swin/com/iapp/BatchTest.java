/*
 * Tests the batch screen, which lists the audio files of one group folder, lets rows be selected,
 * and deletes or moves the selected files. setUp creates three empty files in the default group
 * and two more group folders, g1 and g2, under the group root. The files on disk are therefore the
 * fixture, and the checks look at both the disk and the list. The floderName extra picks the
 * group, and null means the default group. Menu actions are fired through the shadow activity and
 * answered through the alert that follows, using the shared TestSupport helpers.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static swin.com.iapp.TestSupport.awaitAlert;
import static swin.com.iapp.TestSupport.rowTexts;
import static swin.com.iapp.TestSupport.rows;
import static swin.com.iapp.TestSupport.tap;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import swin.com.iapp.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class BatchTest {

    private File defaultGroup;

    @Before
    public void setUp() throws Exception {
        AppConfig.token = "signed-in";
        defaultGroup = new File(FileUtils.getDefaultGroupDir());
        // The files are created out of order, so the a, b, c listing shows that the screen sorts
        // them by name.
        for (String name : new String[]{"b.mp3", "a.mp3", "c.mp3"}) {
            assertTrue(new File(defaultGroup, name).createNewFile());
        }
        // These are group folders only, and each starts empty.
        new File(FileUtils.getGroupRootDir(), "g1").mkdirs();
        new File(FileUtils.getGroupRootDir(), "g2").mkdirs();
    }

    @After
    public void signOut() {
        // Clears the static token so later tests start signed out.
        AppConfig.token = "";
    }

    private static BatchActivity open(String group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BatchActivity.class).putExtra("floderName", group);
        return Robolectric.buildActivity(BatchActivity.class, intent).setup().get();
    }

    private static List<String> names(BatchActivity activity) {
        return rowTexts(activity.findViewById(R.id.recyclerview), R.id.tv_name);
    }

    private static void select(BatchActivity activity, int... positions) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        for (int position : positions) {
            // Positions count in the sorted list order, and tapping a row adds it to the
            // selection.
            rows(list).get(position).performClick();
        }
    }

    /**
     * Opens the move menu, waits for the choice dialog and returns its entries as text, leaving
     * the dialog open for the caller to pick from.
     */
    private static List<String> moveTargets(BatchActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_move);
        AlertDialog dialog = awaitAlert();
        ListView items = dialog.getListView();
        String[] targets = new String[items.getAdapter().getCount()];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = items.getAdapter().getItem(i).toString();
        }
        return Arrays.asList(targets);
    }

    @Test
    public void listsSelectsAndDeletes() throws Exception {
        BatchActivity activity = open(null);
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), names(activity));
        select(activity, 0, 1);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Nothing is deleted until the confirmation alert's positive button is tapped.
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(defaultGroup, "a.mp3").exists());
        assertFalse(new File(defaultGroup, "b.mp3").exists());
        assertEquals(Arrays.asList("c.mp3"), names(activity));

        assertTrue(new File(defaultGroup, "d.mp3").createNewFile());
        // Refresh rereads the folder, so the file added from outside the screen appears.
        activity.onRefresh();
        assertEquals(Arrays.asList("c.mp3", "d.mp3"), names(activity));
    }

    @Test
    public void movesSelectedFilesToAnotherGroup() throws Exception {
        BatchActivity activity = open(null);
        // After sorting, position 2 is c.mp3.
        select(activity, 2);
        List<String> targets = moveTargets(activity);
        // The group being viewed is left out of the targets.
        assertEquals(Arrays.asList("g1", "g2"), targets);
        // Fetches the choice dialog still open from moveTargets; its first entry is g1.
        AlertDialog dialog = awaitAlert();
        dialog.getListView().performItemClick(null, 0, 0);
        // Idling lets the move and the list reload finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(FileUtils.getGroupRootDir(), "g1/c.mp3").exists());
        assertFalse(new File(defaultGroup, "c.mp3").exists());
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), names(activity));

        BatchActivity inGroup = open("g1");
        assertEquals(Arrays.asList("c.mp3"), names(inGroup));
        select(inGroup, 0);
        // From a named group, the default group is offered first under its display label, and the
        // current group g1 is left out.
        assertEquals(Arrays.asList("默认分组", "g2"), moveTargets(inGroup));
        // Entry 0 is the default group, so c.mp3 goes back there.
        awaitAlert().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(defaultGroup, "c.mp3").exists());
    }
}
