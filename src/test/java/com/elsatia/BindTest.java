/*
 * Robolectric tests of account binding and instant-game login against a server that AppHost
 * starts, with results read back from the account LocalDataSource stores as logged in. Helpers
 * start the app, sign in as guest, make rival accounts directly through RemoteDataSource, and
 * drive the bind, email-bind and instant-game screens by resource-id name. Progress shows through
 * the latest dialog, taken as the loading spinner, and the latest toast, both polled through
 * AppHost.waitFor. tearDown stops the host after every test, passing or failing.
 */
package com.elsatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elsatia.bind.SdkBindActivity;
import com.elsatia.bind.SdkBindEmailActivity;
import com.elsatia.common.Config;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;
import com.elsatia.instant.SdkInstantGameActivity;
import com.peltavio.heros.AppHost;
import com.peltavio.heros.MainActivity;
import com.peltavio.heros.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BindTest {
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Bind flags, nickname and user id in these tests are all read from this stored account.
     */
    private static Account cur() {
        return LocalDataSource.getInstance(RuntimeEnvironment.getApplication()).getCurLoginedAccount();
    }

    /**
     * Looks the view id up by its name in the activity's package, so SDK ids need no R constants
     * here.
     */
    private static View view(Activity a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    /**
     * The most recent dialog stands for the loading spinner; this throws NullPointerException if
     * no dialog has been shown yet, so call it only after a request has started.
     */
    private static boolean spinner() {
        return ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Waits until the latest toast shows the named string, then requires the spinner to be hidden,
     * so a tip must not appear while loading is still showing.
     */
    private static void toast(String name) throws Exception {
        AppHost.waitFor(() -> AppHost.string(name).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(spinner());
    }

    private MainActivity start() throws Exception {
        // The server is started and RemoteDataSource's singleton cleared before startApp, in that
        // order.
        mHost.startServer();
        AppHost.clearSingleton(RemoteDataSource.class);
        return AppHost.startApp();
    }

    /** Starts the app and signs in as guest through the landing screen. */
    private MainActivity guest() throws Exception {
        MainActivity main = start();
        AppHost.guestLogin(main);
        return main;
    }

    private static RemoteDataSource remote() {
        // A Config built from the app's string resources, the same source the app reads its
        // settings from.
        return RemoteDataSource.getInstance(new Config(RuntimeEnvironment.getApplication()));
    }

    /**
     * Only onSuccess sets done[0]; a failure leaves it false, so the waitFor polling on it never
     * sees success.
     */
    private static RemoteDataSourceCallback.ILoginCB signedIn(boolean[] done) {
        return new RemoteDataSourceCallback.ILoginCB() {
            public void onSuccess(Account a) { done[0] = true; }
            public void onFailure() { }
        };
    }

    /**
     * Opens a bind screen, taps Facebook and feeds the given id and name through
     * AppHost.facebookAnswers; the spinner must already be up, before the server replies.
     */
    private static SdkBindActivity bindFb(String fbId, String name) {
        SdkBindActivity bind = Robolectric.buildActivity(SdkBindActivity.class).setup().get();
        view(bind, "sdk_bind_fb").performClick();
        AppHost.facebookAnswers(bind, fbId, name);
        assertTrue(spinner());
        return bind;
    }

    /**
     * An id that already owns an account ("fb-1", signed in directly as Bob) is refused; a fresh
     * id ("fb-2") binds, stores the nickname "Facebook: Ann", hides the bind button, and a newly
     * opened bind screen shows the same state.
     */
    @Test
    public void bindFacebook_refusedWhenIdOwnedByAnotherAccount() throws Exception {
        guest();
        boolean[] other = {false};
        // fb-1 is signed in through RemoteDataSource directly, not the screens, so the guest stays
        // the one the UI binds against.
        remote().signinWithFb("fb-1", "Bob", signedIn(other));
        AppHost.waitFor(() -> other[0]);

        bindFb("fb-1", "Bob");
        toast("sdk_bind_fail");
        // The refused bind leaves the Facebook flag at 0.
        assertEquals(0, cur().getBindFacebook());

        SdkBindActivity bind = bindFb("fb-2", "Ann");
        TextView status = (TextView) view(bind, "sdk_bind_fb_status");
        // Right after binding, the status shows the raw Facebook name "Ann", while the stored
        // nickname carries the "Facebook: " prefix.
        AppHost.waitFor(() -> "Ann".equals(status.getText().toString()));
        assertFalse(spinner());
        assertEquals(View.GONE, view(bind, "sdk_bind_fb_bind").getVisibility());
        assertEquals(1, cur().getBindFacebook());
        assertEquals("Facebook: Ann", cur().getNickname());

        // A second bind screen must already show "Facebook: Ann" and hide the bind button, so the
        // bound state survives reopening the screen.
        SdkBindActivity again = Robolectric.buildActivity(SdkBindActivity.class).setup().get();
        AppHost.idle();
        assertEquals("Facebook: Ann", ((TextView) view(again, "sdk_bind_fb_status")).getText().toString());
        assertEquals(View.GONE, view(again, "sdk_bind_fb_bind").getVisibility());
    }

    private static void submitEmail(Activity a, String email) {
        ((EditText) view(a, "sdk_bind_email_address")).setText(email);
        view(a, "sdk_bind_email_submit").performClick();
    }

    /**
     * Three submits on one screen: a malformed address is refused by the format check, an address
     * already signed up is refused by the server, and a free address binds and closes the screen.
     */
    @Test
    public void bindEmail_checksFormat_refusesTakenEmail_bindsAndCloses() throws Exception {
        guest();
        boolean[] other = {false};
        remote().signupWithEmail("taken@example.com", "pw123456", signedIn(other));
        AppHost.waitFor(() -> other[0]);
        SdkBindEmailActivity bind = Robolectric.buildActivity(SdkBindEmailActivity.class).setup().get();

        submitEmail(bind, "not-an-email");
        // The format tip is read right after idling, with no wait for a spinner, because the
        // format check happens before any request is sent.
        AppHost.idle();
        assertEquals(AppHost.string("sdk_bind_email_not_email"), ShadowToast.getTextOfLatestToast());

        submitEmail(bind, "taken@example.com");
        assertTrue(spinner());
        toast("sdk_bind_fail");
        assertEquals(0, cur().getBindEmail());
        // After the server refuses, the screen stays open for another try and the email flag stays
        // 0.
        assertFalse(bind.isFinishing());

        submitEmail(bind, "mine@example.com");
        // The screen closing marks success; the spinner and the stored flag are checked only after
        // that.
        AppHost.waitFor(bind::isFinishing);
        assertFalse(spinner());
        assertEquals(1, cur().getBindEmail());
    }

    /**
     * With the server up but nothing stored, Facebook and email binding each tip sdk_bind_fail;
     * the email screen stays open and no dialog is ever shown, so neither path reaches loading.
     */
    @Test
    public void bindFacebookAndEmail_withoutStoredAccount_failWithTip() throws Exception {
        start();
        SdkBindActivity bind = Robolectric.buildActivity(SdkBindActivity.class).setup().get();
        view(bind, "sdk_bind_fb").performClick();
        AppHost.facebookAnswers(bind, "fb-3", "Cy");
        AppHost.idle();
        assertEquals(AppHost.string("sdk_bind_fail"), ShadowToast.getTextOfLatestToast());

        // Clearing the toast here stops the email check from passing on the toast left by the
        // Facebook attempt.
        ShadowToast.reset();
        SdkBindEmailActivity email = Robolectric.buildActivity(SdkBindEmailActivity.class).setup().get();
        submitEmail(email, "mine@example.com");
        AppHost.idle();
        assertEquals(AppHost.string("sdk_bind_fail"), ShadowToast.getTextOfLatestToast());
        assertFalse(email.isFinishing());
        // getLatestDialog is null only when no dialog has been shown in this test, the Facebook
        // attempt included.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Enters an instant-game id and submits; the spinner must appear at once.
     */
    private static SdkInstantGameActivity instant(String id) {
        SdkInstantGameActivity a = Robolectric.buildActivity(SdkInstantGameActivity.class).setup().get();
        ((EditText) view(a, "sdk_instant_game_id")).setText(id);
        view(a, "sdk_instant_game_submit").performClick();
        assertTrue(spinner());
        return a;
    }

    /**
     * An instant-game id signs in, reloads the game page once and closes the screen; the same id
     * again gives the same user id; with the server stopped, login tips sdk_login_result_3 and the
     * screen stays open.
     */
    @Test
    public void instantGameLogin_signsInSameUserAgain_failureTips() throws Exception {
        MainActivity main = start();
        WebView web = main.findViewById(R.id.wing_game_web);
        // The reload count is read before any login, so exactly one more reload can be checked
        // afterwards.
        int reloads = shadowOf(web).getReloadInvocations();

        SdkInstantGameActivity first = instant("ig-7");
        // Waits for both the stored account and the closing screen before the toast and reload
        // count are checked.
        AppHost.waitFor(() -> cur() != null && first.isFinishing());
        toast("sdk_login_result_1");
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        String user = cur().getUserId();

        SdkInstantGameActivity second = instant("ig-7");
        AppHost.waitFor(second::isFinishing);
        // Signing in twice with "ig-7" must keep the same user id, not make a new account.
        assertEquals(user, cur().getUserId());

        // Only the server stops; the app and the stored account from the earlier logins are kept.
        mHost.server().stop();
        SdkInstantGameActivity third = instant("ig-7");
        toast("sdk_login_result_3");
        assertFalse(third.isFinishing());
    }
}
