/*
 * Lets the user bind an email address to the logged-in account. The submit button passes the typed
 * text to SdkBindEmailPresenter.doBindEmail. That method checks the text, sends the request and
 * calls closeView on success. Loading dialogs and tips come from SdkBaseActivity, which the
 * presenter reaches through the view contract.
 */
package com.elsatia.bind;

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

public class SdkBindEmailActivity extends SdkBaseActivity implements SdkBindEmailContract.View {

    private SdkBindEmailContract.Presenter _presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_bind_email"));
        watchBackBtn();

        TextView title = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        title.setText(ResourceUtil.getStringId(this, "sdk_bind_email_title"));

        // The field is final so the submit listener can read the current text at click time.
        final EditText emailEditText = findViewById(ResourceUtil.getId(this, "sdk_bind_email_address"));

        Button verifyBtn = findViewById(ResourceUtil.getId(this, "sdk_bind_email_verify_code_getbtn"));
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button submitBtn = findViewById(ResourceUtil.getId(this, "sdk_bind_email_submit"));
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _presenter.doBindEmail(emailEditText.getText().toString());
            }
        });

        _presenter = new SdkBindEmailPresenter(
                LocalDataSource.getInstance(getApplicationContext()),
                RemoteDataSource.getInstance(new Config(this))
        );
        _presenter.attachView(this);
        // start is called once here and has an empty body in SdkBindEmailPresenter.
        _presenter.start();
    }

    @Override
    public void closeView() {
        // Finishing the activity removes it from the base activity list in onDestroy and returns
        // to the previous screen.
        finish();
    }
}
