/*
 * Lets the user bind a phone number to this device and restore membership through it. On opening,
 * checkMobileBound asks the server about the device's binding and may show a dialog. Text watchers
 * and countdown callbacks recompute three cached flags, and these flags enable the send-code
 * countdown and the bind button. Each of the four requests puts deviceId, macId, versionCode and a
 * timestamp, plus its own fields, into a map, encrypts its JSON, and posts it as one "key"
 * parameter. Each request treats reply code "00000" as success, and a successful bind is followed
 * by checkUser, which writes the returned user flags into preferences.
 */
package swin.com.iapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import swin.com.iapp.base.BaseActivity;
import swin.com.iapp.bean.BaseResultEntity;
import swin.com.iapp.bean.UserFlagBean;
import swin.com.iapp.callback.ResultCallback;
import swin.com.iapp.commonui.CommonDialog;
import swin.com.iapp.commonui.CountDownButton;
import swin.com.iapp.commonui.LoadingDialog;
import swin.com.iapp.commonui.QianbianEditText;
import swin.com.iapp.util.ChannelUtils;
import swin.com.iapp.util.CryptoUtils;
import swin.com.iapp.util.JsonUtils;
import swin.com.iapp.util.PrefsUtils;
import swin.com.iapp.util.ToastUtils2;

/**
 * Relies on a context field inherited from BaseActivity for dialogs, preferences and toasts.
 */
public class BindMobileActivity extends BaseActivity {

    /**
     * Custom inputs; codeInput also owns the countdown button, reached through getCountDown().
     */
    private QianbianEditText phoneInput, codeInput;
    /**
     * Enabled only while isPhone and isCode are both true; see updateBindButton.
     */
    private Button bindButton;
    /**
     * Created lazily by showLoading and reused by every later call, so at most one loading dialog
     * exists per screen.
     */
    private LoadingDialog loadingDialog;

    /**
     * Cached result of isValidPhone for the current phone text, refreshed only by
     * updateCountDownState.
     */
    private boolean isPhone = false;
    /**
     * True once the code field holds at least four characters; refreshed only by updateCodeValid.
     */
    private boolean isCode = false;
    /**
     * Set to true on countdown ticks and cleared when the countdown finishes; while true the
     * send-code button stays disabled even for a valid number.
     */
    private boolean isCounting = false;

