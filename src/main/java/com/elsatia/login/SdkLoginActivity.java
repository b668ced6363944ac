/*
 * Login screen offering Facebook login, email and password login, and a link to registration.
 * Button taps feed either the presenter or the inherited Facebook flow. That flow reports back
 * through onFbLoginSuccess and onFbLoginFail, and onFbLoginSuccess forwards the Facebook user ID
 * and nickname to the presenter for a server sign-in. The presenter is created, attached and
 * started at the end of onCreate, after the click handlers that use it are wired.
 */
package com.elsatia.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsatia.common.Config;
import com.elsatia.common.SdkThirdPartyActivity;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.regist.SdkRegistActivity;
import com.elsatia.utils.ResourceUtil;
import com.elsatia.utils.Utility;
import com.elsatia.web.SdkWebPayActivity;

public class SdkLoginActivity  extends SdkThirdPartyActivity implements SdkLoginContract.View {
    private SdkLoginContract.Presenter _presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_login"));
        watchBackBtn();

        TextView title = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        title.setText(ResourceUtil.getStringId(this, "sdk_login_title"));

        //facebook登录
        Button fbBtn = findViewById(ResourceUtil.getId(this, "sdk_login_facebook"));
        fbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFbLogin();
            }
        });

        final EditText username = findViewById(ResourceUtil.getId(this, "sdk_login_username"));
        final EditText password = findViewById(ResourceUtil.getId(this, "sdk_login_password"));
        // Reads both fields at click time and leaves all validation to the presenter.
        findViewById(ResourceUtil.getId(this, "sdk_login_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _presenter.doEmailLogin(username.getText().toString(), password.getText().toString());
            }
        });
        findViewById(ResourceUtil.getId(this, "sdk_login_regist")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegist();
            }
        });

        _presenter = new SdkLoginPresenter(LocalDataSource.getInstance(getApplicationContext()), RemoteDataSource.getInstance(new Config(this)));
        _presenter.attachView(this);
        _presenter.start();
    }

    @Override
    public void onFbLoginSuccess(String fbUserId, String nickname) {
        // Uses the activity itself as context to read the device ID, and passes type 2 along with
        // it.
        _presenter.doFbLogin(fbUserId, nickname,2, Utility.getDeviceId(SdkLoginActivity.this));
    }

    @Override
    public void onFbLoginFail() {
        // Uses the same failure tip as a failed server login.
        showTip("sdk_login_result_3");
    }

    @Override
    public void showRegist() {
        Intent intent = new Intent(this, SdkRegistActivity.class);
        startActivity(intent);
    }

    @Override
    public void showUrl(final String url) {
        Intent intent = new Intent();
        // The web screen receives the address under the extra key "url".
        intent.putExtra("url", url);
        intent.setClass(this, SdkWebPayActivity.class);
        startActivity(intent);
    }
}
