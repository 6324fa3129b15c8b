/*
 * Handles debug logging and error reporting, all gated by the static enabled flag. logDebug and
 * logWithPid print to logcat only when the flag is set. logError throws a RuntimeException once
 * InfocManager reports init done, and before that it only logs. reportError, and logException,
 * which feeds it a stack trace, send the error text through InfocClient as an InfocRecord when
 * enabled, up to a count limit, and otherwise just print it.
 */
package com.cm.base.infoc.util;

import android.content.ContentValues;
import android.os.Process;
import android.util.Log;

import com.cm.base.infoc.InfocManager;
import com.cm.base.infoc.base.InfocClient;
import com.cm.base.infoc.model.InfocRecord;
import com.cm.base.infoc.model.ReportState;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Infoc log util.
 */
public final class InfocLog {

    /**
     * Counts the records sent by reportError; nothing in this class resets it, so the limit check
     * below caps sends for the life of the process.
     */
    private static int errorCount = 0;

    public static boolean enabled = false;

    public static void logDebug(String m) {
        if (enabled) {
            Log.d("infoc_log", m);
        }
    }

    public static  void logError(String m) {
        if (enabled) {
            // With enabled set, an error raised after init becomes an exception that stops the
            // caller, while one raised before init is only logged.
            if (InfocManager.isInitDone()) {
                throw new RuntimeException(m);
            } else {
                Log.e("infoc_log", m);
            }
        }
    }

    public static void logWithPid(String m) {
        if (enabled) {
            Log.e("infoc_log", m + "   PID:" + Process.myPid() + " TID:" + Process.myTid());
        }
    }

    public static void logException(Exception e) {
        StringWriter writer = new StringWriter();
        PrintWriter buff = new PrintWriter(writer);
        // The trace printed is the one recorded where the exception was thrown.
        e.printStackTrace(buff);
        reportError(writer.toString());
    }

    public static void reportError(String err) {
        if(!enabled) {
            Log.e("infoc_log", err);
            return;
        }
        // errorCount starts at 0 and goes up after each send, so sends happen at counts 0 through
        // 10, which is eleven records, before this check stops them.
        if(InfocManager.getReportState() == ReportState.CLOSED || errorCount > 10) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("err_code",0);
        contentValues.put("msg",err);
        InfocRecord record = new InfocRecord();
        record.type = 6;
        record.tableName = "85";
        record.values = contentValues;
        InfocClient.getInstance().report(record);
        errorCount++;
    }
}
