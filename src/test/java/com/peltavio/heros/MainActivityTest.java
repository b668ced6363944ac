/*
 * Checks launch and exit of MainActivity: once AppHost.startApp has let the splash time pass and
 * granted storage, the splash image is gone and the game WebView is visible with the game portal
 * URL loaded. The back key then opens a confirmation dialog, and the activity is finishing only
 * after its positive button is clicked.
 */
package com.peltavio.heros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void startLoadsGameAfterSplashAndPermission_backAsksBeforeExit() throws Exception {
        MainActivity activity = AppHost.startApp();

        View web = activity.findViewById(R.id.wing_game_web);
        assertEquals(View.GONE, activity.findViewById(R.id.wing_splash_img).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://game-portal.example/index.php/enter/play/zyhw/1779", shadowOf((android.webkit.WebView) web).getLastLoadedUrl());

        // onKeyDown returns true, so the back key is handled here rather than passed on.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }
}
