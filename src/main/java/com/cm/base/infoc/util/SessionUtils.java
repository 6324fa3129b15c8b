/*
 * Stateless helpers that build session IDs and turn a URL query string into ContentValues.
 */
package com.cm.base.infoc.util;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Random;

public final class SessionUtils {


    /**
     * 生成6位随机数
     */
    private static String randomDigits() {
        // A new Random is created on each call, and the digits are appended one at a time, so
        // leading zeros can appear, as in "042917".
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 6) {
            sb.append(random.nextInt(10));//0-9
        }
        return sb.toString();
    }

    /**
     * 会话ID
     */
    public static String generateSessionId() {
        // The current milliseconds are concatenated with six digits, so 1234 ms and "000567" give
        // "1234000567"; the length follows the number of digits in the millisecond count.
        String sid = System.currentTimeMillis() + randomDigits();
        InfocLog.logDebug("产生sessionid:" + sid);
        return sid;
    }

    /**
     * url参数转换
     */
    public static ContentValues toContentValues(final String params) {
        // Null or empty input, or input without any "=", returns null.
        if (!TextUtils.isEmpty(params) && params.contains("=")) {
            InfocLog.logDebug("转换数据：" + params);
            final ContentValues contentValues = new ContentValues();
            String[] strArrays = params.split("&");
            for (int i = 0; i < strArrays.length; i++) {
                // Limit -1 keeps a trailing empty string, so "b=" gives name b with value "". A
                // bare "c" stores c as "", "a=b=c" stores only "b" for a, and a repeated name
                // keeps its last value.
                String[] paramsStr = strArrays[i].split("=", -1);
                if (paramsStr.length > 1) {
                    contentValues.put(paramsStr[0], paramsStr[1]);
                } else {
                    contentValues.put(paramsStr[0], "");
                }
            }
            return contentValues;
        }
        return null;
    }

}
