/*
 * Shows the user center screen, with the current user id and buttons for binding and changing
 * user. Clicks go to SdkCenterPresenter. The presenter picks the destination from the local
 * account data and calls showBind, showHistory or showLogin. Each of these starts another activity
 * on top of this one, and this one stays in the back stack. start runs only in onCreate, so the
 * uid text shows the account that was logged in when the screen was created and is not refreshed
 * on resume.
 */
package com.elsatia.center;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elsatia.bind.SdkBindActivity;
import com.elsatia.common.SdkBaseActivity;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.history.SdkHistoryActivity;
import com.elsatia.login.SdkLoginActivity;
import com.elsatia.utils.ResourceUtil;

public class SdkCenterActivity extends SdkBaseActivity implements SdkCenterContract.View {

    private SdkCenterContract.Presenter _presenter;

    private TextView _uidTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_center"));
        watchBackBtn();

        TextView title = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        title.setText(ResourceUtil.getStringId(this, "sdk_center_title"));

        _uidTextView = findViewById(ResourceUtil.getId(this, "sdk_center_uid_txt"));

        findViewById(ResourceUtil.getId(this, "sdk_center_bind")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _presenter.bindUser();
            }
        });

        findViewById(ResourceUtil.getId(this, "sdk_center_changeuser")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _presenter.changeUser();
            }
        });

        View fb = findViewById(ResourceUtil.getId(this, "sdk_center_fb"));

        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // GONE hides the Facebook entry, and it takes no layout space.
        fb.setVisibility(View.GONE);

        _presenter = new SdkCenterPresenter(
                LocalDataSource.getInstance(getApplicationContext())
        );
        _presenter.attachView(this);
        // start is not repeated in onResume, so a user changed on another screen is not shown here
        // until the activity is created again.
        _presenter.start();
    }

    @Override
    public void showUid(String uid) {
        // The uid is inserted as the format argument of the named string resource. When no account
        // exists, the presenter passes a single space.
        _uidTextView.setText(getString(ResourceUtil.getStringId(this, "sdk_center_uid"), uid));
    }

    @Override
    public void showBind() {
        // Each navigation method pushes a new activity and does not finish this one.
        startActivity(new Intent(this, SdkBindActivity.class));
    }

    @Override
    public void showHistory() {
        startActivity(new Intent(this, SdkHistoryActivity.class));
    }

    @Override
    public void showLogin() {
        startActivity(new Intent(this, SdkLoginActivity.class));
    }
}
