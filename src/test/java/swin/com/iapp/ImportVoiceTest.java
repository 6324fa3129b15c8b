/*
 * Drives ImportVoiceActivity under Robolectric against real files written into the folders
 * FileUtils reports, and checks listing order, folder navigation, back handling and the import of
 * archives and single voices. Each test runs signed in, because the token is set before any
 * activity is built and cleared afterwards. The helpers write files with fixed modification times,
 * open the activity with the "type" and "floderName" extras, and read or tap rows through
 * TestSupport. List checks go through awaitNames, because the rows appear only after the main
 * looper has been idled.
 */
package swin.com.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static swin.com.iapp.TestSupport.awaitAlert;
import static swin.com.iapp.TestSupport.idleUntil;
import static swin.com.iapp.TestSupport.message;
import static swin.com.iapp.TestSupport.rowTexts;
import static swin.com.iapp.TestSupport.rows;
import static swin.com.iapp.TestSupport.tap;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import swin.com.iapp.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ImportVoiceTest {

    @Before
    public void signIn() {
        // StartTest shows that a screen resumed without a token finishes itself and every tracked
        // screen, so this must run before any activity is built.
        AppConfig.token = "signed-in";
    }

    @After
    public void signOut() {
        AppConfig.token = "";
    }

    /**
     * Creates missing parent folders and writes "voice " plus the name, so every file is
     * non-empty. The fixed modification time makes newest-first ordering predictable: a file
     * stamped 2_000_000 ms lists before one stamped 1_000_000.
     */
    private static File file(String dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("voice " + name).getBytes());
        file.setLastModified(modified);
        return file;
    }

    private static ImportVoiceActivity open(String type, String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportVoiceActivity.class)
                .putExtra("type", type).putExtra("floderName", folder);
        return Robolectric.buildActivity(ImportVoiceActivity.class, intent).setup().get();
    }

    /**
     * Waits until the row named first is present, then reads the names again. After a timeout it
     * still returns whatever is listed, so the caller's assertEquals fails with the actual names
     * instead of hanging.
     */
    private static List<String> awaitNames(ImportVoiceActivity activity, String first) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        idleUntil(() -> rowTexts(list, R.id.tv_name).contains(first));
        return rowTexts(list, R.id.tv_name);
    }

    /**
     * Clicks the first row whose tv_name matches exactly. It throws when nothing matches, so a
     * missing row fails here and not at a later assertion.
     */
    private static void tapRow(ImportVoiceActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        for (View row : rows(list)) {
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Compares against the latest toast only, so a toast with the same text left over from an
     * earlier step would satisfy the wait at once.
     */
    private static void importConfirmed(String expectedToast) throws Exception {
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void defaultTypeBrowsesFoldersAndGoesBackUp() throws Exception {
        // The default type, given by a null extra, first shows the import_voice_tip alert, and the
        // list is checked only after it is confirmed. A folder and a non-audio file are listed
        // alongside the mp3.
        String root = FileUtils.getDefaultImportPath();
        file(root + "/pack", "x.mp3", 1000);
        file(root, "b.mp3", 1000);
        file(root, "c.txt", 1000);
        ImportVoiceActivity activity = open(null, null);
        assertEquals(activity.getString(R.string.import_voice_tip), message(awaitAlert()));
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("pack", "b.mp3", "c.txt"), awaitNames(activity, "pack"));

        // Opening a folder replaces the list with its contents and shows its full path in tv_path.
        // Back then returns to the parent list without finishing.
        tapRow(activity, "pack");
        assertEquals(Arrays.asList("x.mp3"), awaitNames(activity, "x.mp3"));
        assertEquals(root + "/pack", ((TextView) activity.findViewById(R.id.tv_path)).getText().toString());
        activity.onBackPressed();
        assertEquals(Arrays.asList("pack", "b.mp3", "c.txt"), awaitNames(activity, "pack"));
        assertFalse(activity.isFinishing());

        // Counting shown dialogs before and after proves that tapping a .txt row opens no import
        // confirmation.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tapRow(activity, "c.txt");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Back at the root level has no parent to return to, so it finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typeTwoListsBothFoldersAndGoesBackToThem() throws Exception {
        // Type "2" merges subfolders from both getType2ImportPath roots into one list. Back from a
        // folder of the false root returns to that merged list, and tv_path shows the true root.
        file(FileUtils.getType2ImportPath(true) + "/first", "x.mp3", 1000);
        file(FileUtils.getType2ImportPath(false) + "/second", "y.mp3", 1000);
        ImportVoiceActivity activity = open("2", null);
        List<String> both = awaitNames(activity, "second");
        assertEquals(Arrays.asList("first", "second"), both);

        tapRow(activity, "second");
        assertEquals(Arrays.asList("y.mp3"), awaitNames(activity, "y.mp3"));
        activity.onBackPressed();
        assertEquals(both, awaitNames(activity, "first"));
        assertEquals(FileUtils.getType2ImportPath(true), ((TextView) activity.findViewById(R.id.tv_path)).getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flatAndWechatListsAreNewestFirst() throws Exception {
        // Type "5" lists files directly, newest first, so new.mp3 (2_000_000) comes before old.mp3
        // (1_000_000).
        String type5 = FileUtils.getType5ImportPath();
        file(type5, "old.mp3", 1_000_000);
        file(type5, "new.mp3", 2_000_000);
        assertEquals(Arrays.asList("new.mp3", "old.mp3"), awaitNames(open("5", null), "old.mp3"));

        // Type "3" gathers .amr files from each user's voice2 folder under both WeChat roots and
        // sorts them by time: b (3M), c (2M), a (1M). notes.txt has the newest time but is left
        // out, which shows the filter is by file type.
        String wechat = FileUtils.getWechatVoiceRoot(false);
        file(wechat + "/user1/voice2", "a.amr", 1_000_000);
        file(wechat + "/user2/voice2", "b.amr", 3_000_000);
        file(wechat + "/user2/voice2", "notes.txt", 4_000_000);
        file(FileUtils.getWechatVoiceRoot(true) + "/user1/voice2", "c.amr", 2_000_000);
        assertEquals(Arrays.asList("b.amr", "c.amr", "a.amr"), awaitNames(open("3", null), "a.amr"));
    }

    @Test
    public void archivesAreExtractedAndVoicesCopied() throws Exception {
        String root = FileUtils.getDefaultImportPath();
        // A real archive with one entry. Its import is expected to unpack into a folder named
        // after the archive without ".zip", which gives pack/one.mp3.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("one.mp3"));
            zip.write("voice one".getBytes());
            zip.closeEntry();
        }
        // broken.zip holds plain text written by file(), so unpacking it has to fail and raise the
        // other toast.
        file(root, "broken.zip", 1000);
        file(root, "hello.mp3", 1000);
        // The "floderName" extra "mine" names the target folder that single voice files are copied
        // into.
        ImportVoiceActivity activity = open(null, "mine");
        tap(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        awaitNames(activity, "pack.zip");

        tapRow(activity, "pack.zip");
        importConfirmed("导入成功！");
        assertEquals("voice one", new String(Files.readAllBytes(new File(FileUtils.getVoiceFolderRoot(), "pack/one.mp3").toPath())));

        tapRow(activity, "broken.zip");
        importConfirmed("导入失败！");

        tapRow(activity, "hello.mp3");
        // Clears the toast history so the wait can only be satisfied by a toast raised by this
        // import.
        ShadowToast.reset();
        importConfirmed("导入成功！");
        assertTrue(new File(FileUtils.getVoiceFolderRoot(), "mine/hello.mp3").exists());
    }
}