    /**
     * Must run after setContentView, since every lookup reads the inflated layout; the toolbar's
     * back arrow simply finishes the screen.
     */
    private void initViews() {
        phoneInput = findViewById(R.id.register_input_phone);
        codeInput = findViewById(R.id.register_input_code);
        bindButton = findViewById(R.id.btn_bind);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Launches the screen with no extras; all state is rebuilt in onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BindMobileActivity.class);
        context.startActivity(intent);
    }

    /**
     * Accepts exactly 11 characters: a 1, a second digit from 3 to 9, then nine more digits. Null
     * or empty text is rejected before the regex runs. Example: "13812345678" passes,
     * "12812345678" fails on its second digit, and "1381234567" fails the length check.
     */
    private boolean isValidPhone(String phoneStr) {
        if (TextUtils.isEmpty(phoneStr) || phoneStr.length() != 11) return false;
        Pattern p = Pattern.compile("[1][3-9]\\d{9}");
        Matcher m = p.matcher(phoneStr);
        return m.matches();
    }

    /**
     * Reuses one dialog and only swaps its message, so repeated calls don't stack dialogs. The
     * user can cancel it, and any exception from show() is printed instead of crashing the screen.
     */
    private void showLoading(String tipText) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(true);
        }
        loadingDialog.setMessage(tipText);
        if (loadingDialog != null) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects the inputs to the enable logic; the views must already have been found by
     * initViews.
     */
    private void initListeners() {
        // Runs once up front, so with an empty phone field isValidPhone returns false and the
        // send-code button starts disabled.
        updateCountDownState();
        // When the countdown ends, isCounting is cleared and both buttons are recomputed, so
        // sending is allowed again if the number is still valid.
        codeInput.getCountDown().setCountDownFinishListener(new CountDownButton.CountDownFinishListener() {
            @Override
            public void onFinish() {
                isCounting = false;
                updateCountDownState();
                updateBindButton();
            }
        });

        // Ticks are the only place isCounting is set to true.
        codeInput.getCountDown().setOnCountDownListener(new CountDownButton.CountDownTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                isCounting = true;
            }
        });

        // Starting the countdown only sends the request; sendCaptcha itself calls startCountDown,
        // and only after the server answers "00000".
        codeInput.getCountDown().setOnStartCountDownListener(new CountDownButton.CountDownStartListener() {
            @Override
            public void onStart() {
                sendCaptcha();
            }
        });

        phoneInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // updateCountDownState must run first, because it refreshes isPhone, which
                // updateBindButton then reads.
                updateCountDownState();
                updateBindButton();
            }
        });

        codeInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same order here: isCode is refreshed before the bind button state is recomputed.
                updateCodeValid();
                updateBindButton();
            }
        });

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindMobile();
            }
        });
    }

    /**
     * Re-validates the phone text on each call. Example: a valid number typed during a countdown
     * sets isPhone true but still leaves the button disabled until onFinish.
     */
    private void updateCountDownState() {
        String phoneStr = phoneInput.getText().toString();
        isPhone = isValidPhone(phoneStr);
        codeInput.getCountDown().setEnabled(!isCounting && isPhone);
    }

    /**
     * Checks length only, not content: "123" gives false, while "1234" or "abcd" gives true.
     */
    private void updateCodeValid() {
        String codeStr = codeInput.getText().toString();
        if (codeStr.length() >= 4) {
            isCode = true;
        } else {
            isCode = false;
        }
    }

    /**
     * Reads only the cached flags, so callers must refresh isPhone or isCode before calling it.
     */
    private void updateBindButton() {
        bindButton.setEnabled(isPhone && isCode);
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Requests a verification code for the number in the phone field. Stored device ids default to
     * empty strings when nothing has been saved yet.
     */
    private void sendCaptcha() {
        String phone = phoneInput.getText().toString();
        String deviceId = PrefsUtils.get(context, "user_deviceid", "");
        String macId = PrefsUtils.get(context, "user_macid", "");

        Map<String, Object> mapStr = new HashMap<>();
        mapStr.put("deviceId", deviceId);
        mapStr.put("macId", macId);
        mapStr.put("versionCode", AppConfig.versionCode);
        mapStr.put("mobile", phone);
        mapStr.put("timeStamp", System.currentTimeMillis());

        // The map is turned into JSON, encrypted with the app key, and sent as the single form
        // field "key"; checkMobileBound, bindMobile and checkUser use the same scheme.
        String cryptoJsonData = CryptoUtils.encrypt(AppConfig.cryptoKey, JsonUtils.toJson(mapStr));

        HttpParams params = new HttpParams();
        params.put("key", cryptoJsonData);

        OkGo.<BaseResultEntity>post("https://api.voice-changer.example/bind/v2/sendCaptcha")
                .tag(this)
                .params(params)
                .execute(new ResultCallback<BaseResultEntity>(this)
                {
                    @Override
                    public void onError(Response<BaseResultEntity> response) {
                        ToastUtils2.show("验证码发送失败！");
                    }

                    @Override
                    public void onSuccess(Response<BaseResultEntity> response) {
                        String code = response.body().getCode();
                        String msg = response.body().getMessage();
                        // On any other code the server's message is toasted and startCountDown is
                        // not called.
                        if (TextUtils.equals("00000", code)) {
                            if (codeInput != null) codeInput.getCountDown().startCountDown();
                            ToastUtils2.show("验证码已发送！");
                        } else {
                            ToastUtils2.show(msg);
                        }
                    }
                });
    }

    /**
     * Runs when the screen opens, to tell the user whether this device already has a bound number.
     * The onError override is empty, so a failure here shows nothing.
     */
    private void checkMobileBound() {
        String deviceId = PrefsUtils.get(context, "user_deviceid", "");
        String macId = PrefsUtils.get(context, "user_macid", "");

        Map<String, Object> mapStr = new HashMap<>();
        mapStr.put("deviceId", deviceId);
        mapStr.put("macId", macId);
        mapStr.put("versionCode", AppConfig.versionCode);
        mapStr.put("timeStamp", System.currentTimeMillis());

        String cryptoJsonData = CryptoUtils.encrypt(AppConfig.cryptoKey, JsonUtils.toJson(mapStr));

        HttpParams params = new HttpParams();
        params.put("key", cryptoJsonData);

        OkGo.<BaseResultEntity>post("https://api.voice-changer.example/bind/v2/checkMobile")
                .tag(this)
                .params(params)
                .execute(new ResultCallback<BaseResultEntity>(this)
                {
                    @Override
                    public void onError(Response<BaseResultEntity> response) {
                    }

                    @Override
                    public void onSuccess(Response<BaseResultEntity> response) {
                        String code = response.body().getCode();
                        String msg = response.body().getMessage();
                        // The reply can arrive after the screen is gone; showing a dialog on a
                        // destroyed activity would fail, so the callback stops here.
                        if (isDestroyed()) {
                            return;
                        }
                        // Code "00000" shows the server's message with two buttons: onPositive
                        // closes the screen, onNegative leaves it open.
                        if (TextUtils.equals("00000", code)) {
                            CommonDialog.getInstance().showDialog(context, "提示", msg, false, "更换号码", "我知道了", new CommonDialog.DialogListener() {
                                @Override
                                public void onPositive(DialogInterface dialogInterface) {
                                    finish();
                                }

                                @Override
                                public void onNegative(DialogInterface dialogInterface) {
                                }
                            });
                        } else if (TextUtils.equals("00001", code)) {
                            CommonDialog.getInstance().showDialog(context, "提示", msg, false, "", "我知道了", new CommonDialog.DialogListener() {
                                @Override
                                public void onPositive(DialogInterface dialogInterface) {
                                }

                                @Override
                                public void onNegative(DialogInterface dialogInterface) {
                                }
                            });
                        } else {
                            // Any other code is reported only as a toast.
                            ToastUtils2.show(msg);
                        }
                    }
                });
    }

    /**
     * Sends the phone, the entered code and the device ids to bind the number. The loading dialog
     * is shown first and is dismissed on error and after either success branch.
     */
    private void bindMobile() {
        showLoading("绑定/会员恢复中...");
        String phone = phoneInput.getText().toString();
        String captchaCode = codeInput.getText().toString();
        String deviceId = PrefsUtils.get(context, "user_deviceid", "");
        String macId = PrefsUtils.get(context, "user_macid", "");

        Map<String, Object> mapStr = new HashMap<>();
        mapStr.put("deviceId", deviceId);
        mapStr.put("macId", macId);
        mapStr.put("versionCode", AppConfig.versionCode);
        mapStr.put("mobile", phone);
        // Sent as typed; the bind button that triggers this call is enabled only when it holds at
        // least four characters.
        mapStr.put("captchaCode", captchaCode);
        mapStr.put("timeStamp", System.currentTimeMillis());

        String cryptoJsonData = CryptoUtils.encrypt(AppConfig.cryptoKey, JsonUtils.toJson(mapStr));

        HttpParams params = new HttpParams();
        params.put("key", cryptoJsonData);

        OkGo.<BaseResultEntity>post("https://api.voice-changer.example/bind/v2/bindMobile")
                .tag(this)
                .params(params)
                .execute(new ResultCallback<BaseResultEntity>(this)
                {
                    @Override
                    public void onError(Response<BaseResultEntity> response) {
                        ToastUtils2.show("绑定/恢复失败！");
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess(Response<BaseResultEntity> response) {
                        String code = response.body().getCode();
                        String message = response.body().getMessage();
                        // On success the dialog's onPositive closes the screen, and checkUser is
                        // started right away, without waiting for the dialog.
                        if (TextUtils.equals("00000", code)) {
                            CommonDialog.getInstance().showDialog(context, "提示", message, false, "", "我知道了", new CommonDialog.DialogListener() {
                                @Override
                                public void onPositive(DialogInterface dialogInterface) {
                                    finish();
                                }

                                @Override
                                public void onNegative(DialogInterface dialogInterface) {
                                }
                            });
                            checkUser();
                        } else {
                            ToastUtils2.show(message);
                        }
                        // Runs after both branches, once the dialog or toast is already shown.
                        dismissLoading();
                    }
                });
    }

    /**
     * Fetches the user's flags after a successful bind and stores them in preferences. The onError
     * override is empty, so on failure the stored values stay as they were.
     */
    private void checkUser() {
        String deviceId = PrefsUtils.get(context, "user_deviceid", "");
        String macId = PrefsUtils.get(context, "user_macid", "");
        String channelName = ChannelUtils.getChannel(context, ChannelUtils.CHANNEL_KEY);
        // A readable device summary that joins model, manufacturer and OS version with labels.
        String deviceInfo = "手机型号：" + ChannelUtils.getModel() + "--手机厂商:" + ChannelUtils.getManufacturer() + "--系统版本:" + ChannelUtils.getOsVersion();

        Map<String, Object> mapStr = new HashMap<>();
        mapStr.put("deviceId", deviceId);
        mapStr.put("macId", macId);
        mapStr.put("deviceInfo", deviceInfo);
        mapStr.put("versionCode", AppConfig.versionCode);
        // Always sent as an empty invite code from this screen.
        mapStr.put("parentInviteCode", "");
        mapStr.put("channelName", channelName);
        mapStr.put("timeStamp", System.currentTimeMillis());

        String cryptoJsonData = CryptoUtils.encrypt(AppConfig.cryptoKey, JsonUtils.toJson(mapStr));

        HttpParams params = new HttpParams();
        params.put("key", cryptoJsonData);

        // Unlike the other three calls, the reply's data field holds a string that is itself
        // encrypted JSON.
        OkGo.<BaseResultEntity<String>>post("https://api.voice-changer.example/user/v2/checkUser")
                .tag(this)
                .params(params)
                .execute(new ResultCallback<BaseResultEntity<String>>(this)
                {
                    @Override
                    public void onError(Response<BaseResultEntity<String>> response) {
                    }

                    @Override
                    public void onSuccess(Response<BaseResultEntity<String>> response) {
                        String encryptData = response.body().getData();
                        // No data means nothing to decrypt, and preferences are left untouched.
                        if (TextUtils.isEmpty(encryptData)) {
                            return;
                        }
                        String decodeData = CryptoUtils.decrypt(AppConfig.cryptoKey, encryptData);
                        UserFlagBean userFlagBean = JsonUtils.fromJson(decodeData, UserFlagBean.class);
                        // If parsing gives null, nothing is written. Otherwise user_isvip is
                        // forced to true and eleven returned fields overwrite their stored keys.
                        if (userFlagBean != null) {
                            PrefsUtils.put(context, "user_isvip", true);
                            PrefsUtils.put(context, "user_flag", userFlagBean.getUserFlag());
                            PrefsUtils.put(context, "invite_flag", userFlagBean.getInviteFlag());
                            PrefsUtils.put(context, "taobao_flag", userFlagBean.getTaobaoFlag());
                            PrefsUtils.put(context, "yingshi_flag", userFlagBean.getYingshiFlag());
                            PrefsUtils.put(context, "kefu_qq", userFlagBean.getKefuQQ());
                            PrefsUtils.put(context, "group_qq", userFlagBean.getQqGroup());
                            PrefsUtils.put(context, "main_share_url", userFlagBean.getMainShareUrl());
                            PrefsUtils.put(context, "qb_fromart_url", userFlagBean.getQbFromartUrl());
                            PrefsUtils.put(context, "limit_times", userFlagBean.getFreeTimes());
                            PrefsUtils.put(context, "floating_toast", userFlagBean.getFloatingToast());
                            PrefsUtils.put(context, "wechat_old", userFlagBean.getWechatOld());
                        }
                    }
                });
    }

    /**
     * Order matters: the layout is inflated, then views are found, then listeners use them, and
     * the bound-number check starts last.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindmobile);
        initViews();
        initListeners();
        checkMobileBound();
    }

    /**
     * Dismisses the loading dialog so that it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
    }
}
