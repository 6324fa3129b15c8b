/*
 * Each request stores its listener under its request code before asking the system. The result for
 * that code takes the listener out and calls it exactly once. A result whose code has no stored
 * listener is ignored, and a second request with the same code replaces the earlier listener.
 */
package swin.com.iapp.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

/**
 * Asks for runtime permissions; BaseActivity forwards every permission result here, which hands it
 * to the listener of that request.
 */
public class PermissionHelper {

    public interface PermissionListener {
        void onResult(boolean allGranted);
    }

    private final Activity activity;
    private final SparseArray<PermissionListener> listeners = new SparseArray<>();

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(int requestCode, PermissionListener listener, String... permissions) {
        listeners.put(requestCode, listener);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener = listeners.get(requestCode);
        if (listener == null) {
            return;
        }
        // The listener is removed before the callback runs, so a new request made with the same
        // code from inside onResult keeps its own listener.
        listeners.remove(requestCode);
        // An empty result array counts as not granted; otherwise a single denied permission makes
        // the whole result false.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        listener.onResult(allGranted);
    }
}
