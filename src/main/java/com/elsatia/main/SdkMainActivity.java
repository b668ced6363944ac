/*
 * Hosts the login screen: the Facebook button starts the inherited Facebook flow, whose result
 * comes back through onFbLoginSuccess or onFbLoginFail, and the guest button passes the device id
 * to the presenter. A SdkMainPresenter built on the local and remote data sources does the sign-in
 * and drives this activity back through the contract's view methods.
 */
package com.elsatia.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsatia.common.Config;
import com.elsatia.common.SdkThirdPartyActivity;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.regist.SdkRegistActivity;
import com.elsatia.utils.ResourceUtil;
import com.elsatia.utils.Utility;

public class SdkMainActivity extends SdkThirdPartyActivity implements SdkMainContract.View {
    private SdkMainContract.Presenter _presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_main"));
        ImageView back = findViewById(ResourceUtil.getId(this, "sdk_toolbar_back"));
        back.setVisibility(View.GONE);
        TextView title = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        title.setVisibility(View.GONE);
        Button btn = findViewById(ResourceUtil.getId(this, "sdk_login_facebook"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFbLogin();
            }
        });
        Button btnGuest = findViewById(ResourceUtil.getId(this, "sdk_login_guest"));
        btnGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads _presenter only when tapped, which is after onCreate has
                // assigned it below, so this order of setup does not leave it null.
                _presenter.doGuestLogin(Utility.getDeviceId(SdkMainActivity.this));
            }
        });

        _presenter = new SdkMainPresenter(LocalDataSource.getInstance(this.getApplicationContext())
                , RemoteDataSource.getInstance(new Config(this)));
        // The view must be attached before any login call, since the presenter's callbacks report
        // progress and results through it.
        _presenter.attachView(this);
        _presenter.start();
    }

    @Override
    public void onFbLoginSuccess(String id, String nickname) {
        // 2 is the Facebook login type
        _presenter.doFbLogin(id, nickname, 2, Utility.getDeviceId(this));
    }

    @Override
    public void onFbLoginFail() {
        // A Facebook failure shows the same tip the presenter uses when a server sign-in fails.
        showTip("sdk_login_result_3");
    }

    @Override
    public void showUrl(String url) {
    }

    @Override
    public void showRegist() {
        startActivity(new Intent(this, SdkRegistActivity.class));
    }

}
