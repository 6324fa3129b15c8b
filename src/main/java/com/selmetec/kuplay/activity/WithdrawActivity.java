/*
 * Lets the user cash out part of the balance saved under BONUS. The user picks an amount tier and
 * a payout channel, enters an account, and one GET request is sent. takeMoney checks for a pending
 * request, an empty account and enough balance before queryUrl builds the request. The ordering
 * flag is set before sending and cleared by both callbacks, so only one order is in flight at a
 * time. When the response code is success, the amount is subtracted and the new balance is written
 * back to preferences.
 */
package com.selmetec.kuplay.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmetec.kuplay.R;
import com.selmetec.kuplay.bean.TakeMoneyResultBean;
import com.selmetec.kuplay.fragment.DialogFragmentExplain;
import com.selmetec.kuplay.utils.GetDateTime;
import com.selmetec.kuplay.utils.SPUtils;
import com.selmetec.kuplay.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class WithdrawActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout rl_back;
    private RelativeLayout rl_history;
    private TextView tv_top_title;
    private TextView tv_history;
    private TextView tv_money;
    private TextView tv_num1;
    private TextView tv_num2;
    private TextView tv_num3;
    private TextView tv_num4;
    private TextView tv_withdraw;
    /**
     * Selected amount; the initial 20 matches tv_num1, which initData highlights.
     */
    private int num = 20;
    private float bonus;
    private LinearLayout ll_ali;
    private LinearLayout ll_wx;
    /**
     * Channel name sent as the type parameter; the initial alipay matches the default highlight on
     * ll_ali.
     */
    private String payType = "alipay";
    private EditText et_num;
    // 提现请求发出后、回复到来前为 true，期间再点提现不会重复下单
    private boolean ordering;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kuplay_withdraw);
        // The balance is read once here, so a change made elsewhere shows only after this activity
        // is recreated.
        bonus = (float) SPUtils.get(this, "BONUS", 0f);
        initView();
        initData();
    }

    private void initData() {
        tv_top_title.setText("我要提现");
        tv_history.setText("提现说明");
        tv_money.setText(bonus + "");
        selectPayType(ll_ali);
        selectNum(tv_num1);
        // The button only looks active when the balance is above 20; takeMoney still checks the
        // balance on every tap.
        if (bonus>20){
            tv_withdraw.setSelected(true);
            tv_withdraw.setText("提现");
        }
    }

    private void initView() {
        rl_back = findViewById(R.id.rl_back);
        rl_history = findViewById(R.id.rl_history);
        tv_top_title = findViewById(R.id.tv_top_title);
        tv_history = findViewById(R.id.tv_history);

        tv_money = findViewById(R.id.tv_money);
        tv_num1 = findViewById(R.id.tv_num1);
        tv_num2 = findViewById(R.id.tv_num2);
        tv_num3 = findViewById(R.id.tv_num3);
        tv_num4 = findViewById(R.id.tv_num4);
        tv_withdraw = findViewById(R.id.tv_withdraw);
        ll_ali = findViewById(R.id.ll_ali);
        ll_wx = findViewById(R.id.ll_wx);
        et_num = findViewById(R.id.et_num);

        rl_back.setVisibility(View.VISIBLE);
        rl_history.setVisibility(View.VISIBLE);

        rl_back.setOnClickListener(this);
        rl_history.setOnClickListener(this);
        tv_num1.setOnClickListener(this);
        tv_num2.setOnClickListener(this);
        tv_num3.setOnClickListener(this);
        tv_num4.setOnClickListener(this);
        tv_withdraw.setOnClickListener(this);
        ll_ali.setOnClickListener(this);
        ll_wx.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_ali:
                payType = "alipay";
                selectPayType(ll_ali);
                break;
            case R.id.ll_wx:
                payType = "weixin";
                selectPayType(ll_wx);
                break;
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_history:
                DialogFragmentExplain explain = DialogFragmentExplain.newInstance();
                explain.show(getSupportFragmentManager(), "explain");
                break;
            case R.id.tv_num1:
                // Each tier sets num and moves the highlight together, keeping the two in step.
                num = 20;
                selectNum(tv_num1);
                break;
            case R.id.tv_num2:
                num = 60;
                selectNum(tv_num2);
                break;
            case R.id.tv_num3:
                num = 100;
                selectNum(tv_num3);
                break;
            case R.id.tv_num4:
                num = 200;
                selectNum(tv_num4);
                break;
            case R.id.tv_withdraw:
                takeMoney();
                break;

        }
    }

    private void takeMoney() {
        // A tap while a request is pending is ignored.
        if (ordering) {
            return;
        }
        String number = et_num.getText().toString();
        // An empty account field shows a prompt. A balance below num, e.g. 35 against the 60 tier,
        // shows the insufficient-balance toast instead.
        if (!"".equals(number)) {
            if (bonus >= num) {
                queryUrl(number);
            } else {
                ToastUtil.showToast(WithdrawActivity.this, "余额不足无法提现");
            }
        } else {
            ToastUtil.showToast(WithdrawActivity.this, "请输入支付宝或微信账号");
        }
    }

    private void queryUrl(String number) {
        // The account goes through Uri.encode so characters such as & or = cannot break the query;
        // type, date and amount are appended as they are.
        String url = "https://api.example/cgi/api.ashx/order/info.do?orderno=" + Uri.encode(number) + "&type=" + payType + "&orderdate=" + GetDateTime.getDate() + "&amount=" + num;
        // Only the part before '?' is logged, so the account number never reaches the log.
        Log.e("love","url: "+url.substring(0, url.indexOf('?')));
        // Set before the call so takeMoney rejects a second tap while the request is running.
        ordering = true;
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A network failure clears the flag so the user can try again.
                ordering = false;
                ToastUtil.showToast(WithdrawActivity.this, "提现失败，请稍后再试");
            }

            @Override
            public void onResponse(String response, int id) {
                ordering = false;
                Gson gson = new Gson();
                // fromJson returns null for an empty body, which the null check covers; only a
                // responseCode of exactly success deducts the amount.
                TakeMoneyResultBean takeMoneyResultBean = gson.fromJson(response, TakeMoneyResultBean.class);
                if (takeMoneyResultBean != null && "success".equals(takeMoneyResultBean.getResponseCode())) {
                    MobclickAgent.onEvent(WithdrawActivity.this, "take_money");
                    ToastUtil.showToast(WithdrawActivity.this, "提现成功，审核成功后7个工作日内发送到您的账号");
                    // E.g. a balance of 25.5 with the 20 tier leaves 5.5, saved so other screens
                    // read the new value.
                    bonus = bonus - num;
                    SPUtils.put(WithdrawActivity.this, "BONUS", bonus);

                }
            }
        });

    }

    //默认选中的勾
    private void selectPayType(LinearLayout linearLayout) {
        // Both are cleared first so exactly one channel stays highlighted.
        ll_ali.setSelected(false);
        ll_wx.setSelected(false);
        linearLayout.setSelected(true);
    }

    //选择提现金额数量
    private void selectNum(TextView textView) {
        // All four are cleared first so exactly one amount stays highlighted.
        tv_num1.setSelected(false);
        tv_num2.setSelected(false);
        tv_num3.setSelected(false);
        tv_num4.setSelected(false);
        textView.setSelected(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause so the analytics agent records each foreground session of this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
