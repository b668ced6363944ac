/*
 * Application subclass whose onCreate adds nothing to the platform's default setup.
 */
package com.elsatia;

import android.app.Application;

public class SdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

    }
}
