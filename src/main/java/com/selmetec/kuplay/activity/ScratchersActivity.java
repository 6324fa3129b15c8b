/*
 * Runs one scratch card. It shows a grid of nine images, and once the card is fully scratched it
 * adds a cash increment to a persisted balance and opens a bonus dialog. The balance, a
 * first-visit flag and a close counter live in shared preferences under BONUS, ISONE and TYPEPOS;
 * onCreate reads them and the code writes each one back as it changes. Closing the dialog finishes
 * with a result that carries the card position. From the third close on, it first plays a rewarded
 * video that initAd preloads, and closing that video finishes the activity. The back controls only
 * warn until then.
 */
package com.selmetec.kuplay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.selmetec.kuplay.R;
import com.selmetec.kuplay.adapter.ScratchGridviewAdapter;
import com.selmetec.kuplay.fragment.DialogFragmentBonus;
import com.selmetec.kuplay.fragment.DialogFragmentHelp;
import com.selmetec.kuplay.utils.SPUtils;
import com.selmetec.kuplay.utils.ScratchersView;
import com.selmetec.kuplay.utils.TTAdManagerHolder;
import com.selmetec.kuplay.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ScratchersActivity extends AppCompatActivity implements View.OnClickListener {

    private GridView gridView;
    private ScratchersView scratch_view;
    /**
     * Card slot index from the caller's POSITION extra (default 1), returned unchanged in the
     * result built by closeActivity.
     */
    private int position;
    /**
     * Running balance, loaded from BONUS and saved again after each payout.
     */
    private float bonus; //奖金
    /**
     * MONEY extra as text (default 20), shown in the prize label after the first visit and passed
     * to the help dialog.
     */
    private String money; //现金
    /**
     * Number of bonus dialogs closed so far, persisted as TYPEPOS; from 2 on, a close plays a
     * rewarded video before finishing.
     */
    private int typePos;
    private RelativeLayout rl_back;
    private RelativeLayout rl_help;
    /**
     * Increments used while the balance is at most 10.
     */
    private float[] fbonus1={1,0.8f,0.5f};
    /**
     * Smaller increments used once the balance is above 10.
     */
    private float[] fbonus = {0.02f, 0.08f, 0.05f};
    private TextView tv_money;
    private TextView tv_bonus;
    /**
     * Image indexes for the grid, filled once in initData.
     */
    private List<Integer> urlpos = new ArrayList<>();
    /** 是否已处于下载状态 */
    private boolean mHasShowDownloadActive = false;
    /**穿山甲聚合视频及回调*/
    private TTAdNative mTTAdNative;
    /**
     * True only on the first visit ever. It stays true for this whole session even after initData
     * saves false, so the first scratch here still pays 2.
     */
    private boolean isOne=true;
    private TTRewardVideoAd mttRewardVideoAd;
    /** 关闭奖金弹窗时广告还没加载好，正在等它 */
    private boolean waitingAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratchers);
        isOne = (boolean) SPUtils.get(this, "ISONE", true);
        bonus = (float) SPUtils.get(this, "BONUS", 0f);
        typePos = (int) SPUtils.get(this, "TYPEPOS", 0);
        // getData must run before initData, which puts money into the prize label.
        getData();
        initView();
        initData();
        initAd();
    }

    private void initData() {
        if (isOne){
            //首次进入的张数
            tv_bonus.setText("奖¥2元");
            // Saving false now means the next visit shows the normal prize, while the field keeps
            // true for this card.
            SPUtils.put(this, "ISONE", false);

        }else {
            tv_bonus.setText("奖¥"+money+"元");
        }

        tv_money.setText(bonus+ "元");
        // The start lies in 0..80. Each of the nine steps adds 5 and wraps anything above 81 by
        // subtracting 81, so indexes stay in 1..81: a start of 78 gives 83, which wraps to 2, then
        // 7, 12 and so on.
        int imagePos=new Random().nextInt(81);
        for (int i = 0; i < 9; i++) {
            imagePos=imagePos+5;
            if (imagePos>81){
                imagePos=imagePos-81;
            }
            urlpos.add(imagePos);

        }
        ScratchGridviewAdapter adapter = new ScratchGridviewAdapter(this,urlpos);
        gridView.setAdapter(adapter);
    }

    private void getData() {
        position = getIntent().getIntExtra("POSITION", 1);
        int money1 = getIntent().getIntExtra("MONEY", 20);
        money = money1+"";

    }

    private void initView() {
        scratch_view = findViewById(R.id.scratch_view);
        gridView = findViewById(R.id.gridView);

        rl_back = findViewById(R.id.rl_back);
        rl_help = findViewById(R.id.rl_help);
        tv_money = findViewById(R.id.tv_money);
        tv_bonus = findViewById(R.id.tv_bonus);

        rl_help.setVisibility(View.VISIBLE);
        rl_back.setVisibility(View.VISIBLE);
        rl_back.setOnClickListener(this);
        rl_help.setOnClickListener(this);




        // Fires when the scratch view reports completion; only a true flag pays out.
        scratch_view.setCardFinishListener(new ScratchersView.OnScratchCardFinishListener() {
            @Override
            public void onFinish(boolean isFinish) {
                if (isFinish) {
                    MobclickAgent.onEvent(ScratchersActivity.this, "scratchEnd");
                    // Picked in priority order, with later rules winning: first a tier by balance,
                    // then 2 on the first visit, then a flat 0.1 once the balance is above 15,
                    // which overrides even the first-visit 2.
                    float addBonus = 0;
                    if (bonus<=10){
                        addBonus = fbonus1[(int) (Math.random() * 2)];
                    }else {
                        addBonus = fbonus[(int) (Math.random() * 2)];
                    }
                    if (isOne){
                        addBonus = 2f;
                    }
                    if (bonus>15){
                        addBonus = 0.1f;
                    }

                    // Both amounts are scaled by 1000, added and scaled back, e.g. 1.5 and 0.8
                    // give (1500 + 800) / 1000 = 2.3. The result is saved at once, so it survives
                    // however the activity ends.
                    bonus=(bonus * 1000 + addBonus * 1000) / 1000;
                    tv_money.setText(bonus+ "元");
                    SPUtils.put(ScratchersActivity.this, "BONUS", bonus);
                    //出现弹窗
                    DialogFragmentBonus dialogFragmentBonus = DialogFragmentBonus.newInstance(addBonus + "");
                    dialogFragmentBonus.setCloseActivityListener(new DialogFragmentBonus.CloseActivityListener() {
                        @Override
                        public void onCloseActivity() {
                            // The first two closes (typePos 0 and 1) finish straight away. From
                            // the third on, a loaded ad is shown and nulled so it plays only once;
                            // if none is ready, waitingAd is set and a new load starts so its
                            // callback can play it.
                            if (typePos>=2){
                                if (mttRewardVideoAd != null){
                                    mttRewardVideoAd.showRewardVideoAd(ScratchersActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                                    mttRewardVideoAd = null;
                                }else {
                                    waitingAd = true;
                                    loadAd();
                                    ToastUtil.showToast(ScratchersActivity.this,"正在加载广告");
                                }
                            }else {
                                closeActivity();
                            }
                            // The counter advances and is saved on every close, whichever branch
                            // ran.
                            typePos++;
                            SPUtils.put(ScratchersActivity.this, "TYPEPOS", typePos);

                        }
                    });
                    dialogFragmentBonus.show(getSupportFragmentManager(), "bonus");
                }
            }
        });
    }

    private void closeActivity() {
        Intent intent = new Intent();
        intent.putExtra("POSITION", position);
        // Result code 1001 with POSITION tells the caller which card finished. This is the only
        // finish() here, reached from a dialog close, an ad close or a failed load that a close
        // was waiting on.
        setResult(1001, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                // The on-screen back button only warns that a card is unfinished.
                ToastUtil.showToast(ScratchersActivity.this, "还有卡片没有挂完");
                break;
            case R.id.rl_help:
                DialogFragmentHelp dialogFragmentHelp = DialogFragmentHelp.newInstance(money + "");
                dialogFragmentHelp.show(getSupportFragmentManager(), "help");
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ToastUtil.showToast(ScratchersActivity.this, "还有卡片没有挂完");
        }
        // The superclass is never called, so its default back handling is skipped and the key only
        // shows the warning.
        return false; //默认返回 false
    }

    /**初始化穿山甲广告*/
    private void initAd() {
        //step1:获取sdk管理对象
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        //step2:(可选，强烈建议在合适的时机调用):申请部分权限，如read_phone_state,防止获取不了imei时候，下载类广告没有填充的问题。
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);

        //step3:创建TTAdNative对象
        mTTAdNative = ttAdManager.createAdNative(this);
        // Preloads one rewarded video at creation so it is usually ready by the time a dialog
        // close needs it.
        loadAd();

    }

    /**
     * 加载激励视频广告
     */
    private void loadAd() {
        // Every call builds the same portrait rewarded-video request, so reloading after a close
        // asks for an identical slot.
        AdSlot adSlot = new AdSlot.Builder()
                //必选参数：广告位ID，请与后台保持一致
                .setCodeId("YOUR_REWARD_VIDEO_CODE_ID")
                .setSupportDeepLink(true) //必选参数，是否支持deeplink跳转
                .setImageAcceptedSize(1080, 1920)
                //备注:激励视频广告，请使用setRewardAmount和setRewardName

                .setRewardName("奖励") //可选，激励视频广告等会员功能名称
                .setRewardAmount(1) //可选，激励视频广告等会员功能名额数
                .setUserID("user123")//可选，用户ID，用于激励视频服务端验证的必传参数之一
                .setMediaExtra("media_extra") //可选
                .setOrientation(TTAdConstant.VERTICAL) //必填参数，期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
                .build();

        //step4:请求广告
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // 等待中的广告加载失败，直接关闭页面
                if (waitingAd) {
                    // A failed preload leaves mttRewardVideoAd null, so the next close starts a
                    // fresh load; if a close is already waiting, the activity finishes without the
                    // video.
                    closeActivity();
                }
            }

            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // The loaded ad is kept until a dialog close uses it.
                mttRewardVideoAd = ad;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                        // On the ad path, closing the video is what ends the activity.
                        closeActivity();
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onVideoError() {
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
                mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        // Idle clears the download flag, and the first active progress callback
                        // sets it.
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                    }
                });
                // 弹窗已关闭、正在等待的广告，加载好后立即播放
                if (waitingAd) {
                    // A close has already happened, so the ad plays at once and is dropped so it
                    // cannot be shown twice.
                    mttRewardVideoAd.showRewardVideoAd(ScratchersActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                    mttRewardVideoAd = null;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause so the analytics agent records each foreground session of this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
