/*
 * Shows the user's invite screen: on creation it fetches invite info from the server, fills the
 * code, count, earnings and withdraw views, and reveals the action buttons only after a successful
 * reply. The fields inviteCode and shareUrl are set by that reply and later read by the click
 * handlers, so copy, QR card and free-activation all depend on the fetch having succeeded first.
 * Both server calls build the same kind of payload: device identifiers and a timestamp are
 * serialized to JSON, encrypted with AppConfig.cryptoKey and sent as a single "key" parameter. A
 * shared LoadingDialog is shown while a request runs and dismissed in every callback and in
 * onDestroy.
 */
package swin.com.iapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

import swin.com.iapp.callback.ResultCallback;
import swin.com.iapp.base.BaseActivity;
import swin.com.iapp.bean.BaseResultEntity;
import swin.com.iapp.bean.InviteBean;
import swin.com.iapp.bean.VipBean;
import swin.com.iapp.commonui.CommonDialog;
import swin.com.iapp.commonui.LoadingDialog;
import swin.com.iapp.util.CryptoUtils;
import swin.com.iapp.util.InviteCodeUtils;
import swin.com.iapp.util.JsonUtils;
import swin.com.iapp.util.PrefsUtils;
import swin.com.iapp.util.ToastUtils2;

public class InviteActivity extends BaseActivity implements View.OnClickListener {


    private Button copyLinkButton;
    private Button inviteCardButton, freeScreatButton;
    private Button withdrawButton;

    private TextView inviteCodeText;
    private TextView inviteNumText;
    private TextView inviteMoneyText;
    private LinearLayout withdrawLayout;
    private TextView withdrawMoneyText;
    private TextView inviteTipText;
    /**
     * Stays null until requestInviteInfo succeeds; requestOpenVip sends it as the inviteCode
     * value.
     */
    private String inviteCode;//邀请码
    /**
     * Stays null until requestInviteInfo succeeds; the copy and QR-card buttons read it.
     */
    private String shareUrl;//分享链接
    private int inviteCount;//邀请人数
    private int inviteMoney;//获得金额
    private int inviteLimit;
    private LoadingDialog loadingDialog;

