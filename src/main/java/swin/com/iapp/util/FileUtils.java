package swin.com.iapp.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Files and folders of the app, and facts about the device.
 */
public class FileUtils {

    /** A large or extra-large screen counts as a tablet. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
