/*
 * Resizes the activity's content view as the soft keyboard opens and closes. assistActivity
 * creates a helper that registers a global layout listener on the first child of the content
 * frame. On every layout pass it compares the visible frame height with the root view's size, then
 * sets that child's height and requests a new layout.
 */
package com.peltavio.heros;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class WebviewInputHelper {

    private View mChildOfContent;
    private int mUsableHeightPrevious;
    private FrameLayout.LayoutParams mFrameLayoutParams;

    /**
     * When true, the usable height is the visible frame's bottom edge, measured from the top of
     * the screen. When false, the frame's top inset is subtracted.
     */
    private boolean mIsImmersed = true;
    private Activity mActivity;

    public static void assistActivity(Activity activity) {
        // The registered listener keeps the helper alive, so the new instance needn't be stored.
        new WebviewInputHelper(activity, true);
    }

    public WebviewInputHelper(Activity activity, boolean isImmersedMode) {
        mIsImmersed = isImmersedMode;

        // Must run after setContentView, because it takes the first child of the content frame.
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        mFrameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent
                .getLayoutParams();

        mActivity = activity;
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();


        // Recomputes only when the usable height has changed. A negative difference retries
        // against the root width.
        if (usableHeightNow != mUsableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView()
                    .getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            if (heightDifference < 0) {
                usableHeightSansKeyboard = mChildOfContent.getRootView()
                        .getWidth();
                heightDifference = usableHeightSansKeyboard - usableHeightNow;
            }
            // A gap above a quarter of the root is treated as a keyboard. For example, root 2000
            // and visible 1200 give 800 > 500, so the child becomes 1200 tall. Otherwise the
            // navigation bar height decides the new height.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                mFrameLayoutParams.height = usableHeightSansKeyboard
                        - heightDifference;
            } else {
                // keyboard probably just became hidden
                if (heightDifference + 1 >= DisplayUtils.getNavigationBarHeight(mActivity)) {
                    mFrameLayoutParams.height = usableHeightSansKeyboard - DisplayUtils.getNavigationBarHeight(mActivity);
                } else {
                    mFrameLayoutParams.height = usableHeightNow;
                }

            }
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return mIsImmersed ? r.bottom : (r.bottom - r.top);
    }

}
