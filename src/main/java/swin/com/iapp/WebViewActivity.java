/*
 * Shows one web page, whose address arrives as an Intent extra, inside a WebView with JavaScript,
 * DOM storage and pinch zoom turned on. start builds that Intent and onCreate reads the address.
 * initToolbar then binds the views, and initWebView configures and loads the page, so the toolbar
 * and webView fields must be set before the WebView is configured. The toolbar arrow and the
 * system back key both walk back through the WebView history before closing the screen. Page
 * titles replace the toolbar title, and onDestroy releases the WebView.
 */
package swin.com.iapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import swin.com.iapp.base.BaseActivity;

public class WebViewActivity extends BaseActivity {

    /**
     * Extra key shared by start and onCreate; if the two differed, getStringExtra would return
     * null.
     */
    private static String urlKey="weburl";

    private Toolbar toolbar;

    private WebView webView;

    private String url;

    /**
     * The WebView is looked up here too, because the navigation listener and initWebView both use
     * webView.
     */
    private void initToolbar(){
        toolbar=findViewById(R.id.toolbar);
        webView=findViewById(R.id.webview);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow acts like back: it pops one history entry while one exists and
                // closes the activity only from the first page.
                if(webView.canGoBack()){
                    webView.goBack();
                }else {
                    finish();
                }
            }
        });
    }

    public static void start(Context context,String url){
        Intent intent=new Intent(context,WebViewActivity.class);
        intent.putExtra(urlKey,url);
        context.startActivity(intent);
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView(){

        final WebSettings settings=webView.getSettings();
        settings.setSaveFormData(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);
        // Every load goes to the network, so cached copies of a page are never shown.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            // Remote debugging of page contents is enabled only for debuggable builds, read from
            // the ApplicationInfo flag.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Android 5.0 on, compatibility mode lets a secure page load some insecure
            // subresources, such as images.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new TitleChromeClient());
        webView.loadUrl(url);
        // exposed to page scripts under the name "mask"
        webView.addJavascriptInterface(new CustomerServiceBridge(), "mask");

    }

    private class CustomerServiceBridge{
        @JavascriptInterface
        public void contactWithCustomer(){

        }
    }

    @Override
    public void onBackPressed(){
        // The hardware back key mirrors the toolbar arrow, so history is used up before the
        // default handling finishes the activity.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        url=getIntent().getStringExtra(urlKey);
        initToolbar();
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is nulled after destroy so that later code never touches a destroyed WebView.
        if(webView==null){
            return;
        }
        webView.destroy();
        webView=null;
    }

    class TitleChromeClient extends WebChromeClient{

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Null or empty titles are skipped, so the toolbar keeps its last title while a page
            // reports none.
            if(!TextUtils.isEmpty(title)){
                toolbar.setTitle(title);
            }
        }

    }

    /**
     * Each override defers to WebViewClient's default handling, so links load inside this WebView
     * and certificate errors follow the platform default.
     */
    private class PageClient extends WebViewClient{

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

}
