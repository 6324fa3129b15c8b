package com.hjq.toast;

import android.app.Application;
import android.widget.Toast;

/** Stand-in for the hjq toast library (com.hjq.toast.ToastUtils): init and show on android.widget.Toast. */
public final class ToastUtils {

    private static Application application;

    private ToastUtils() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void show(CharSequence text) {
        if (application == null) {
            throw new IllegalStateException("ToastUtils.init was not called");
        }
        Toast.makeText(application, text, Toast.LENGTH_SHORT).show();
    }
}
