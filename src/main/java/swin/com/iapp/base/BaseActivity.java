/*
 * Base activity that creates a PermissionHelper in onCreate, registers itself with ActivityTracker
 * and forwards permission results to that helper. On every resume it checks AppConfig.token, and
 * when that is null or empty it finishes all tracked activities.
 */
package swin.com.iapp.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import swin.com.iapp.AppConfig;

public class BaseActivity extends AppCompatActivity {

    private PermissionHelper permissionHelper;  //动态申请权限

    public Context context;


    /**
     * The helper is created in onCreate, so this returns it only after onCreate has run.
     */
    @NonNull
    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化权限申请辅助类
        permissionHelper = new PermissionHelper(this);

        ActivityTracker.getInstance().addActivity(this);
        context = this;

    }


    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarded after super so the helper created in onCreate receives each result; a subclass
        // that skipped super.onCreate would leave the helper null here.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(AppConfig.token)) {
            ActivityTracker.getInstance().finishAll();
        }
    }


}
