/*
 * Shows the balance fetched on start, lets the user pick a fixed amount of 10, 20 or 50, and
 * submits that amount with an account name typed by the user. Both requests build the same map of
 * stored device identifiers, app version and timestamp. That map is turned into JSON, encrypted
 * with AppConfig.cryptoKey and posted through OkGo as one "key" field tagged with the activity.
 * loadWithdrawInfo fills balance and decides which amounts are offered, onClick records the choice
 * in selectedMoney, and submitWithdraw checks the state before posting and reloads the info on
 * success. One shared LoadingDialog is shown before each request and hidden in both callbacks.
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
import android.widget.EditText;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

import swin.com.iapp.base.BaseActivity;
import swin.com.iapp.bean.BaseResultEntity;
import swin.com.iapp.bean.InviteBean;
import swin.com.iapp.bean.WithDrawInfoBean;
import swin.com.iapp.commonui.CommonDialog;
import swin.com.iapp.commonui.LoadingDialog;
import swin.com.iapp.callback.ResultCallback;
import swin.com.iapp.util.CryptoUtils;
import swin.com.iapp.util.JsonUtils;
import swin.com.iapp.util.PrefsUtils;
import swin.com.iapp.util.ToastUtils2;

public class WithDrawActivity extends BaseActivity implements View.OnClickListener{

    private TextView totalView;

    private TextView tenMoneyView;

    private TextView twentyMoneyView;

    private TextView fiftyMoneyView;

    private EditText wechatInput;

    private Button withdrawButton;

    /**
     * Balance as last reported by the server and shown in totalView; a non-success info response
     * resets it to 0.
     */
    private int balance=0;

    /**
     * Created lazily on first use and then reused by both requests.
     */
    private LoadingDialog progressDialog;

    // 0 means no amount selected
    private int selectedMoney=0;

    private void initViews(){
        totalView=findViewById(R.id.tv_total);
        tenMoneyView=findViewById(R.id.tv_money_ten);
        twentyMoneyView=findViewById(R.id.tv_money_twenty);
        fiftyMoneyView=findViewById(R.id.tv_money_fifty);
        wechatInput=findViewById(R.id.et_wechat);
        withdrawButton=findViewById(R.id.btn_withdraw);

        Toolbar toolbar= findViewById(R.id.toolbar);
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

        tenMoneyView.setOnClickListener(this);
        twentyMoneyView.setOnClickListener(this);
        fiftyMoneyView.setOnClickListener(this);
        withdrawButton.setOnClickListener(this);

    }

    public static void start(Context context){
        Intent intent=new Intent(context,WithDrawActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only the message changes between uses; the show call sits in a try so that an exception, for
     * example when the window is gone, is logged rather than thrown.
     */
    private void showProgress(String message){
        if(progressDialog==null){
            progressDialog=new LoadingDialog(context);
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage(message);
        if(progressDialog!=null){
            try{
                progressDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the balance, saved account name, an optional notice and a previous-withdrawal count,
     * then updates the screen from them.
     */
    private void loadWithdrawInfo(){

        showProgress("加载中...");

        // Values saved earlier under these preference keys; an empty string is sent when nothing
        // was saved.
        String deviceId= PrefsUtils.get(context,"user_deviceid","");
        String macId=PrefsUtils.get(context,"user_macid","");

        Map<String,Object> params=new HashMap<>();
        params.put("deviceId",deviceId);
        params.put("macId",macId);
        params.put("versionCode", AppConfig.versionCode);
        // Epoch milliseconds; the map is serialised to JSON, encrypted with AppConfig.cryptoKey
        // and sent as the single "key" form field.
        params.put("timeStamp", System.currentTimeMillis());

        HttpParams postParams=new HttpParams();
        postParams.put("key", CryptoUtils.encrypt(AppConfig.cryptoKey,JsonUtils.toJson(params)));

        // Tagging the request with the activity groups it under this screen, which lets OkGo
        // cancel it by tag.
        OkGo.<BaseResultEntity<WithDrawInfoBean>>post("https://www.app-server.example/user/v2/getWithDrawInfo")
                .tag(this)
                .params(postParams)
                .execute(new ResultCallback< BaseResultEntity<WithDrawInfoBean> >(this){
                    @Override
                    public void onError(Response<BaseResultEntity<WithDrawInfoBean>> response) {
                        ToastUtils2.show("网络请求失败！");
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(Response<BaseResultEntity<WithDrawInfoBean>> response) {
                        // The dialog is dismissed before the destroyed check so it is closed even
                        // while the screen goes away; the view updates are then skipped for a
                        // destroyed activity.
                        hideProgress();
                        if(isDestroyed()){
                            return;
                        }
                        String code=response.body().getCode();
                        String message=response.body().getMessage();
                        // Only code 00000 counts as success; any other code zeroes the balance and
                        // shows the server's message as a toast.
                        if(TextUtils.equals("00000",code)){
                           WithDrawInfoBean infoBean=response.body().getData();
                           String wechatNumber=infoBean.getWechatNumber();
                           String reason=infoBean.getReason();
                           balance=infoBean.getCurrentMoney();
                           int withDraw=infoBean.getWithDraw();
                           wechatInput.setText(wechatNumber);
                           if(!TextUtils.isEmpty(wechatNumber)){
                               // Puts the cursor after the prefilled text; for example, a
                               // 6-character name gets selection 6.
                               wechatInput.setSelection(wechatNumber.length());
                           }

                           totalView.setText(""+balance);

                           // A non-empty reason opens a dialog with one button whose callbacks do
                           // nothing.
                           if(!TextUtils.isEmpty(reason)){
                               CommonDialog.getInstance().showDialog(context, "提示", reason, false, "", "我知道了", new CommonDialog.DialogListener() {
                                   @Override
                                   public void onPositive(DialogInterface dialogInterface) {

                                   }

                                   @Override
                                   public void onNegative(DialogInterface dialogInterface) {

                                   }
                               });
                           }

                            // after a previous withdrawal the smallest amount is no longer offered
                            if(withDraw>0){
                                // If 10 was chosen before this reload, the choice is cleared, so
                                // the hidden amount fails the selection check in submitWithdraw; a
                                // choice of 20 or 50 is kept.
                                if(selectedMoney==10){
                                    selectedMoney=0;
                                }
                                tenMoneyView.setVisibility(View.GONE);
                                twentyMoneyView.setVisibility(View.VISIBLE);
                                fiftyMoneyView.setVisibility(View.VISIBLE);
                            }else{
                                // With no previous withdrawal all three amounts are shown, which
                                // also brings back the 10 option if an earlier response had hidden
                                // it.
                                tenMoneyView.setVisibility(View.VISIBLE);
                                twentyMoneyView.setVisibility(View.VISIBLE);
                                fiftyMoneyView.setVisibility(View.VISIBLE);
                            }



                        }else{
                            balance=0;
                            totalView.setText("0");
                            ToastUtils2.show(message);
                        }
                    }
                });

    }

    private void hideProgress(){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    /**
     * Checks run in a fixed order (amount chosen, name filled, non-zero balance), and only the
     * first failure shows a toast; with no amount and an empty name, only the amount message
     * appears.
     */
    private void submitWithdraw(){

        // The text is sent exactly as typed; TextUtils.isEmpty rejects only a field with no
        // characters.
        String wechatNumber=wechatInput.getText().toString();

        if(selectedMoney==0){
            ToastUtils2.show("请选择提现金额！");
            return;
        }

        if(TextUtils.isEmpty(wechatNumber)){
            ToastUtils2.show("请填写微信号！");
            return;
        }

        if(balance==0){
            ToastUtils2.show("余额不足！");
            return;
        }

        showProgress("请稍后...");

        String deviceId= PrefsUtils.get(context,"user_deviceid","");
        String macId=PrefsUtils.get(context,"user_macid","");

        Map<String,Object> params=new HashMap<>();
        params.put("deviceId",deviceId);
        params.put("macId",macId);
        params.put("versionCode", AppConfig.versionCode);
        // Apart from these two entries, the map matches the one built by loadWithdrawInfo.
        params.put("money",selectedMoney);
        params.put("wechatNumber",wechatNumber);
        params.put("timeStamp", System.currentTimeMillis());

        HttpParams postParams=new HttpParams();
        postParams.put("key", CryptoUtils.encrypt(AppConfig.cryptoKey,JsonUtils.toJson(params)));

        // The body is parsed as InviteBean, but only its code and message are read.
        OkGo.<BaseResultEntity<InviteBean>> post("https://www.app-server.example/user/v2/withDraw")
                .tag(this)
                .params(postParams)
                .execute(new ResultCallback<BaseResultEntity<InviteBean>>(this){
                    @Override
                    public void onError(Response<BaseResultEntity<InviteBean>> response) {
                        ToastUtils2.show("网络请求失败！");
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(Response<BaseResultEntity<InviteBean>> response) {
                        hideProgress();
                        if(isDestroyed()){
                            return;
                        }
                        String code=response.body().getCode();
                        final String message=response.body().getMessage();
                        // On success the server message appears in a dialog, and the info is
                        // fetched again so the balance and offered amounts refresh.
                        if(TextUtils.equals("00000",code)){

                            CommonDialog.getInstance().showDialog(context, "提示", message, false, "", "我知道了", new CommonDialog.DialogListener() {
                                @Override
                                public void onPositive(DialogInterface dialogInterface) {

                                }

                                @Override
                                public void onNegative(DialogInterface dialogInterface) {

                                }
                            });

                            loadWithdrawInfo();

                        }else{
                            // On failure the balance and selection stay as they were, so the user
                            // can retry at once.
                            ToastUtils2.show(message);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Each amount view sets selectedMoney and styles itself as selected with white text, while
        // the other two return to the normal style, so at most one looks selected.
        switch (v.getId()){
            case R.id.tv_money_ten:
                selectedMoney=10;
                tenMoneyView.setTextColor(getResources().getColor(R.color.white));
                tenMoneyView.setBackgroundResource(R.drawable.shape_btn_money_select);
                twentyMoneyView.setTextColor(getResources().getColor(R.color.colorPrimary));
                twentyMoneyView.setBackgroundResource(R.drawable.shape_btn_money_normal);
                fiftyMoneyView.setTextColor(getResources().getColor(R.color.colorPrimary));
                fiftyMoneyView.setBackgroundResource(R.drawable.shape_btn_money_normal);
                break;
            case R.id.tv_money_twenty:
                selectedMoney=20;
                tenMoneyView.setTextColor(getResources().getColor(R.color.colorPrimary));
                tenMoneyView.setBackgroundResource(R.drawable.shape_btn_money_normal);
                twentyMoneyView.setTextColor(getResources().getColor(R.color.white));
                twentyMoneyView.setBackgroundResource(R.drawable.shape_btn_money_select);
                fiftyMoneyView.setTextColor(getResources().getColor(R.color.colorPrimary));
                fiftyMoneyView.setBackgroundResource(R.drawable.shape_btn_money_normal);
                break;
            case R.id.tv_money_fifty:
                selectedMoney=50;
                tenMoneyView.setTextColor(getResources().getColor(R.color.colorPrimary));
                tenMoneyView.setBackgroundResource(R.drawable.shape_btn_money_normal);
                twentyMoneyView.setTextColor(getResources().getColor(R.color.colorPrimary));
                twentyMoneyView.setBackgroundResource(R.drawable.shape_btn_money_normal);
                fiftyMoneyView.setBackgroundResource(R.drawable.shape_btn_money_select);
                fiftyMoneyView.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.btn_withdraw:
                submitWithdraw();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        initViews();
        // The info is loaded only after initViews, because its callback writes into the bound
        // views.
        loadWithdrawInfo();
    }
}
