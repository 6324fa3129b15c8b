/*
 * Shows the app's about screen. It displays the installed version name and a few links whose
 * visibility and targets depend on the build channel, and it can check the server for a newer
 * version. onCreate sets the layout, then initViews looks up the views and wires clicks to
 * onClick, then showVersion fills the version text. A version check posts an encrypted JSON
 * payload; when the reply offers an update, a dialog can open the download URL in another app.
 */
package swin.com.iapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import swin.com.iapp.base.BaseActivity;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

import swin.com.iapp.bean.BaseResultEntity;
import swin.com.iapp.bean.VersionBean;
import swin.com.iapp.callback.ResultCallback;
import swin.com.iapp.commonui.CommonDialog;
import swin.com.iapp.util.ChannelUtils;
import swin.com.iapp.util.CryptoUtils;
import swin.com.iapp.util.JsonUtils;
import swin.com.iapp.util.PrefsUtils;
import swin.com.iapp.util.ToastUtils2;

public class AboutAvtivity extends BaseActivity implements View.OnClickListener {


    /**
     * Launches this screen from any Context with no extras, since everything shown comes from
     * channel and version lookups.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AboutAvtivity.class);
        context.startActivity(intent);
    }

    /**
     * Kept as a field because initViews looks it up and showVersion writes to it later; calling
     * showVersion before initViews would hit a null field.
     */
    private TextView versionView;

    /**
     * Every lookup needs the activity_about layout, so this must run after setContentView in
     * onCreate.
     */
    private void initViews() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        ImageView logoView = this.findViewById(R.id.iv_img_iapp);
        versionView = this.findViewById(R.id.tv_version);
        TextView checkView = this.findViewById(R.id.tv_check);
        TextView serviceView = this.findViewById(R.id.tv_fuwu);
        View lineView = this.findViewById(R.id.v_line);
        TextView privacyView = this.findViewById(R.id.tv_yinsi);

        // All five views share onClick, but the version text has no case there, so tapping it does
        // nothing.
        logoView.setOnClickListener(this);
        versionView.setOnClickListener(this);
        checkView.setOnClickListener(this);
        serviceView.setOnClickListener(this);
        privacyView.setOnClickListener(this);


        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // For one specific channel value, the service-agreement link and its divider are hidden
        // and the privacy link is relabelled as a user privacy statement; onClick repeats the same
        // channel test to pick the matching privacy page.
        String channel = ChannelUtils.getChannel(context, ChannelUtils.CHANNEL_KEY);
        if (TextUtils.equals(channel, "meizu")) {
            serviceView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            privacyView.setText("用户隐私声明");
        }

        underline(serviceView);
        underline(privacyView);

    }

    /**
     * Paint.setFlags replaces every paint flag with the underline flag alone, so anti-aliasing has
     * to be switched back on afterwards, not before.
     */
    private void underline(TextView textView) {
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        textView.getPaint().setAntiAlias(true);//抗锯齿
    }

    private void showVersion() {
        // The view ends up showing, for example, "V 2.3.1" when the version name is "2.3.1".
        String versionName = ChannelUtils.getVersionName(context);
        versionView.setText("V " + versionName);
    }

    private void checkVersion() {
        // Device and MAC ids come from preferences and fall back to an empty string when unset;
        // the whole map is turned into JSON, encrypted, and sent as the single form field "key".
        Map<String, Object> map = new HashMap<>();
        map.put("deviceId", PrefsUtils.get(context, "user_deviceid", ""));
        map.put("macId", PrefsUtils.get(context, "user_macid", ""));
        map.put("versionCode", AppConfig.versionCode);
        map.put("timeStamp", System.currentTimeMillis());
        HttpParams params = new HttpParams();
        params.put("key", CryptoUtils.encrypt(AppConfig.cryptoKey, JsonUtils.toJson(map)));
        OkGo.<BaseResultEntity<VersionBean>>post("https://www.app-site.example/user/v2/checkVersion")
                .tag(this)
                .params(params)
                // Only result code "00000" offers an update, using the server message as the dialog
                // text. Any other code, or an error, reports the app as up to date.
                .execute(new ResultCallback<BaseResultEntity<VersionBean>>(this) {
                    @Override
                    public void onError(Response<BaseResultEntity<VersionBean>> response) {
                        ToastUtils2.show("当前已是最新版本！");
                    }

                    @Override
                    public void onSuccess(Response<BaseResultEntity<VersionBean>> response) {
                        String code = response.body().getCode();
                        String apkMessage = response.body().getMessage();
                        if (TextUtils.equals("00000", code)) {
                            // The payload is read only for the update code, so other replies never
                            // touch getData().
                            final String apkUrl = response.body().getData().getApkUrl();
                            // The reply can arrive after the user has left the screen, and a
                            // dialog cannot be shown on a destroyed activity.
                            if (isDestroyed()) {
                                return;
                            }
                            CommonDialog.getInstance().showDialog(context, "提示", apkMessage, false, "取消", "确定", new CommonDialog.DialogListener() {
                                @Override
                                public void onPositive(DialogInterface dialog) {
                                    // ACTION_VIEW hands the URL to whatever app can open it, such
                                    // as a browser. A malformed URL or no matching app only prints
                                    // the exception.
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        Uri contentUrl = Uri.parse(apkUrl);
                                        intent.setData(contentUrl);
                                        startActivity(intent);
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
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Shows the raw channel string as a toast.
            case R.id.iv_img_iapp:
                String channel = ChannelUtils.getChannel(context, ChannelUtils.CHANNEL_KEY);
                ToastUtils2.show(channel);
                break;
            case R.id.tv_yinsi://查看用户隐私声明
                channel = ChannelUtils.getChannel(context, ChannelUtils.CHANNEL_KEY);
                if (TextUtils.equals(channel, "meizu")) {
                    WebViewActivity.start(context, "https://www.app-site.example/helpme/privatement_mz.html");
                } else {
                    WebViewActivity.start(context, "https://www.app-site.example/helpme/privatement.html");
                }
                break;
            case R.id.tv_check:
                // Each tap sends a new request; nothing prevents several running at once.
                checkVersion();
                break;
            case R.id.tv_fuwu://显示应用服务
                WebViewActivity.start(context, "https://www.app-site.example/helpme/agreement.html");
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: the layout must exist before initViews, and versionView must be found
        // before showVersion.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        showVersion();
    }
}
