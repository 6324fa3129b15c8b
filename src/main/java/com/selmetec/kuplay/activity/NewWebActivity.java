/*
 * Hosts one WebView that opens a fixed start page with a Referer header, shows load progress in a
 * bar, and keeps browsing inside the view. onCreate must bind the views through findAllVIew before
 * it applies any settings or clients, because every later step dereferences WVH5 and PBH5. The
 * WebViewClient loads ordinary links back into the same WebView and passes app-specific schemes to
 * the system. The back key walks the WebView history before it leaves the activity. Analytics
 * session tracking opens in onResume and closes in onPause.
 */
package com.selmetec.kuplay.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selmetec.kuplay.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class NewWebActivity extends BaseActivity {

    private WebView WVH5;
    private ProgressBar PBH5;

    /**
     * Start address, assigned once in onCreate. Inside shouldOverrideUrlLoading the parameter of
     * the same name shadows it and holds the clicked link, not this field.
     */
    private String url;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_web);

        url = "http://shortlink.example/s/novel";

        // Must run before the settings below, which all dereference WVH5.
        findAllVIew();
        setTitle("看小说");
        //如果访问的页面中有Javascript，则webview必须设置支持Javascript
        WVH5.getSettings().setJavaScriptEnabled(true);
        WVH5.getSettings().setDomStorageEnabled(true);
        WVH5.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        WVH5.requestFocus();
        WVH5.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 支持内容重新布局
        WVH5.getSettings().setAppCacheEnabled(true);
        WVH5.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        WVH5.getSettings().setSupportZoom(true);// 是否可以缩放，默认true
        // 设置自动加载图片
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WVH5.getSettings().setLoadsImagesAutomatically(true);
        } else {
            // Older releases start with images off so the first paint carries text only;
            // onPageFinished switches them back on once the page is done.
            WVH5.getSettings().setLoadsImagesAutomatically(false);

        }


        //设置Webview的事件
        WVH5.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar tracks 0 to 100. At 100 it is removed from layout with GONE, and any
                // later load below 100 shows it again, e.g. a link click that restarts at 10.
                PBH5.setProgress(newProgress);
                if (newProgress == 100) {
                    PBH5.setVisibility(View.GONE);
                } else {
                    PBH5.setVisibility(View.VISIBLE);
                    PBH5.setProgress(newProgress);
                }
            }
        });
        WVH5.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null link is left to the WebView's default handling by returning false.
                if (url == null) {
                    return false;
                }
                // 拦截微信、支付宝、邮件、电话等协议的url，交给系统处理
                try {
                    // A WebView cannot render these schemes, so an ACTION_VIEW intent hands them
                    // to whatever app handles them, and returning true stops the WebView from
                    // trying.
                    if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto:") || url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // If no app handles the scheme, startActivity throws; returning false then
                    // lets the WebView try the link itself instead of crashing.
                    return false;
                }


                // 在 当前WebView中 跳转到新的 url
                WVH5.loadUrl(url);
                // Every other link loads into this same WebView, and true tells it not to also run
                // the original navigation, so the user never leaves the activity.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 在结束加载网页时会回调，此时恢复自动加载图片
                if (!WVH5.getSettings().getLoadsImagesAutomatically()) {
                    WVH5.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate problem aborts the load: the user sees a toast, and cancel()
                // stops the request rather than proceeding.
                Toast.makeText(NewWebActivity.this, "网页证书错误，无法打开", Toast.LENGTH_LONG).show();
                handler.cancel();
            }
        });


        // 滚动监听需要 API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WVH5.setOnScrollChangeListener(new View.OnScrollChangeListener() {

                @Override
                public void onScrollChange(View v, int scrollX, int scrollY,
                                           int oldScrollX, int oldScrollY) {

                    float webviewTotalHeight = WVH5.getContentHeight()
                            * WVH5.getScale();// 网页的高度
                    float webviewCurrentHeight = WVH5.getHeight()
                            + WVH5.getScrollY();// 当前webview的高度

                    if (Math.abs(webviewTotalHeight - webviewCurrentHeight) < 1) {
                        // 已经处于底端
                    }
                }
            });
        }
        // 网页长按监听，消费长按事件以屏蔽默认菜单
        WVH5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        //用loadurl方法加载
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://www.baidu.com");
        // Only the start page is requested with the extra Referer header; links followed later go
        // through plain loadUrl without it.
        WVH5.loadUrl(url, extraHeaders);
    }

    /**
     * Mapping of WebView.
     */
    private void findAllVIew() {
        // Both ids come from activity_new_web; if either lookup returns null, the calls that
        // follow in onCreate fail.
        WVH5 = findViewById(R.id.WVH5);
        PBH5 = findViewById(R.id.PBH5);
    }

    // 重写响应按返回键操作
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if ((WVH5.canGoBack()) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            // Steps back one page and consumes the key only on a first press (repeat count 0) with
            // history available. Otherwise the key falls through to the default handling, which
            // can close the activity.
            WVH5.goBack();// 后退
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class JavaScriptInterface {

        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            WVH5.loadUrl("javascript:init('abc')");
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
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
