/*
 * Wraps a single static SharedPreferences file, named from the package name plus
 * "_infoc_config_pref", which init opens in private mode. init must run before putLong or getLong;
 * until then writes are logged and dropped, and reads return -1.
 */
package com.cm.base.infoc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences操作类，用于具体操作SharedPrferences
 */
public final class PrefUtils {

    /**
     * Shared by every caller and assigned only by init with a non-null context; a later init
     * replaces it.
     */
    private static SharedPreferences prefs = null;

    public static void init(final Context context) {
        if (context == null) {
            InfocLog.logError("init error ，context is null");
        } else {
            prefs = context.getSharedPreferences(context.getPackageName() + "_infoc_config_pref", Context.MODE_PRIVATE);
        }
    }

    public static void putLong(final String key, final long value) {
        if (!TextUtils.isEmpty(key)) {
            if (prefs == null) {
                InfocLog.logError("操作异常：SPUtils  mShardPreferences == null");
            } else {
                // commit writes synchronously and returns only after the value is stored.
                prefs.edit().putLong(key, value).commit();
            }
        }
    }

    /**
     * 读取long值，未初始化时返回-1
     */
    public static long getLong(final String key) {
        // A null or empty key returns 0 without touching the preferences, and a key that was never
        // stored also reads as 0.
        long lvalue = 0;
        if (!TextUtils.isEmpty(key)) {
            if (prefs == null) {
                InfocLog.logError("操作异常：SPUtils.getLongValue  mShardPreferences == null");
                lvalue = -1;
            } else {
                lvalue = prefs.getLong(key, 0);

            }
        }
        return lvalue;
    }
}
