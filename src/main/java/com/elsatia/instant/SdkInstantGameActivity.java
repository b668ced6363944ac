/*
 * Screen where the user enters an instant game ID and submits it for login. The click handler
 * reads the text field at click time and passes it unchanged to the presenter, which is created,
 * attached and started once in onCreate.
 */
package com.elsatia.instant;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsatia.common.Config;
import com.elsatia.common.SdkBaseActivity;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.utils.ResourceUtil;

public class SdkInstantGameActivity extends SdkBaseActivity implements SdkInstantGameContract.View {
    private SdkInstantGameContract.Presenter _presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_instant_game"));
        watchBackBtn();
        TextView title = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        title.setText(ResourceUtil.getStringId(this, "sdk_fb_instant_title"));
        final EditText idEditText = findViewById(ResourceUtil.getId(this, "sdk_instant_game_id"));
        Button submitBtn = findViewById(ResourceUtil.getId(this, "sdk_instant_game_submit"));
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed, with no trimming or emptiness check here or in the
                // presenter, so an empty field still triggers a remote sign-in.
                _presenter.doInstantGameLogin(idEditText.getText().toString());

            }
        });
        _presenter = new SdkInstantGamePresenter(LocalDataSource.getInstance(getApplicationContext()), RemoteDataSource.getInstance(new Config(this)));
        _presenter.attachView(this);
        _presenter.start();
    }
}
