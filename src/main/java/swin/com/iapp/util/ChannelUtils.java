/*
 * getChannel reads a string from the application's manifest meta-data by key. It falls back to ""
 * when the meta-data or the key is missing or the package cannot be found. The other methods
 * return the installed version name and plain Build fields.
 */
package swin.com.iapp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The build channel from the manifest's meta-data, and facts about the app and the device.
 */
public class ChannelUtils {

    /**
     * Meta-data key for the channel, meant to be passed as getChannel's key argument.
     */
    public static final String CHANNEL_KEY = "UMENG_CHANNEL";

    public static String getChannel(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(key);
                // toString returns a numeric meta-data value as text, so a channel written as 100
                // comes back as "100".
                return value == null ? "" : value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
