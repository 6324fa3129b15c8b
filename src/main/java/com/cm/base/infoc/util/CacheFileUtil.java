/*
 * Stores packets as files for later upload and keeps each file's count of failed attempts in its
 * name. save writes a new file with a count of zero, and recordFailure renames it with the count
 * raised. isExpired uses that count and the file's age to decide whether the file is still sent.
 */
package com.cm.base.infoc.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Packets waiting for upload, a file each, in a cache folder per kind (urgent, batch, encrypt).
 * A file is named "table_time_seq.failures": the count of failed uploads is kept in its name.
 */
public final class CacheFileUtil {

    /**
     * Per-process counter, so two saves in the same millisecond get distinct names.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    public static File getCacheDir(Context context, String kind) {
        File dir = new File(context.getFilesDir(), "infoc/" + kind);
        // Creates missing folders on each call; an existing folder is left as it is.
        dir.mkdirs();
        return dir;
    }

    public static void save(Context context, String kind, String tableName, byte[] data) {
        if (context == null || data == null) {
            InfocLog.logDebug("cache skipped: " + tableName);
            return;
        }
        // The ".0" suffix starts the failure count at zero.
        File file = new File(getCacheDir(context, kind),
                tableName + "_" + System.currentTimeMillis() + "_" + SEQ.incrementAndGet() + ".0");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            // A write error is only logged; no exception reaches the caller.
            InfocLog.logException(e);
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static int failures(File file) {
        String name = file.getName();
        try {
            // Reads the text after the last dot, so "t_5_2.3" gives 3; a suffix that doesn't parse
            // counts as 0.
            return Integer.parseInt(name.substring(name.lastIndexOf('.') + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Counts one more failed upload of the file. */
    public static void recordFailure(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        // "t_5_2.3" becomes "t_5_2.4"; if the rename fails, the count stays unchanged.
        if (!file.renameTo(new File(file.getParentFile(), base + "." + (failures(file) + 1)))) {
            InfocLog.logDebug("recordFailure: rename failed " + name);
        }
    }

    /** A file failed maxFailures times, or older than maxAgeDays, is not sent again. */
    public static boolean isExpired(File file, int maxFailures, int maxAgeDays) {
        long age = System.currentTimeMillis() - file.lastModified();
        // 24L makes the product a long, so 7 days gives 604,800,000 ms; with maxFailures 3, a file
        // expires once its name ends in ".3".
        return failures(file) >= maxFailures || age > maxAgeDays * 24L * 60 * 60 * 1000;
    }
}
