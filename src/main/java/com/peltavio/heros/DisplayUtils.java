package com.peltavio.heros;

import android.app.Activity;
import android.content.res.Resources;

public class DisplayUtils {

    /**
     * The system's navigation bar height in pixels, 0 where there is none.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // A missing resource gives id 0, and reading id 0 would throw; this guard returns 0
        // instead.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
