/*
 * Adds a floating image button over an activity's window, at the start edge and vertically
 * centred, and passes each tap to the OnClick callback given at construction.
 */
package com.elsatia.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elsatia.utils.ResourceUtil;

/**
 * The floating button shown over the root activity once a user is logged in.
 */
public class FloatCommonView {

    public interface OnClick {
        void click();
    }

    private Activity _activity;
    private OnClick _onClick;

    public FloatCommonView(Activity activity, OnClick onClick) {
        _activity = activity;
        _onClick = onClick;
    }

    /**
     * Each call builds and adds a new button, so calling show twice stacks two buttons; the decor
     * view is cast to ViewGroup so the button sits above all the activity's content, and its id
     * comes from the name sdk_float_btn so other code can find it on the decor view.
     */
    public void show() {
        ImageView button = new ImageView(_activity);
        button.setId(ResourceUtil.getId(_activity, "sdk_float_btn"));
        button.setImageResource(_activity.getResources().getIdentifier("sdk_float", "drawable", _activity.getPackageName()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _onClick.click();
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
        ((ViewGroup) _activity.getWindow().getDecorView()).addView(button, lp);
    }
}
