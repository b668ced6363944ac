/*
 * Builds the email registration screen and forwards its input to a SdkRegistPresenter. The
 * agreement line is a formatted string in which the user-agreement and privacy texts are coloured,
 * underlined and clickable; a tap asks the presenter for the matching URL, which comes back
 * through showUrl and opens SdkWebPayActivity. Submitting requires the agreement checkbox to be
 * ticked before the username and password reach the presenter for checking and sign-up.
 */
package com.elsatia.regist;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsatia.common.Config;
import com.elsatia.common.SdkBaseActivity;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.utils.ResourceUtil;
import com.elsatia.web.SdkWebPayActivity;

public class SdkRegistActivity extends SdkBaseActivity implements SdkRegistContract.View{
    private SdkRegistContract.Presenter _presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_sdk_user_regist"));

        ImageView back = findViewById(ResourceUtil.getId(this, "sdk_toolbar_back"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = findViewById(ResourceUtil.getId(this, "sdk_toolbar_txt"));
        title.setText(ResourceUtil.getStringId(this, "sdk_login_registnewuser_text"));

        //协议
        String pri = this.getString(ResourceUtil.getStringId(this, "sdk_common_privacy_agreement"));
        String user = this.getString(ResourceUtil.getStringId(this, "sdk_common_user_agreement"));
        // The format resource gets the user-agreement text as its first argument and the privacy
        // text as its second.
        String content = this.getString(ResourceUtil.getStringId(this, "sdk_common_agreement1"), user, pri);
        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(this.getResources().getColor(ResourceUtil.getColorId(this, "sdk_color_bg_accent")));
        // The privacy text gets this fixed colour, while the user-agreement text takes the colour
        // resource above.
        ForegroundColorSpan urlSpan = new ForegroundColorSpan(Color.parseColor("#00BFFF"));
        // User-agreement spans cover the first user.length() characters of content, so they match
        // the user text only when the format puts it at the start; the privacy spans instead
        // locate pri with indexOf, so for content "Terms and Privacy" and pri "Privacy" they cover
        // 10 to 17.
        spannableString.setSpan(foregroundColorSpan, 0, user.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(urlSpan, content.indexOf(pri), content.indexOf(pri) + pri.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        UnderlineSpan userSpan = new UnderlineSpan();
        UnderlineSpan priSpan = new UnderlineSpan();
        spannableString.setSpan(userSpan, 0, user.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(priSpan, content.indexOf(pri), content.indexOf(pri) + pri.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan userClick = new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                // 0 asks for the user-agreement URL and 1 for the privacy one.
                _presenter.getUrl(0);
            }
        };
        ClickableSpan priClick = new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                _presenter.getUrl(1);
            }
        };
        spannableString.setSpan(userClick, 0, user.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(priClick, content.indexOf(pri), content.indexOf(pri) + pri.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView tvRuleContent = findViewById(ResourceUtil.getId(this, "sdk_regist_rule_content"));
        tvRuleContent.setText(spannableString);
        // LinkMovementMethod is what lets touches on the TextView reach the ClickableSpans;
        // without it the two links would not respond.
        tvRuleContent.setMovementMethod(LinkMovementMethod.getInstance());

        //username
        final EditText username = findViewById(ResourceUtil.getId(this, "sdk_regist_username"));

        //password
        final EditText passwd = findViewById(ResourceUtil.getId(this, "sdk_regist_password"));

        //checkbox
        final CheckBox cb = findViewById(ResourceUtil.getId(this, "sdk_regist_rule_checkbox"));

        //regist
        Button regist = findViewById(ResourceUtil.getId(this, "sdk_regist_submit"));
        regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unticked checkbox stops submission here with a tip, so the presenter's
                // validation and the network call are never reached.
                if (!cb.isChecked()) {
                    showTip("sdk_regist_check");
                    return;
                }
                // Both fields go to the presenter as raw text, without trimming, and it does the
                // format checks.
                _presenter.doEmailRegist(username.getText().toString(), passwd.getText().toString());
            }
        });

        _presenter = new SdkRegistPresenter(LocalDataSource.getInstance(this.getApplicationContext())
                , RemoteDataSource.getInstance(new Config(this)));
        // The click handlers above read _presenter only when tapped, after this assignment, and
        // attachView must come before any presenter call that reports back to the view.
        _presenter.attachView(this);
        _presenter.start();
    }

    @Override
    public void showUrl(String url) {
        Intent webIntent = new Intent();
        // The address is passed under the extra key "url".
        webIntent.putExtra("url", url);
        webIntent.setClass(this, SdkWebPayActivity.class);
        startActivity(webIntent);
    }
}
