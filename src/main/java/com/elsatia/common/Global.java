/*
 * Holds, process-wide, the SDK callback, a weak reference to a root activity, and a spinner dialog
 * built on that activity. setRootActivity must be called before getRootActivity, showLoading,
 * hideLoading or showToast, because each of these uses _rootActivity or _progressDialog. The weak
 * reference does not keep the activity alive. The UI methods need that activity to still be
 * reachable, since each one posts its work through it to the UI thread.
 */
package com.elsatia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.elsatia.SdkCB;
import com.elsatia.utils.ResourceUtil;

import java.lang.ref.WeakReference;

public class Global {

    /**
     * The single instance is created eagerly when the class loads.
     */
    private static final Global instance = new Global();
    private WeakReference<Activity> _rootActivity;
    private ProgressDialog _progressDialog;
    private SdkCB _sdkCB;

    public static Global getInstance() {
        return instance;
    }

    public SdkCB getSdkCB() {
        return _sdkCB;
    }

    public void setSdkCB(SdkCB cb) {
        _sdkCB = cb;
    }

    public void setRootActivity(Activity rootActivity) {
        // Each call replaces both the reference and the dialog, so the dialog always belongs to
        // the latest root activity.
        this._rootActivity = new WeakReference<Activity>(rootActivity);

        // The dialog cannot be cancelled by back or by an outside touch, so only hideLoading
        // closes it.
        _progressDialog  = new ProgressDialog(rootActivity);
        _progressDialog.setCancelable(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setCanceledOnTouchOutside(false);
    }

    public Activity getRootActivity() {
        return _rootActivity.get();
    }

    public void showLoading() {

        // isShowing is checked on the caller's thread before posting, so repeated calls while the
        // dialog is visible do nothing.
        if (_progressDialog.isShowing()) {
            return;
        }

        _rootActivity.get().runOnUiThread( new Runnable() {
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

        _rootActivity.get().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                _progressDialog.dismiss();
            }
        });
    }

    public void showToast(final String msgId) {
        _rootActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The message is looked up as a string resource by name. Any exception while
                    // building or showing the toast is caught and printed, and then no toast
                    // appears.
                    Toast t = Toast.makeText(_rootActivity.get(), _rootActivity.get().getString(ResourceUtil.getStringId(_rootActivity.get(), msgId)), Toast.LENGTH_SHORT);
                    // The toast is placed at the bottom, centred horizontally, with no offset.
                    t.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
                    t.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
