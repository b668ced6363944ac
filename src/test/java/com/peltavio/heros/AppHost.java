package com.peltavio.heros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;


import com.elsatia.common.Config;
import com.elsatia.common.SdkThirdPartyActivity;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.main.SdkMainActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginResult;
import com.facebook.login.LoginManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.AccountServer;
import standin.PlayStore;

/**
 * The host's part of a start under Robolectric: Facebook's init provider, the device id, the
 * account server stand-in, the splash and the storage permission answered as a user would.
 */
public class AppHost {
    /**
     * Written to ANDROID_ID at every start, so each run reports the same device.
     */
    public static final String DEVICE_ID = "robolectric-device-1";

    private AccountServer mServer;
    /**
     * Static so the static helpers can reach it; each startApp replaces it.
     */
    private static PlayStore sStore;

    /** Starts the account server stand-in where the app's settings point. */
    public void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config config = new Config(app);
        // Uri.getPort gives -1 when the configured URL has no explicit port.
        mServer = new AccountServer(Uri.parse(config.getServerUrl()).getPort(), config.getAppId(), config.getAppKey());
        mServer.start();
    }

    public AccountServer server() {
        return mServer;
    }

    /** The Play store stand-in bound in place of Google Play's billing service by the last start. */
    public static PlayStore store() {
        return sStore;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
        // Clears the Facebook session, so the next test starts signed out.
        LoginManager.getInstance().logOut();
    }

    /** Opens MainActivity as the launcher does, lets the splash end and grants storage. */
    public static MainActivity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared before the activity is built, so the SDK's LocalDataSource is created for this
        // test's application.
        clearSingleton(LocalDataSource.class);
        // Facebook must be initialised before MainActivity is created.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        sStore = new PlayStore(app);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // This answers only a bind with exactly this action and package; any other billing bind
        // gets no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), sStore);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the main looper's clock 4 s forward so the splash's delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Granted on the shadow first, so permission checks agree with the result delivered below.
        shadowOf(app).grantPermissions(permissions);
        // 1002 has to be the request code MainActivity asked with, or the result is not
        // recognised.
        activity.onRequestPermissionsResult(1002, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        return activity;
    }

    /** The page's `android` object, as its script sees it. */
    public static MainActivity.JSBridge page(MainActivity activity) {
        return (MainActivity.JSBridge) shadowOf((WebView) activity.findViewById(R.id.wing_game_web)).getJavascriptInterface("android");
    }

    /** The page's login with nothing stored, then a guest sign-in on the landing screen. */
    public static void guestLogin(MainActivity activity) throws Exception {
        page(activity).doLogin();
        next(activity, SdkMainActivity.class).findViewById(R.id.sdk_login_guest).performClick();
        // Login goes through the server on background threads, so this polls instead of idling
        // once.
        waitFor(() -> LocalDataSource.getInstance(activity).getCurLoginedAccount() != null);
    }

    /** The screen the activity started last, opened as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        idle();
        // Gives null when nothing was started, which fails the next line with a
        // NullPointerException; it also removes the intent from the queue.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Plays Facebook's part of a sign-in: its token and profile, then its answer to the activity. */
    public static void facebookAnswers(SdkThirdPartyActivity activity, String userId, String name) {
        // The token expires one hour from now.
        AccessToken token = new AccessToken("fb-token-" + userId, FacebookSdk.getApplicationId(), userId,
                Collections.singleton("public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000L), new Date(), null);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, name, null, null, name, null));
        activity.onSuccess(new LoginResult(token, Collections.singleton("public_profile"), Collections.emptySet()));
    }

    public static String string(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // An unknown name gives identifier 0, and getString then throws
        // Resources.NotFoundException.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the server answers on okhttp's threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 15 s of real time, idling the main looper every 20 ms so callbacks posted there
        // run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The SDK keeps process-wide singletons; a new test's application needs new ones. */
    public static void clearSingleton(Class<?> type) throws Exception {
        // The class must have a static field named INSTANCE; a null target only works for a static
        // field.
        Field field = type.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        field.set(null, null);
    }
}
