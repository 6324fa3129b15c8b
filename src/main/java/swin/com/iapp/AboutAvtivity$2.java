package swin.com.iapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lzy.okgo.model.Response;

import swin.com.iapp.callback.ResultCallback;
import swin.com.iapp.bean.BaseResultEntity;
import swin.com.iapp.bean.VersionBean;
import swin.com.iapp.commonui.CommonDialog;
import swin.com.iapp.util.ToastUtils2;

/**
 * Handles the version-check response. Only result code "00000" offers an update, using the server
 * message as the dialog text. Any other code, or an error, reports the app as up to date.
 */
class AboutAvtivity$2 extends ResultCallback<BaseResultEntity<VersionBean>> {
    final AboutAvtivity aboutActivity;

    AboutAvtivity$2(AboutAvtivity aboutActivity, Activity activity) {
        super(activity);
        this.aboutActivity = aboutActivity;
    }

    @Override
    public void onError(Response<BaseResultEntity<VersionBean>> response) {
        ToastUtils2.show("当前已是最新版本！");
    }

    @Override
    public void onSuccess(Response<BaseResultEntity<VersionBean>> response) {
        String code = response.body().getCode();
        String apkMessage = response.body().getMessage();
        if (TextUtils.equals("00000", code)) {
            final String apkUrl = response.body().getData().getApkUrl();
            // The response can arrive after this screen is closed, and a dialog cannot be shown on
            // a destroyed activity, so stop here.
            if (aboutActivity.isDestroyed()) {
                return;
            }
            CommonDialog.getInstance().showDialog(aboutActivity.context, "提示", apkMessage, false, "取消", "确定", new CommonDialog.DialogListener() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    // Opening the download link can throw, for example when nothing handles it.
                    // The exception is caught so the tap cannot crash the app.
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri contentUrl = Uri.parse(apkUrl);
                        intent.setData(contentUrl);
                        aboutActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNegative(DialogInterface dialog) {

                }
            });
        } else {
            ToastUtils2.show("当前已是最新版本！");
        }
    }
}
