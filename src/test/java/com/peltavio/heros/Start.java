package com.peltavio.heros;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README: the start command): the account
 * server stand-in and the Play store stand-in come up, MainActivity opens, the splash ends, the
 * storage permission is granted, and the game page's login call is made as its script would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Started before the app, so the app's first requests at start have a server to reach.
        host.startServer();
        try {
            MainActivity activity = AppHost.startApp();
            System.out.println("== on screen: " + activity.getClass().getName());
            printViews(activity, activity.getWindow().getDecorView(), "  ");
            WebView web = activity.findViewById(R.id.wing_game_web);
            System.out.println("== game view loaded: " + shadowOf(web).getLastLoadedUrl());

            System.out.println("== the page calls android.doLogin()");
            AppHost.page(activity).doLogin();
            AppHost.idle();
            // Prints null if the login call started no screen.
            System.out.println("== next screen: " + shadowOf(activity).getNextStartedActivity());
        } finally {
            // In finally, so the server stops and Facebook logs out even when the start fails.
            host.stop();
        }
    }

    private static void printViews(Activity activity, View view, String indent) {
        // Hidden views and everything under them are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids with package byte 0x7f belong to the app's own resources (0x7f0a0012 >>> 24 =
        // 0x7f); other ids are skipped because they may have no resource entry name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? " #" + activity.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(activity, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
