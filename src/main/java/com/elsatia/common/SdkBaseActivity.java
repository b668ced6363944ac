/*
 * Base for the SDK screens. It gives each one a fullscreen window without a title, its own spinner
 * dialog that cannot be cancelled, toast tips by string resource name, back button wiring, and a
 * shared list of live activities. Each instance adds itself in onCreate and removes itself in
 * onDestroy. The list therefore holds every subclass instance that has been created and not yet
 * destroyed, and finishAllActivity finishes them all. Subclasses call setContentView after
 * super.onCreate, which the window feature request requires.
 */
package com.elsatia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.elsatia.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class SdkBaseActivity extends Activity {

    private ProgressDialog _progressDialog;
    /**
     * The list is static, so all SDK activities share it no matter which screen added them.
     */
    private static List<Activity> _activities = new ArrayList<Activity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before any content view is set, and subclasses
        // set theirs only after this method returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        addActivity(this);

        // Each activity owns its dialog, separate from the one in Global.
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setCancelable(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeActivity(this);
    }

    public void showLoading() {

        // Calling this while the dialog is visible does nothing. The check runs before the show is
        // posted to the UI thread.
        if (_progressDialog.isShowing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.show();
            }
        });
    }

    public void hideLoading() {

        if (!_progressDialog.isShowing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.dismiss();
            }
        });
    }

    public void showTip(final String msgId) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The name is turned into a resource id. Any exception from lookup or toast
                    // creation is caught and printed.
                    Toast.makeText(SdkBaseActivity.this, ResourceUtil.getStringId(SdkBaseActivity.this, msgId), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void watchBackBtn() {
        // The layout must contain sdk_toolbar_back, so this is called only after setContentView.
        ImageView backBtn = findViewById(ResourceUtil.getId(this, "sdk_toolbar_back"));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //添加activity到列表中
    public void addActivity(Activity activity){
        _activities.add(activity);
    }

    //移除activity来自列表中
    public void removeActivity(Activity activity){
        _activities.remove(activity);
    }

    //清空所有activity
    public void finishAllActivity(){
        List<Activity> copy;
        // The loop walks a copy, so removals from _activities in onDestroy cannot disturb the
        // iteration.
        copy = new ArrayList<Activity>(_activities);
        for (Activity activity : copy){
            // Activities that are already finishing are skipped, so finish is not called on them
            // twice.
            if(!activity.isFinishing()){
                activity.finish();
            }
        }
    }
}
