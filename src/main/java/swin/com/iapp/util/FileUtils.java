/*
 * Lays out the app's folders under "iapp" on the external storage root, and lists, copies, moves
 * and unpacks files there. Every folder getter goes through dir, which creates the folder before
 * returning its absolute path, so callers can write there at once. getWechatVoiceRoot is the
 * exception: it only builds the path. The listing helpers go through children, which turns a
 * missing or unreadable folder into an empty result instead of null. isTablet only reads the
 * screen size class.
 */
package swin.com.iapp.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

import com.github.junrar.Junrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import swin.com.iapp.bean.FileInfoBean;
import swin.com.iapp.bean.FloderFileBean;

/**
 * Files and folders of the app, all under one app folder on external storage, and facts about the
 * device.
 */
public class FileUtils {

    /** The voice extensions the app imports. */
    private static final String[] VOICE_EXTENSIONS = {".mp3", ".amr", ".wav", ".aac", ".m4a", ".ogg", ".silk", ".slk"};

    private static String appDir() {
        // Read on every call, so the path always follows the current external storage directory.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/iapp";
    }

    /** Creates the folder when it is missing and gives its path. */
    private static String dir(String name) {
        File dir = new File(appDir(), name);
        // The result of mkdirs is ignored: both an existing folder and a failed creation simply
        // return the path.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Voice packs, one folder each. */
    public static String getVoiceFolderRoot() {
        return dir("voice");
    }

    public static String getDefaultVoicePath() {
        // dir accepts nested names, so this call creates both voice and voice/default.
        return dir("voice/default");
    }

    /** The user's own recording groups, one folder each. */
    public static String getGroupRootDir() {
        return dir("group");
    }

    /** Recordings that belong to no group. */
    public static String getDefaultGroupDir() {
        return dir("recording");
    }

    public static String getDefaultImportPath() {
        return dir("import");
    }

    /** Type 2 reads two source folders: the first one, and a second list shown after it. */
    public static String getType2ImportPath(boolean first) {
        return dir(first ? "import2" : "import2_more");
    }

    public static String getType4ImportPath() {
        return dir("import4");
    }

    public static String getType5ImportPath() {
        return dir("import5");
    }

    public static String getType6ImportPath() {
        return dir("import6");
    }

    /** WeChat's voice folders: a folder per user, each holding voice2; the second root is optional. */
    public static String getWechatVoiceRoot(boolean second) {
        // Unlike dir, this never creates the folder, which lets hasWechatSecondRoot test whether
        // it really exists.
        return new File(appDir(), second ? "wechat2" : "wechat").getAbsolutePath();
    }

    public static boolean hasWechatSecondRoot() {
        return new File(getWechatVoiceRoot(true)).isDirectory();
    }

    /** The user folders (of either root) that hold a voice2 folder. */
    public static List<String> getWechatUserDirs() {
        List<String> users = new ArrayList<>();
        // The first root is read before the second, and a user folder name found under both roots
        // is listed only once.
        for (boolean second : new boolean[]{false, true}) {
            File[] dirs = new File(getWechatVoiceRoot(second)).listFiles();
            if (dirs == null) {
                continue;
            }
            for (File dir : dirs) {
                if (new File(dir, "voice2").isDirectory() && !users.contains(dir.getName())) {
                    users.add(dir.getName());
                }
            }
        }
        // The list is sorted by name, so its order does not depend on which root a user came from.
        Collections.sort(users);
        return users;
    }

    private static File[] children(String path) {
        File[] files = new File(path).listFiles();
        // listFiles gives null for a missing path, a path that is not a folder, or an I/O error;
        // the empty array makes every loop run zero times instead.
        return files == null ? new File[0] : files;
    }

    /** The names of the files in the folder that end with the suffix ("" for all). */
    public static List<String> listFileNames(String path, String suffix) {
        List<String> names = new ArrayList<>();
        for (File file : children(path)) {
            // isFile skips subfolders, and endsWith is case-sensitive, so ".MP3" does not match
            // ".mp3"; the suffix "" matches every file.
            if (file.isFile() && file.getName().endsWith(suffix)) {
                names.add(file.getName());
            }
        }
        return names;
    }

    /** The files in the folder that end with the suffix ("" for all), with their times. */
    public static List<FileInfoBean> listFiles(String path, String suffix) {
        List<FileInfoBean> files = new ArrayList<>();
        for (File file : children(path)) {
            if (file.isFile() && file.getName().endsWith(suffix)) {
                FileInfoBean bean = new FileInfoBean(file.getName());
                bean.setFilePath(file.getAbsolutePath());
                bean.setLastModified(file.lastModified());
                files.add(bean);
            }
        }
        return files;
    }

    public static List<FloderFileBean> listFolders(String path) {
        List<FloderFileBean> folders = new ArrayList<>();
        // Keeps only the folders from the full listing, in the order listFloderFiles sorts them.
        for (FloderFileBean bean : listFloderFiles(path)) {
            if (bean.isFloder()) {
                folders.add(bean);
            }
        }
        return folders;
    }

    /** Folders first, then files, each in name order. */
    public static List<FloderFileBean> listFloderFiles(String path) {
        List<FloderFileBean> folders = new ArrayList<>();
        List<FloderFileBean> files = new ArrayList<>();
        for (File file : children(path)) {
            FloderFileBean bean = new FloderFileBean(file.getName());
            bean.setFilePath(file.getAbsolutePath());
            bean.setFloder(file.isDirectory());
            (file.isDirectory() ? folders : files).add(bean);
        }
        // One pass splits the entries into folders and files. Each list is sorted by
        // FloderFileBean's natural ordering, and the files are then appended after the folders.
        Collections.sort(folders);
        Collections.sort(files);
        folders.addAll(files);
        return folders;
    }

    public static boolean fileExists(File file) {
        // A null file gives false instead of throwing.
        return file != null && file.exists();
    }

    public static boolean isVoiceFile(String name) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so "SONG.MP3"
        // becomes "song.mp3" and matches ".mp3".
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : VOICE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean copyFile(String from, String to) {
        File target = new File(to);
        // Parent folders are created first; a bare file name has no parent, and getParentFile is
        // then null.
        target.getParentFile().mkdirs();
        // try-with-resources closes both streams even when copy throws. An IOException is logged
        // and gives false, and may leave a partly written target.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean moveFile(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        target.getParentFile().mkdirs();
        // renameTo can fail, for example across storage volumes, and the method then falls back to
        // copying the file and deleting the source.
        if (source.renameTo(target)) {
            return true;
        }
        // The source is deleted only after a successful copy; if that delete fails, the result is
        // false even though the copy already exists at the target.
        return copyFile(from, to) && source.delete();
    }

    /** Unpacks a .zip or .rar into the folder; false when nothing could be unpacked. */
    public static boolean extractArchive(String archivePath, String toDir) {
        File dest = new File(toDir);
        dest.mkdirs();
        try {
            if (archivePath.toLowerCase(Locale.ROOT).endsWith(".rar")) {
                // Junrar returns the files it extracted, and an empty list counts as failure.
                return !Junrar.extract(new File(archivePath), dest).isEmpty();
            }
            // Only files are counted, so an archive holding nothing but folders returns false even
            // though those folders were created.
            int count = 0;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archivePath)))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // Each entry is written under its own name relative to dest, keeping the
                    // archive's folder structure.
                    File out = new File(dest, entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        out.getParentFile().mkdirs();
                        try (OutputStream os = new FileOutputStream(out)) {
                            // copy stops at the end of the current entry, where the zip stream's
                            // read returns -1. Only the entry's output stream is closed, so the
                            // zip stream stays open for the next getNextEntry.
                            copy(zip, os);
                        }
                        count++;
                    }
                }
            }
            return count > 0;
        } catch (Exception e) {
            // Any exception, whether from Junrar or a corrupt zip, gives false, and files written
            // before the error are kept.
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads up to 8 KB at a time and stops when read returns -1 at the end of the stream.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /** A large or extra-large screen counts as a tablet. */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout, which also packs other flags.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes are numbered in order, so large (3) and xlarge (4) pass while small and
        // normal do not.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
