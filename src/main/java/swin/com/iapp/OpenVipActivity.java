/*
 * Lets the user redeem a purchased card key for VIP status, and offers ways to buy a key, read the
 * VIP terms or reach support. initViews binds every clickable view to the single onClick
 * dispatcher and shows a notice dialog each time the screen opens. Activation packs the key and
 * stored device identifiers into a map, serialises it to JSON, encrypts it with CryptoUtils under
 * AppConfig.cryptoKey and posts it as one "key" parameter; the reply's data is decrypted with the
 * same key. The VIP preference is written only when the reply has code "00000", a VIP bean and a
 * device id equal to the stored one. One lazily built loading dialog is shared by the request, its
 * callbacks and onDestroy.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

import swin.com.iapp.base.BaseActivity;
import swin.com.iapp.bean.BaseResultEntity;
import swin.com.iapp.bean.VipBean;
import swin.com.iapp.callback.ResultCallback;
import swin.com.iapp.commonui.CommonDialog;
import swin.com.iapp.commonui.LoadingDialog;
import swin.com.iapp.util.ChannelUtils;
import swin.com.iapp.util.CryptoUtils;
import swin.com.iapp.util.FileUtils;
import swin.com.iapp.util.JsonUtils;
import swin.com.iapp.util.PrefsUtils;
import swin.com.iapp.util.ToastUtils2;

/**
 * @Description: 开通VIP
 */

public class OpenVipActivity extends BaseActivity implements View.OnClickListener {


    private EditText cardInput;
    private Button activateButton;
    private Button buyButton;
    private TextView introduceText;
    private TextView contactText;
    private TextView buyQqText;
    /**
     * Null until the first showLoading, then reused for every later request; this is why
     * dismissLoading checks for null.
     */
    private LoadingDialog loadingDialog;

    /**
     * Must run after setContentView, since every findViewById here reads the inflated layout;
     * onCreate keeps that order.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 返回
                finish();
            }
        });
        cardInput = findViewById(R.id.et_input);
        activateButton = findViewById(R.id.btn_activate);
        buyButton = findViewById(R.id.btn_buy);
        introduceText = findViewById(R.id.tv_introduce);
        contactText = findViewById(R.id.tv_contact);
        buyQqText = findViewById(R.id.tv_buy_qq);
        // Only the introduce and contact links are underlined; the purchase-option text is
        // clickable but keeps its plain style.
        underlineText(introduceText);
        underlineText(contactText);
        activateButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        introduceText.setOnClickListener(this);
        contactText.setOnClickListener(this);
        buyQqText.setOnClickListener(this);
        // Both callbacks are empty, so closing this notice by either button has no further effect.
        CommonDialog.getInstance().showDialog(context, "提示", getResources().getString(R.string.openvip_tip), false, "", "我知道了", new CommonDialog.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialog) {

            }

            @Override
            public void onNegative(DialogInterface dialog) {

            }
        });
        // Tablets, as judged by FileUtils.isTablet, never see the payment-choice entry and can
        // only use the buy button.
        if (FileUtils.isTablet(context)){
            buyQqText.setVisibility(View.GONE);
        }else {
            buyQqText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plain explicit intent with no extras; the activity reads nothing from its intent.
     */
    public static void start(final Context context) {
        Intent starter = new Intent(context, OpenVipActivity.class);
        context.startActivity(starter);
    }

