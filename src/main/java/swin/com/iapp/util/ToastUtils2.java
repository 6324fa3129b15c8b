/*
 * Passes the text straight to the toast library's static show.
 */
package swin.com.iapp.util;

import com.hjq.toast.ToastUtils;

/**
 * The app's toast, through the toast library that BaseApplication initialises.
 */
public class ToastUtils2 {

    public static void show(String text) {
        ToastUtils.show(text);
    }
}
