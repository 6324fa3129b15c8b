/*
 * Static readers for the app version, locale language, SIM operator codes, Android ID and Build
 * fields. Each reader wraps its platform call in a try block and returns a fallback instead of
 * throwing: 0 for the numbers, null or "" for the language, and "PARAM_ERROR" for the other
 * strings. No state is kept, so each call queries the platform again.
 */
package com.cm.base.infoc.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息(cid，硬件版本、sdk版本、系统语言)
 */
public final class DeviceInfo {


    /**
     * Returns 0 for a null context, and also when the package lookup fails, in which case the
     * stack trace is printed first.
     */
    public static int getVersionCode(final Context context) {
        int versionCode = 0;

        try {
            if (null != context) {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 系统语言
     */
    public static String getLanguage(final Context context) {
        // Returns null only for a null context, and "" when reading the locale throws.
        String language = null;
        if (context == null) {
            return language;
        }
        language = "";
        try {
            language = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
        }
        return language;
    }

    /**
     * 运营商mcc 460
     */
    public static short getMcc(final Context context) {
        short mMcc = 0;
        if (context == null) {
            return mMcc;
        }
        try {
            // The first three characters of the SIM operator string become the mcc: "12345" gives
            // 123. Shorter strings give 0, and non-digits or a missing service throw inside the
            // try, which also leaves 0.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String mNetworkOperator = tm.getSimOperator();
            if ((mNetworkOperator != null) && (mNetworkOperator.length() >= 3)) {
                mMcc = Short.parseShort(mNetworkOperator.substring(0, 3));
            }
        } catch (Exception e) {

        }
        return mMcc;
    }

    /**
     * 运营商mnc 00 01
     */
    public static short getMnc(final Context context) {
        short mMnc = 0;
        if (context == null) {
            return mMnc;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String mNetworkOperator = tm.getSimOperator();
            // Only characters 3 and 4 are parsed: "12345" gives 45, "12305" gives 5 because
            // parseShort drops the leading zero, and "123456" also gives 45.
            if ((mNetworkOperator != null) && (mNetworkOperator.length() >= 5)) {
                mMnc = Short.parseShort(mNetworkOperator.substring(3, 5));
            }
        } catch (Exception e) {

        }
        return mMnc;
    }

    /**
     * 系统ANDROID_ID
     */
    public static String getAndroidId(final Context context) {
        String ANDROID_ID = "PARAM_ERROR";
        try {
            // A null context throws inside the try and leaves "PARAM_ERROR", but the platform call
            // itself may still return null.
            ANDROID_ID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        return ANDROID_ID;
    }


    /**
     * 系统SDK_INT
     */
    public static int getSdkVersion() {
        int SDK_INT = 0;
        try {
            // Build values are static fields, so the fallback applies only if reading them throws.
            SDK_INT = Build.VERSION.SDK_INT;
        } catch (Exception e) {

        }
        return SDK_INT;
    }

    /**
     * 系统RELEASE
     */
    public static String getOsVersion() {
        String RELEASE = "PARAM_ERROR";
        try {
            RELEASE = Build.VERSION.RELEASE;
        } catch (Exception e) {
        }

        return RELEASE;
    }

    /**
     * 系统BRAND
     */
    public static String getBrand() {
        String BRAND = "PARAM_ERROR";
        try {
            BRAND = Build.BRAND;
        } catch (Exception e) {
        }

        return BRAND;
    }

    /**
     * 系统MODEL
     */
    public static String getModel() {
        String MODEL = "PARAM_ERROR";
        try {
            MODEL = Build.MODEL;
        } catch (Exception e) {
        }
        return MODEL;
    }


}
