/*
 * Reads a colon-keyed line dictionary from the given stream or, when none is passed, from the
 * kfmt.dat asset. Each valid line becomes a DatFileItem keyed by the text before its first colon.
 * entries ends up null if reading fails.
 */
package com.cm.base.infoc.base;

import android.content.Context;
import android.text.TextUtils;

import com.cm.base.infoc.model.DatFileItem;
import com.cm.base.infoc.util.ArrayMap;
import com.cm.base.infoc.util.InfocLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * kfmt.dat文件
 *
 */
public final class KfmtDictionary {

    /**
     * Null after a read failure, otherwise the parsed map, possibly empty.
     */
    ArrayMap<String, DatFileItem> entries;

    /**
     * kfmt.dat文件解析，未传入流时从assets中读取
     */
    public KfmtDictionary(Context context, InputStream inputStream) {
        InputStream is = null;
        BufferedReader in = null;
        try {
            if (inputStream != null) {
                is = inputStream;
            } else {
                is = context.getAssets().open("kfmt.dat");
            }
            in = new BufferedReader(new InputStreamReader(is));
            parseLines(in);
        } catch (IOException e) {
            // Any partly filled map is dropped, so callers only see a complete dictionary or null.
            entries = null;
        } finally {
            // A stream passed in by the caller is closed here too, so it cannot be reused after
            // construction.
            try {
                if (in != null) {
                    in.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                InfocLog.logException(e);
            }
        }
    }

    private void parseLines(BufferedReader in) throws IOException {
        entries = new ArrayMap<>();
        String line;
        String splitter = ":";
        while ((line = in.readLine()) != null) {
            if (!TextUtils.isEmpty(line) && line.contains(splitter)) {
                // Only the first colon splits the line: "abc:x:y" gets key "abc", and the
                // DatFileItem keeps the whole line.
                String header = line.substring(0, line.indexOf(splitter));
                DatFileItem item = new DatFileItem();
                item.key = header;
                item.line = line;
                entries.put(header, item);
            } else {
                // Empty lines and lines without a colon are logged and skipped rather than failing
                // the parse.
                InfocLog.logError("kfmt.dat 文件可能被篡改，请检查");
            }
        }
    }
}