    /**
     * Must run after setContentView, since every findViewById here looks up views in
     * activity_invite.
     */
    private void initViews() {
        copyLinkButton = findViewById(R.id.btn_copy_invite_link);
        inviteCardButton = findViewById(R.id.btn_invite_card);
        freeScreatButton = findViewById(R.id.btn_free_screat);
        withdrawButton = findViewById(R.id.btn_withdraw);

        inviteCodeText = findViewById(R.id.tv_invite_code);
        inviteNumText = findViewById(R.id.tv_invite_num);
        inviteMoneyText = findViewById(R.id.tv_invite_money);
        withdrawLayout = findViewById(R.id.ll_withdraw);
        withdrawMoneyText = findViewById(R.id.tv_withdraw_money);
        inviteTipText = findViewById(R.id.tv_invite_tip);


        // init ToolBar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The navigation arrow closes this screen instead of relying on the default up handling.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InviteActivity.this.finish();
            }
        });
    }

    /**
     * Convenience launcher, so callers need no knowledge of the intent this activity expects.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InviteActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        // Order matters: views must be bound before listeners attach and before the request
        // callbacks write to them.
        super.onCreate(bundle);
        setContentView(R.layout.activity_invite);
        initViews();
        bindListeners();
        requestInviteInfo();
    }

    /**
     * Builds the dialog once and reuses it, updating only its message; an exception thrown by show
     * is printed and swallowed, so the caller still goes on to send its request.
     */
    private void showLoading(String msg) {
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

    //监听
    private void bindListeners() {
        copyLinkButton.setOnClickListener(this);
        inviteCardButton.setOnClickListener(this);
        freeScreatButton.setOnClickListener(this);
        withdrawButton.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_withdraw://提现
                WithDrawActivity.start(this);
                break;
            case R.id.btn_invite_card://生成二维码邀请卡
                // Without a fetched share link the button does nothing.
                if (!TextUtils.isEmpty(shareUrl)) {
                    String[] tempArr = shareUrl.split("http");
                    String qrcodeUrl = "http" + tempArr[1];
                    QrcodeActivity.start(context, qrcodeUrl);
                }

                break;
            case R.id.btn_free_screat://免费领取激活码
                //调用开通会员接口
                requestOpenVip();
                break;
            case R.id.btn_copy_invite_link://复制链接
                // The link is put on the clipboard first and then offered through the system share
                // chooser; a failure to start the chooser is only printed.
                InviteCodeUtils.copyToClipboard(context, shareUrl);
                ToastUtils2.show("已复制到剪切板！");
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    startActivity(Intent.createChooser(shareIntent, "分享"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 获取邀请信息
     */
    private void requestInviteInfo() {
        // An empty message shows the spinner without text.
        showLoading("");

        // Identifiers not yet saved in preferences are sent as empty strings.
        String deviceId = PrefsUtils.get(context, "user_deviceid", "");
        String macId = PrefsUtils.get(context, "user_macid", "");
        Map<String, Object> map = new HashMap<>();
        map.put("deviceId", deviceId);
        map.put("macId", macId);
        map.put("versionCode", AppConfig.versionCode);
        map.put("timeStamp", System.currentTimeMillis());
        HttpParams params = new HttpParams();
        String json = JsonUtils.toJson(map);
        // The whole payload travels encrypted as one "key" parameter instead of separate form
        // fields.
        String key = CryptoUtils.encrypt(AppConfig.cryptoKey, json);
        params.put("key", key);
        // Tagging the request with this activity ties it to the screen that issued it.
        OkGo.<BaseResultEntity<InviteBean>>post("https://www.voiceapp.example/user/v2/getInviteInfo").tag(this).params(params).execute(new ResultCallback<BaseResultEntity<InviteBean>>(this) {
            @Override
            public void onError(Response<BaseResultEntity<InviteBean>> response) {
                dismissLoading();
                // On a network failure every action button is hidden, so none of them can run
                // against an unset invite code or share link.
                copyLinkButton.setVisibility(View.GONE);
                inviteCardButton.setVisibility(View.GONE);
                freeScreatButton.setVisibility(View.GONE);
                withdrawButton.setVisibility(View.GONE);
                ToastUtils2.show("网络请求失败！");
            }

            @Override
            public void onSuccess(Response<BaseResultEntity<InviteBean>> response) {
                dismissLoading();
                String code = response.body().getCode();
                String message = response.body().getMessage();
                // Only the "00000" code fills the views and reveals the buttons; "77777" and any
                // other code leave them hidden.
                if (TextUtils.equals("00000", code)) {//返回成功
                    InviteBean inviteBean = response.body().getData();
                    inviteCode = inviteBean.getInviteCode();
                    shareUrl = inviteBean.getShareUrl();
                    inviteCount = inviteBean.getInviteCount();
                    inviteMoney = inviteBean.getInviteMoney();
                    inviteLimit = inviteBean.getInviteLimit();
                    int withDraw = inviteBean.getWithDraw();
                    int inviteAward = inviteBean.getInviteAward();
                    inviteCodeText.setText("我的邀请码："+inviteCode);
                    // Counts above 99 are capped in the label, so 150 is shown as "99+人" and 42 as
                    // "42人".
                    inviteNumText.setText(inviteCount > 99 ? "99+人" : inviteCount + "人");
                    inviteMoneyText.setText(inviteMoney + "元");
                    // Zero or a negative amount hides the withdraw row; 5 shows it with "5元".
                    if (withDraw > 0) {//可提现
                        withdrawLayout.setVisibility(View.VISIBLE);
                        withdrawMoneyText.setText(withDraw + "元");
                    } else {//不可提现
                        withdrawLayout.setVisibility(View.GONE);
                    }

                    copyLinkButton.setVisibility(View.VISIBLE);
                    inviteCardButton.setVisibility(View.VISIBLE);
                    freeScreatButton.setVisibility(View.VISIBLE);
                    withdrawButton.setVisibility(View.VISIBLE);
                    inviteTipText.setVisibility(View.VISIBLE);

                    // The template receives three strings in order: the invite limit, the award,
                    // and the limit again.
                    String tip = String.format(getResources().getString(R.string.invite_introduce), inviteLimit + "", inviteAward + "", inviteLimit + "");
                    inviteTipText.setText(tip);
                } else if (TextUtils.equals("77777", code)) {//未开通会员，跳转至开通会员


                    copyLinkButton.setVisibility(View.GONE);
                    inviteCardButton.setVisibility(View.GONE);
                    freeScreatButton.setVisibility(View.GONE);
                    withdrawButton.setVisibility(View.GONE);
                    inviteTipText.setVisibility(View.GONE);
                    // Passing false is assumed to make the dialog non-cancelable, leaving the
                    // positive button as the way forward.
                    CommonDialog.getInstance().showDialog(context, "提示", message, false, "", "开通会员", new CommonDialog.DialogListener() {

                        @Override
                        public void onNegative(DialogInterface dialog) {

                        }

                        @Override
                        public void onPositive(DialogInterface dialog) {
                            OpenVipActivity.start(InviteActivity.this);
                            finish();

                        }
                    });
                } else {
                    // Any other code shows the server message, with the buttons still hidden.
                    copyLinkButton.setVisibility(View.GONE);
                    inviteCardButton.setVisibility(View.GONE);
                    freeScreatButton.setVisibility(View.GONE);
                    withdrawButton.setVisibility(View.GONE);
                    inviteTipText.setVisibility(View.GONE);
                    ToastUtils2.show(message);
                }
            }
        });
    }

    /**
     * Safe to call before showLoading has ever run, because the dialog is created lazily.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 开通VIP
     */
    private void requestOpenVip() {

        // Same payload as the info request plus inviteCode, which was filled in by a successful
        // info fetch.
        showLoading("开通VIP中...");
        String deviceId = PrefsUtils.get(context, "user_deviceid", "");
        String macId = PrefsUtils.get(context, "user_macid", "");
        Map<String, Object> map = new HashMap<>();
        map.put("deviceId", deviceId);
        map.put("macId", macId);
        map.put("versionCode", AppConfig.versionCode);
        map.put("inviteCode", inviteCode);
        map.put("timeStamp", System.currentTimeMillis());
        HttpParams params = new HttpParams();
        String json = JsonUtils.toJson(map);
        String key = CryptoUtils.encrypt(AppConfig.cryptoKey, json);
        params.put("key", key);
        OkGo.<BaseResultEntity<String>>post("https://www.voiceapp.example/user/v2/openActiveVip").tag(this).params(params).execute(new ResultCallback<BaseResultEntity<String>>(this) {
            @Override
            public void onError(Response<BaseResultEntity<String>> response) {
                ToastUtils2.show("网络请求失败！");
                dismissLoading();
            }

            @Override
            public void onSuccess(Response<BaseResultEntity<String>> response) {
                dismissLoading();
                String code = response.body().getCode();
                final String message = response.body().getMessage();
                // Once the activity is destroyed, the reply is dropped before any dialog or toast
                // can use a dead context.
                if (isDestroyed()) return;
                if (TextUtils.equals("00000", code)) {

                    // The data field is itself encrypted JSON and is decrypted with the same key
                    // used for the request.
                    String data = response.body().getData();
                    if (!TextUtils.isEmpty(data)) {
                        String vipJson = CryptoUtils.decrypt(AppConfig.cryptoKey, data);
                        VipBean vipBean = JsonUtils.fromJson(vipJson, VipBean.class);
                        // VIP is granted only when the reply parses, says vip, and names the same
                        // deviceId this request sent; any mismatch falls back to showing the
                        // message.
                        if (vipBean != null && vipBean.isVip() && TextUtils.equals(vipBean.getDeviceId(), deviceId)) {
                            // The flag is saved before the dialog appears, so it is kept even if
                            // the dialog is never confirmed.
                            PrefsUtils.put(context, "user_isvip", true);
                            CommonDialog.getInstance().showDialog(context, "提示", message, false, "", "我知道了", new CommonDialog.DialogListener() {

                                @Override
                                public void onNegative(DialogInterface dialog) {

                                }

                                @Override
                                public void onPositive(DialogInterface dialog) {
                                    // Confirming saves the flag again and closes the screen.
                                    PrefsUtils.put(context, "user_isvip", true);
                                    finish();

                                }
                            });
                        } else {
                            // Parse failure, a non-VIP reply or a different device all end up
                            // here.
                            ToastUtils2.show(message);
                        }
                    } else {
                        // A success code with empty data still only shows the message and grants
                        // nothing.
                        ToastUtils2.show(message);
                    }
                } else {
                    ToastUtils2.show(message);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the loading dialog from outliving the activity window when a
        // request is still running at close.
        dismissLoading();
    }
}
