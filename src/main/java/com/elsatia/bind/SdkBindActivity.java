/*
 * Links the logged-in account to a Facebook login and shows the linked name. After the views are
 * built, an SdkBindPresenter is created over the local and remote data sources, and the bind
 * button is forwarded to it. Facebook results arrive through the SdkThirdPartyActivity hooks. A
 * success passes the user id and name to postBindInfo, and a failure shows a tip. The presenter
 * answers through onBind, and its start runs on every resume, so the bound state is redrawn
 * whenever the screen returns.
 */
package com.elsatia.bind;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsatia.common.Config;
import com.elsatia.common.SdkThirdPartyActivity;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.utils.ResourceUtil;

public class SdkBindActivity extends SdkThirdPartyActivity implements SdkBindContract.View {

    private SdkBindContract.Presenter _presenter;

    private TextView _fbStatusTextView;
    private ImageView _fbBindImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_bind"));
        watchBackBtn();

        TextView title = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        title.setText(ResourceUtil.getStringId(this, "sdk_bind_title"));

        findViewById(ResourceUtil.getId(this, "sdk_bind_fb")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _presenter.bind();
            }
        });

        TextView fbUseTextView = findViewById(ResourceUtil.getId(this, "sdk_bind_fb_use"));
        fbUseTextView.setVisibility(View.GONE);

        _fbStatusTextView = findViewById(ResourceUtil.getId(this, "sdk_bind_fb_status"));
        _fbBindImageView = findViewById(ResourceUtil.getId(this, "sdk_bind_fb_bind"));

        // The presenter is created after the view fields are assigned, and onResume runs only
        // after onCreate, so onBind never sees null views.
        _presenter = new SdkBindPresenter(
                LocalDataSource.getInstance(getApplicationContext()),
                RemoteDataSource.getInstance(new Config(this)));
        _presenter.attachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // start reads the stored account on every resume, so a bind finished earlier is shown
        // again on return.
        _presenter.start();
    }

    @Override
    public void onBind(final String name) {
        // onBind can be called from a network callback, so the view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _fbBindImageView.setVisibility(View.GONE);
                _fbStatusTextView.setText(name);
            }
        });
    }

    @Override
    public void onFbLoginFail() {
        showTip("sdk_bind_fail");
    }

    @Override
    public void onFbLoginSuccess(String userId, String nickname) {
        // The presenter decides whether to send the bind request, because an already-bound or
        // missing account is handled there.
        _presenter.postBindInfo(userId, nickname);
    }
}