    private void underlineText(TextView textView) {
        // setFlags replaces the whole flag set, which clears anti-aliasing, so the next line has
        // to switch it back on.
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);//抗锯齿
    }

    /**
     * Updates the message on the shared dialog on every call; any exception from show is printed
     * and swallowed, so a failed show never breaks the click that asked for it.
     */
    private void showLoading(final String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(true);
        }
        loadingDialog.setMessage(msg);
        if (loadingDialog != null) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when showLoading has never run.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        // Each case handles one view id registered in initViews; ids not listed fall through with
        // no effect.
        switch (v.getId()) {
            case R.id.btn_activate:
                // 激活
                String cardKey = cardInput.getText().toString().trim();
                // Kept final because the success callback compares it with the device id the
                // server sends back.
                final String deviceId = PrefsUtils.get(context, "user_deviceid", "");
                String macId = PrefsUtils.get(context, "user_macid", "");
                String deviceInfo = "手机型号：" + ChannelUtils.getModel() + "--手机厂商:" + ChannelUtils.getManufacturer() + "--系统版本:" + ChannelUtils.getOsVersion();
                // An empty or whitespace-only key stops here with a toast, before any dialog or
                // network call.
                if (TextUtils.isEmpty(cardKey)) {
                    ToastUtils2.show("复制购买的卡密！");
                    return;
                }
                // Shown before the request and dismissed in both onError and onSuccess, so each
                // outcome closes it.
                showLoading("卡密激活中...");
                Map<String, Object> map = new HashMap<>();
                map.put("deviceId", deviceId);
                map.put("macId", macId);
                map.put("versionCode", AppConfig.versionCode);
                map.put("screatId", cardKey.trim());
                map.put("deviceInfo", deviceInfo);
                // The millisecond timestamp makes every request's plaintext different, even for
                // the same key and device.
                map.put("timeStamp", System.currentTimeMillis());

                HttpParams params = new HttpParams();

                // The whole map becomes one JSON string and is encrypted as a unit; the server
                // receives nothing but the "key" parameter.
                String jsonStr = JsonUtils.toJson(map);
                String key = CryptoUtils.encrypt(AppConfig.cryptoKey, jsonStr);
                params.put("key", key);

                OkGo.<BaseResultEntity<String>>post("https://www.voicechanger.example/user/v2/openVip")
                        .tag(this)
                        .params(params)
                        .execute(new ResultCallback<BaseResultEntity<String>>(this) {
                            @Override
                            public void onError(Response<BaseResultEntity<String>> response) {
                                ToastUtils2.show("网络请求失败！");
                                dismissLoading();
                            }

                            @Override
                            public void onSuccess(Response<BaseResultEntity<String>> response) {
                                // Dismissed before the destroyed check so the dialog is closed
                                // even when the rest of the callback is skipped.
                                dismissLoading();
                                final String code = response.body().getCode();
                                final String message = response.body().getMessage();
                                // A reply that arrives after the screen is destroyed is dropped
                                // entirely: no toast, no dialog and no VIP flag is stored.
                                if (isDestroyed()) {
                                    return;
                                }
                                // Any code other than "00000" only shows the server's message.
                                if (TextUtils.equals("00000", code)) {
                                    String encryptData = response.body().getData();
                                    // A success code with empty data shows the message and changes
                                    // nothing.
                                    if (TextUtils.isEmpty(encryptData)) {
                                        ToastUtils2.show(message);
                                        return;
                                    } else {
                                        final String decodeData = CryptoUtils.decrypt(AppConfig.cryptoKey, encryptData);
                                        VipBean vipBean = JsonUtils.fromJson(decodeData, VipBean.class);
                                        // A null bean or one whose isVip is false falls through to
                                        // a plain message toast.
                                        if (vipBean != null && vipBean.isVip()) {
                                            final String vipDeviceId = vipBean.getDeviceId();
                                            // VIP is granted only when the server's device id
                                            // matches the one read from preferences at click time;
                                            // a mismatch just shows the message.
                                            if (TextUtils.equals(vipDeviceId, deviceId)) {
                                                // Stored before the dialog appears, so the flag
                                                // persists even if the dialog is closed without
                                                // either button.
                                                PrefsUtils.put(context, "user_isvip", true);
                                                // Both callbacks finish the screen; onNegative first
                                                // opens BindMobileActivity.
                                                CommonDialog.getInstance().showDialog(context, "提示", message, false, "绑定手机", "我知道了", new CommonDialog.DialogListener() {
                                                    @Override
                                                    public void onPositive(DialogInterface dialog) {
                                                        // 确定
                                                        PrefsUtils.put(context, "user_isvip", true);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onNegative(DialogInterface dialog) {
                                                        // 绑定手机
                                                        PrefsUtils.put(context, "user_isvip", true);
                                                        BindMobileActivity.start(context);
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                ToastUtils2.show(message);
                                            }
                                        } else {
                                            ToastUtils2.show(message);
                                        }
                                    }
                                } else {
                                    ToastUtils2.show(message);
                                }

                            }
                        });
                break;
            // Does nothing, without feedback, until a device id has been stored under
            // "user_deviceid".
            case R.id.btn_buy:
                if (TextUtils.isEmpty(PrefsUtils.get(context, "user_deviceid", ""))) {
                    return;
                }
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The appended millisecond timestamp makes each opened URL distinct.
                    Uri contentUrl = Uri.parse("https://www.voicechanger.example/helpme/openvip.html?" + System.currentTimeMillis());
                    intent.setData(contentUrl);
                    startActivity(intent);
                }
                break;
            case R.id.tv_buy_qq:
                // Offers two payment pages in the browser: onNegative opens the same page as the
                // buy button, onPositive a separate one.
                CommonDialog.getInstance().showDialog(context, "提示", "请选择购买卡密的支付方式！", "支付宝/微信支付", "QQ支付", new CommonDialog.DialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri contentUrl = Uri.parse("https://www.voicechanger.example/helpme/openvipqq.html?" + System.currentTimeMillis());
                        intent.setData(contentUrl);
                        startActivity(intent);
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri contentUrl = Uri.parse("https://www.voicechanger.example/helpme/openvip.html?" + System.currentTimeMillis());
                        intent.setData(contentUrl);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.tv_introduce:
                // Purely informational; both callbacks are empty.
                CommonDialog.getInstance().showDialog(context, "千变语音会员特权说明", getResources().getString(R.string.vip_introduce), "", "我知道了", new CommonDialog.DialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {

                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {

                    }
                });
                break;
            case R.id.tv_contact:
                // onPositive opens the help page inside WebViewActivity; onNegative opens a chat
                // link outside the app.
                CommonDialog.getInstance().showDialog(context, "提示", getResources().getString(R.string.contract_tip1), "联系客服", "图文教程", new CommonDialog.DialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog) {
                        WebViewActivity.start(context, "https://www.voicechanger.example/helpme/help.html");
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        try {
                            // Uses the number stored under "kefu_qq" if present, else the
                            // fallback; the try catches the exception startActivity throws when no
                            // installed app handles the scheme.
                            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + PrefsUtils.get(context, "kefu_qq", "123456789");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openvip);
        // Views must exist before initViews runs, so the layout is set first.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any loading dialog still showing so it does not outlive the activity window.
        dismissLoading();
    }
}
