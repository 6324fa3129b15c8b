/*
 * Application subclass that, on creation, keeps the application context in a static field for
 * getAppContext and initialises the OkGo HTTP client and ToastUtils with this application.
 */
package swin.com.iapp.base;

import android.app.Application;
import android.content.Context;

import com.hjq.toast.ToastUtils;
import com.lzy.okgo.OkGo;

public class BaseApplication extends Application {

    private static BaseApplication instance;
    private static Context appContext;


    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        OkGo.getInstance().init(this);

        ToastUtils.init(this);
    }
}
