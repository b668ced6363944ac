/*
 * Runs a PayPal checkout in a WebView built from launch parameters. onCreate reads sku, cid, sid,
 * addition, uid and aid from the Intent and builds a start URL on the server given by Config. It
 * then creates a WebView in code inside a container and loads that URL. The page can call
 * onOtherPaySuccess or onOtherPayFail through the android JavaScript object. These calls, the
 * toolbar back button and the back key all just finish the activity without setting a result, and
 * onDestroy tears the WebView down step by step.
 */
package com.elsatia.web;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsatia.common.Config;
import com.elsatia.common.SdkBaseActivity;
import com.elsatia.utils.ResourceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SdkWebPayPalActivity extends SdkBaseActivity {
    private RelativeLayout _vg;
    private WebView _webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_webview_container"));

        Intent intent = getIntent();
        String sku = intent.getStringExtra("sku");
        String cid = intent.getStringExtra("cid");
        String sid = intent.getStringExtra("sid");
        String addition = intent.getStringExtra("addition");
        String uid = intent.getStringExtra("uid");
        int aid = intent.getIntExtra("aid", 0);
        // Base64 with NO_WRAP keeps the addition on one line, and the addition extra must be
        // present or getBytes throws. For example, "ab" becomes "YWI=", which URLEncoder later
        // turns into "YWI%3D" because = and + are reserved in query strings.
        addition = Base64.encodeToString(addition.getBytes(), Base64.NO_WRAP);

        Config config = new Config(this);
        String server = config.getServerUrl();
        String url = server;
        try {
            // sku, cid, sid and addition are URL-encoded and must be non-null; uid is inserted as
            // given, and aid is 0 when the extra is absent. If encoding throws, url stays the bare
            // server address.
            url = String.format("%s/java/checkout/paypal/start?sku=%s&cid=%s&sid=%s&addition=%s&uid=%s&aid=%d", server, URLEncoder.encode(sku, "UTF-8"), URLEncoder.encode(cid, "UTF-8"), URLEncoder.encode(sid, "UTF-8"), URLEncoder.encode(addition, "UTF-8"), uid, aid);
            Log.d("Free", url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        findViewById(ResourceUtil.getId(this, "sdk_toolbar_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResult(1);
            }
        });
        ((TextView)findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"))).setText(ResourceUtil.getStringId(this, "sdk_web_title"));

        _vg = findViewById(ResourceUtil.getId(this, "sdk_webview_container"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The WebView is made in code with the application context and added to the container,
        // which lets onDestroy detach it from the layout and destroy it.
        _webview = new WebView(getApplicationContext());
        _webview.setLayoutParams(lp);
        _vg.addView(_webview);

        _webview.addJavascriptInterface(this, "android");

        _webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("Free", message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Each navigation is logged and loaded in this same WebView, which keeps the checkout flow
        // out of an external browser.
        _webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("Free", "URL: " + request.getUrl().toString());
                view.loadUrl(request.getUrl().toString());
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Free", "URL: " + url);
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e("Free", "Error: " + error.getDescription());

                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("Free", "Error: " + description);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        WebSettings settings = _webview.getSettings();
        // With no settings object, no URL is loaded and the container stays blank.
        if (settings == null) {
            return;
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        _webview.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        Log.d("Free", "destory webview");
        // The WebView is taken out of its container first, then stopped, cleared of history and
        // cache, pointed at about:blank and destroyed, and the field is cleared last.
        _vg.removeAllViews();
        _webview.stopLoading();
        _webview.clearHistory();
        _webview.clearCache(true);
        _webview.loadUrl("about:blank");
        _webview.removeAllViews();
        _webview.destroy();
        _webview = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onResult(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers acts on every WebView in the process; onResume undoes it with resumeTimers
        // before resuming this view.
        _webview.onPause();
        _webview.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        _webview.resumeTimers();
        _webview.onResume();
    }

    @JavascriptInterface
    public void onOtherPaySuccess() {
        // Bridge calls arrive off the UI thread, so finishing is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onResult(0);
            }
        });
    }

    @JavascriptInterface
    public void onOtherPayFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onResult(1);
            }
        });
    }

    /**
     * The result code is ignored and setResult is never called, so the caller receives the
     * activity's default result.
     */
    private void onResult(int result) {
        finish();
    }
}
