/*
 * Parses the server's CRLF-separated text reply into a result code and a time value; ReportSender
 * counts only result 1 as a success.
 */
package com.cm.base.infoc.report;

import android.text.TextUtils;

import static com.cm.base.infoc.util.InfocLog.logException;

public final class ReportResult {
    public long time = 0;
    public int result = 0;

    // [common]
    // result=1
    // time=1460611837
    // 解析服务器返回结果,将返回值赋给ReportResult对象
    public static ReportResult parseResponse(String response) {
        ReportResult retVal = null;
        if (!TextUtils.isEmpty(response)) {
            String[] lines = response.split("\r\n");
            ReportResult res = new ReportResult();
            // With fewer than three lines no field is read, yet a non-null object with result 0 is
            // still returned.
            if (lines != null && lines.length >= 3) {
                if (!lines[0].contains("[common]") || !lines[1].startsWith("result=")) {
                    return retVal;
                }
                String strResult = lines[1].substring("result=".length()).trim();
                try {
                    // A non-numeric value is only logged and leaves result at 0, so "result=ok"
                    // still yields an object that is not a success.
                    res.result = Integer.parseInt(strResult);
                } catch (NumberFormatException e) {
                    logException(e);
                }
                // A wrong third line returns null even when result was already parsed.
                if (!lines[2].startsWith("time=")) {
                    return retVal;
                }
                String strTime = lines[2].substring("time=".length()).trim();
                try {
                    res.time = Long.parseLong(strTime);
                } catch (NumberFormatException e) {
                    logException(e);
                }
            }
            retVal = res;
        }
        return retVal;
    }
}
