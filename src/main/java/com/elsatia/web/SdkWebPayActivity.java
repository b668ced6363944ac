/*
 * Shows a payment web page in a WebView and reports its outcome to the activity that started this
 * one. onCreate reads url, sku and order from the launching Intent, wires the toolbar back button,
 * adds logging clients, configures settings and loads the page. The page ends the flow by calling
 * onOtherPaySuccess or onOtherPayFail through the JavaScript object named android, and the back
 * button or back key also ends it. Every exit goes through onResult, which returns sku and order
 * as extras with code 0 for success and 1 otherwise, then finishes.
 */
package com.elsatia.web;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;

import com.elsatia.common.SdkBaseActivity;
import com.elsatia.utils.ResourceUtil;
import com.peltavio.heros.WebviewInputHelper;

public class SdkWebPayActivity extends SdkBaseActivity {
    private WebView         _webview;
    /**
     * sku and order are not sent to the page here; they are only echoed back in the result Intent.
     */
    private String          _sku;
    private String          _order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_webview"));

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        _sku = intent.getStringExtra("sku");
        _order = intent.getStringExtra("order");

        findViewById(ResourceUtil.getId(this, "sdk_toolbar_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResult(1);
            }
        });
        ((TextView)findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"))).setText(ResourceUtil.getStringId(this, "sdk_web_title"));

        _webview = findViewById(ResourceUtil.getId(this, "sdk_webview"));
        // Makes this activity's @JavascriptInterface methods callable from page script as
        // window.android, and only the annotated methods are reachable.
        _webview.addJavascriptInterface(this, "android");

        _webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("Free", message);
                return super.onJsAlert(view, url, message, result);
            }
        });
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
        // If no settings object is available, onCreate returns before loadUrl and the WebView
        // stays empty.
        if (settings == null) {
            return;
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getCacheDir().getAbsolutePath());
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        _webview.loadUrl(url);

        WebviewInputHelper.assistActivity(this);
    }

    @Override
    public void onBackPressed() {
        onResult(1);
    }

    @Override
    public void onPause() {
        super.onPause();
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
        // JavaScript interface calls arrive on a WebView background thread, so setting the result
        // and finishing are posted to the UI thread.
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
     * Code 0 marks success and 1 marks failure or cancel; for example, onOtherPayFail yields code
     * 1 with the same sku and order extras the activity was launched with.
     */
    private void onResult(int result) {
        Intent intent = new Intent();
        intent.putExtra("sku", _sku);
        intent.putExtra("order", _order);
        setResult(result, intent);
        finish();
    }
}
