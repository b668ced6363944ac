/*
 * Hosts a web game in a WebView and connects it to a native game SDK, Facebook sharing and app
 * events, and AppsFlyer tracking. onCreate sets up the SDK and analytics, then initView fades a
 * splash image. When the fade ends, requestPermissionRWStorage checks storage permissions, and
 * showGame loads the game URL directly or after onRequestPermissionsResult. Page JavaScript calls
 * native code through two interfaces: "Version" is the activity itself with initVersionInfo, and
 * "android" is a JSBridge. Native results go back to the page as JavaScript evaluated on the UI
 * thread. serverId and roleName are shared state that the page sets through JSBridge, and most
 * tracked events attach them.
 */
package com.peltavio.heros;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.peltavio.heros.ui.CustomWebView;
import com.peltavio.heros.utils.ResHelper;
import com.peltavio.heros.version.Global;
import com.peltavio.heros.version.ResManager;
import com.peltavio.heros.version.VersionCompare;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.elsatia.Sdk;
import com.elsatia.SdkCB;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private CustomWebView mWebView;
    private String GameUrl = "https://game-portal.example/index.php/enter/play/zyhw/1779";
    private String LOG_TAG = "WingGame";
    private ImageView splashImg;
    private ImageView backgroundImg;
    public boolean isIntercept = false;
    /**
     * Server id attached to tracked events; it keeps this initial value until the page calls
     * event_custome with the name "severid".
     */
    private String serverId = "349999";
    /**
     * Filled by the enterGame and create_role updates, so any event sent before either of them
     * carries an empty role name.
     */
    private String roleName = "";
    private AppEventsLogger fbEventLogger;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Last user id passed to the SDK's login success callback.
     */
    private String mUser = "blank";

    private VersionCompare versionCompare;

    /**
     * Receives results from the game SDK. Every WebView call here is posted with runOnUiThread,
     * because WebView methods must run on the UI thread.
     */
    private SdkCB gameSdkCallback = new SdkCB() {
        public void onLoginSuccess(final String user, String result) {
            // Stores the user, then calls window.g2b.onLoginSuccess(user, 0, result) in the page.
            // String.valueOf turns a null argument into the text null before it is quoted.
            mUser = user;
            // values are quoted as JS string literals so they cannot break out of the call
            final String script = "javascript:window.g2b.onLoginSuccess(" + JSONObject.quote(String.valueOf(user))
                    + ", 0, " + JSONObject.quote(String.valueOf(result)) + ")";
            runOnUiThread(() -> {
                mWebView.evaluateJavascript(script, s -> Log.d("pikachu", s));
            });
        }

        // Login failure and both payment results are ignored, so the page is told nothing about
        // them.
        public void onLoginFailure() {}

        public void onChangeUser(final String user, final String result) {
            // A user switch reloads the whole page, and the user and result arguments are ignored.
            runOnUiThread(() -> mWebView.reload());
        }

        public void onPaySuccess(String string, String result) {}

        public void onPayFailure(String string) {}
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up its views by id.
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The SDK is given gameSdkCallback here, which is how later login results reach the page.
        Sdk.getInstance().init(this, gameSdkCallback);
        ResManager.resPath = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();

        // Only starts the splash fade. The game URL is loaded later, when the fade ends.
        initView();
        // 赋值
        Global.main = this;
        //facebook event
        fbEventLogger = AppEventsLogger.newLogger(this);
        //af
        AppsFlyerLib.getInstance().setDebugLog(true);
        //版本检测
        versionCompare = new VersionCompare();

        // Adds a layout listener that shrinks or restores the content height as the soft keyboard
        // shows or hides.
        WebviewInputHelper.assistActivity(this);

        // Share results reach the callback below only after onActivityResult forwards them to this
        // manager.
        callbackManager = CallbackManager.Factory.create();
        shareDialog         = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result result) {
                runOnUiThread(() -> {
                    // After a successful share, the page's window.zyyxShareCb is called with an
                    // empty JSON object.
                    mWebView.evaluateJavascript("javascript:window.zyyxShareCb('{}')", (message) -> Log.d("JSBACK",message));
                });
            }

            public void onCancel() {}

            public void onError(FacebookException error) {
                Log.e(LOG_TAG, "share error:" + error.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a startmusic message to the page's first iframe. onPause sends the matching
        // stopmusic message.
        mWebView.loadUrl("javascript:document.getElementsByTagName('iframe')[0].contentWindow.postMessage({identify:'bg',msg:'startmusic'},'*')");
        if (mWebView != null) {
            mWebView.onResume();
            // Reapplies the fullscreen flags on every resume.
            setSystemUiVisibility();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.loadUrl("javascript:document.getElementsByTagName('iframe')[0].contentWindow.postMessage({identify:'bg',msg:'stopmusic'},'*')");
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(LOG_TAG, "onDestroy");
        // Releases the SDK, then clears the WebView cache before destroying it. The WebView can't
        // be used after this point.
        Sdk.getInstance().destroy();
        if (mWebView != null) {
            mWebView.clearWebCache();
            mWebView.destroy();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to both the game SDK and the Facebook callback manager, which
        // drives the share callback.
        Sdk.getInstance().onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1002 matches the request code used in requestPermissionRWStorage. Any non-empty result
        // starts the game, whatever was actually granted. An empty result, as when the request is
        // interrupted, closes the activity.
        if (requestCode == 1002) {
            if (grantResults.length > 0) {
                showGame(GameUrl);
            } else {
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never exits directly: it shows a confirm dialog and returns true to consume the
        // key. Only the positive button finishes the activity, and all other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // 创建退出对话框
            AlertDialog.Builder isExit = new AlertDialog.Builder(this);
            //设置标题
            isExit.setTitle("");
            // 设置对话框消息
            isExit.setMessage("確定要退出遊戲嗎？不再多玩一會兒?");
            // 添加选择按钮并注册监听
            isExit.setPositiveButton("確定離開", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            isExit.setNegativeButton("繼續玩", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            // 显示对话框
            isExit.create().show();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Collects only the storage permissions not yet granted. If none are missing, the game loads
     * at once. Otherwise the answer arrives in onRequestPermissionsResult with code 1002.
     */
    private void requestPermissionRWStorage() {
        boolean isPermissionOk = true;
        List<String> permissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            isPermissionOk = false;
        }
        if (!isPermissionOk) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1002);
        } else {
            showGame(GameUrl);
        }
    }

    /**
     * Views are resolved by name through ResHelper. Both JavaScript interfaces are registered
     * before any URL is loaded, because added interfaces only take effect on the next page load.
     */
    private void initView() {
        splashImg = findViewById(ResHelper.getRes(this, ResHelper.ResourceType.ID, "wing_splash_img"));
        backgroundImg = findViewById(ResHelper.getRes(this, ResHelper.ResourceType.ID, "wing_background_img"));
        mWebView = findViewById(ResHelper.getRes(this, ResHelper.ResourceType.ID, "wing_game_web"));
        mWebView.addJavascriptInterface(this, "Version");
        mWebView.addJavascriptInterface(new JSBridge(), "android");
        splashImg.setVisibility(View.VISIBLE);
        splashImg.setImageResource(ResHelper.getRes(this, ResHelper.ResourceType.DRAWABLE, "wing_game_splash"));

        // Fades the splash from full to 10% opacity over 3000 ms. The end of the fade triggers the
        // permission check, and through it the game load.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.1f);
        alpha.setDuration(3000);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                log(LOG_TAG, "Animation End");
                requestPermissionRWStorage();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        splashImg.setAnimation(alpha);
    }

    /**
     * Hides both images and loads url on the UI thread, since callers include the animation
     * listener and the permission callback. clearWebCache runs before every load.
     */
    private void showGame(final String url) {
        log(LOG_TAG, "Game Url : " + url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backgroundImg.setVisibility(View.GONE);
                splashImg.setVisibility(View.GONE);
                mWebView.clearWebCache();
                mWebView.requestFocus();
                mWebView.setFocusable(true);
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Writes under LOG_TAG with the caller's tag folded into the message. Called off the UI
     * thread, the line is written only when the posted runnable runs.
     */
    public void log(String tag, Object extra) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i(LOG_TAG, "Tag:" + tag + "\nMessage:" + extra);
            }
        });
    }

    public void warn(String tag, String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.w(LOG_TAG, "Tag:" + tag + "\nMessage:" + msg);
            }
        });

    }

    /**
     * Here msg fills the Tag field and the throwable fills the Message field.
     */
    public void error(Throwable e, String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(LOG_TAG, "Tag:" + msg + "\nMessage:" + e);
            }
        });

    }

    private void setSystemUiVisibility() {
        View mDecorView = getWindow().getDecorView();
            // API 12 to 18 get the value of View.GONE as their flags. Other versions hide the
            // navigation and status bars in sticky immersive mode, where bars swiped into view
            // hide again.
            if (Build.VERSION.SDK_INT>11 && Build.VERSION.SDK_INT < 19){
                mDecorView.setSystemUiVisibility(View.GONE);
            }else{
                mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
    }

    /**
     * Expects JSON such as {"version":3,"mapUrl":"...","callbackName":"onReady"}. It passes the
     * three fields to versionCompare, then calls window.onReady() in the page. A missing key or
     * malformed JSON is caught and printed, and the page callback is then never called.
     */
    @JavascriptInterface
    public void initVersionInfo(String data){
        Log.e("MyTest",data);
        try {
            JSONObject json = new JSONObject(data);
            int version = json.getInt("version");
            String mapUrl = json.getString("mapUrl");
            String callbackFromJs = json.getString("callbackName");
            versionCompare.initVersion(version,mapUrl,callbackFromJs);
            runOnUiThread(() -> mWebView.evaluateJavascript("javascript:window." + callbackFromJs + "()", (message) -> Log.d("JSBACK",message)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, so SDK calls that touch
     * the UI are posted with runOnUiThread.
     */
    public class JSBridge {

        @JavascriptInterface
        public void doLogin() {
            Log.d(LOG_TAG, "doLogin");
            runOnUiThread(() -> Sdk.getInstance().login());
        }

        @JavascriptInterface
        public void doPay(String orderNo, String customInfo, String accountName, String productName, int amount, String productType) {
            Log.d(LOG_TAG, "doPay: "+orderNo+" "+customInfo+" "+accountName+" "+productName+" "+amount+" "+productType);
            if (!productType.equals("topup") && !productType.equals("fund")) {
                productType = "libao";
            }
            if (productType.equals("specific")){
                productType = "libao";
            }

            final String productId = "heros"+productType+ orderNo;

            runOnUiThread(() -> Sdk.getInstance().pay(productId, customInfo, amount, accountName, productName));
        }

        @JavascriptInterface
        public void openShare(String data) {
            Log.d(LOG_TAG, "openShare: " + data);
            try {
                JSONObject jsonData = new JSONObject(data);
                String url = jsonData.getString("url");
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentUrl(Uri.parse(url));
                    ShareLinkContent content = builder.build();
                    shareDialog.show(content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void updateInfo(String type, String data) {
            Log.d(LOG_TAG, "updateInfo: type: " + type + ",  value: " + data);
            if (type.equals("enterGame")) {
                try {
                    JSONObject jsonData = new JSONObject(data);
                    if (jsonData.has("roleName")) {
                        roleName = jsonData.getString("roleName");
                    }
                    if (jsonData.has("vipLivel")) {
                        String vipLivel = jsonData.getString("vipLivel");
                        if (vipLivel.equals("4") || vipLivel.equals("7") || vipLivel.equals("10")) {
                            SharedPreferences vipPreferences = getSharedPreferences("vip",Context.MODE_PRIVATE);
                            boolean vipInit = vipPreferences.getBoolean("vip"+vipLivel,false);
                            if(!vipInit){
                                SharedPreferences.Editor editor = vipPreferences.edit();
                                editor.putBoolean("vip"+vipLivel,true);
                                editor.commit();
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("srvid",serverId);
                                eventValue.put("rolename",roleName);
                                AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_VIP"+vipLivel, eventValue);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type.equals("create_role")) {
                try {
                    JSONObject jsonData = new JSONObject(data);
                    if (jsonData.has("roleName")) {
                        roleName = jsonData.getString("roleName");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("srvid",serverId);
                eventValue.put("rolename",roleName);
                AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_createrole", eventValue);

                Bundle params = new Bundle();
                params.putString("fb_registration_method", "guest");
                params.putString("srvid", serverId);
                params.putString("rolename", roleName);
                fbEventLogger.logEvent("fb_mobile_complete_registration", params);
            }
        }

        @JavascriptInterface
        public void event_custome(String data, String value) {
            Log.d(LOG_TAG, "name: " + data + ", value: " + value);
            if (data.equals("severid")) {
                serverId = value;
            }
        }

        @JavascriptInterface
        public void event_login() {
            Log.d(LOG_TAG, "name: " + "login");
            // Unlike most events, login carries neither serverId nor roleName.
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_login", new HashMap<>());
            fbEventLogger.logEvent("fb_login");
        }

        @JavascriptInterface
        public void event_complete_registration() {
            Log.d(LOG_TAG, "name: " + "complete registration");

        }

        /**
         * Only levels 40, 60, 80 and 100 are reported, each once, guarded by an "lv<level>" flag
         * in the "level" preferences. For example, reaching 60 sends af_Level_60 the first time
         * only.
         */
        @JavascriptInterface public void event_level_achieved(int data) {
            Log.d(LOG_TAG, "event_level_achieved: " + "level achieved" + data);
            SharedPreferences levelPreferences = getSharedPreferences("level",Context.MODE_PRIVATE);
            if(data == 40 || data == 60 || data == 80 || data == 100) {
                boolean levelInit = levelPreferences.getBoolean("lv"+data, false);
                if (!levelInit) {
                    SharedPreferences.Editor editor = levelPreferences.edit();
                    editor.putBoolean("lv"+data, true);
                    editor.commit();
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("srvid",serverId);
                    eventValue.put("rolename",roleName);
                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_Level_" + data, eventValue);
                }
            }
        }

        /**
         * This and the other log-only event methods ignore their arguments.
         */
        @JavascriptInterface public void event_start_trial(String data, String value) {
            Log.d(LOG_TAG, "name: " + "start trial");
        }

        @JavascriptInterface public void event_add_to_wishlist(String data, String value, String data1, String value1) {
            Log.d(LOG_TAG, "name: " + "add to wishlist");
        }

        @JavascriptInterface public void event_tutorial_completion() {
            Log.d(LOG_TAG, "name: " + "tutorial compleetion");
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("srvid",serverId);
            eventValue.put("rolename",roleName);
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_usercomplete", eventValue);

            Bundle params = new Bundle();
            params.putString("fb_content", "tutorial");
            params.putString("fb_content_id", "1");
            params.putInt("fb_success", 1);
            params.putString("srvid", serverId);
            params.putString("rolename", roleName);
            fbEventLogger.logEvent("fb_mobile_tutorial_completion", params);
        }

        @JavascriptInterface public void event_achievement_unlocked() {
            Log.d(LOG_TAG, "name: " + "achievement unlocked");

        }

        /**
         * amount arrives in hundredths and is divided by 100, so "499" gives revenue 4.99.
         * Double.valueOf throws NumberFormatException for non-numeric text, and
         * Currency.getInstance throws IllegalArgumentException for a code that isn't ISO 4217;
         * neither is caught in this method.
         */
        @JavascriptInterface public void event_purchase(String amount, String title, String currency, String quantity) {
            Log.d(LOG_TAG, "name: " + "purchase");  
            double amVal = Double.valueOf(amount)/100;
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue",amVal);
            eventValue.put("af_content_type","virtual goods");
            eventValue.put("af_content_id",title);
            eventValue.put("af_currency", currency);
            eventValue.put("af_quantity", quantity);
            eventValue.put("srvid", serverId);
            eventValue.put("rolename", roleName);
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);

            Bundle params = new Bundle();
            params.putString("fb_content", "shui jing");
            params.putString("fb_content_id", title);
            params.putString("fb_content_type", "virtual goods");
            params.putString("fb_currency", currency);
            params.putString("srvid", serverId);
            params.putString("rolename", roleName);
            fbEventLogger.logPurchase(new BigDecimal(amVal), Currency.getInstance(currency),params);
        }

        @JavascriptInterface public void event_add_to_cart(String amount, String title, String currency, String quantity) {
            Log.d(LOG_TAG, "name: " + "add to cart");
        }

        @JavascriptInterface public void event_add_payment_info() {
            Log.d(LOG_TAG, "name: " + "add payment info");
        }

        @JavascriptInterface
        public void onGetWebContentHeight(String js, int height) {
            log("onGetWebContentHeight", "type:" + js + " , data:" + height);
        }

    }

}
