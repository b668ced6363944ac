/*
 * Robolectric tests of the login flows the game page starts through its doLogin bridge call: the
 * landing screen, guest, Facebook and email login, registration, the account center behind the
 * floating button, and the history list. Each test opens the app with or without AppHost's server,
 * drives screens by R ids and follows AppHost.next to the activity each click started. loggedIn
 * judges a login: the game WebView reloaded past the last counted reload, the sdk_login_result_1
 * toast, the given screens finishing, and the account LocalDataSource stores. The reload count and
 * the toast are reset after each check, so every later check sees only its own login.
 */
package com.elsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elsatia.bind.SdkBindActivity;
import com.elsatia.center.SdkCenterActivity;
import com.elsatia.common.Config;
import com.elsatia.common.SdkThirdPartyActivity;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;
import com.elsatia.history.SdkHistoryActivity;
import com.elsatia.login.SdkLoginActivity;
import com.elsatia.main.SdkMainActivity;
import com.elsatia.regist.SdkRegistActivity;
import com.elsatia.web.SdkWebPayActivity;
import com.peltavio.heros.AppHost;
import com.peltavio.heros.MainActivity;
import com.peltavio.heros.R;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppHost mHost = new AppHost();
    private MainActivity mApp;
    /**
     * Shadow of the game WebView, used to count reloads and to read the last JavaScript the app
     * evaluated in the page.
     */
    private ShadowWebView mWeb;
    /**
     * Reloads already counted by loggedIn; zeroed each time the app opens, because the new app has
     * a new WebView.
     */
    private int mReloads;

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * open(false) leaves the server down so requests fail; a later startServer lets the same
     * screen retry.
     */
    private void open(boolean server) throws Exception {
        if (server) {
            mHost.startServer();
        }
        mApp = AppHost.startApp();
        mWeb = shadowOf((WebView) mApp.findViewById(R.id.wing_game_web));
        mReloads = 0;
    }

    /** The page's script calls android.doLogin(). */
    private void doLogin() {
        // AppHost.page gives the object the page's script calls, so this acts as the page asking
        // to log in.
        AppHost.page(mApp).doLogin();
    }

    /**
     * Only valid when no usable account is stored, since then doLogin starts the landing screen.
     */
    private SdkMainActivity landing() {
        doLogin();
        return AppHost.next(mApp, SdkMainActivity.class);
    }

    private Account stored() {
        return LocalDataSource.getInstance(mApp).getCurLoginedAccount();
    }

    /** A login "as above": page reloaded, toast, screens closing; gives the stored account. */
    private Account loggedIn(Activity... screens) throws Exception {
        // Waits for a reload beyond the last counted one, then records the new count, so the next
        // call needs a fresh reload.
        AppHost.waitFor(() -> mWeb.getReloadInvocations() > mReloads);
        mReloads = mWeb.getReloadInvocations();
        assertEquals(AppHost.string("sdk_login_result_1"), ShadowToast.getTextOfLatestToast());
        for (Activity screen : screens) {
            assertTrue(screen.isFinishing());
        }
        // Clearing the toast keeps a later loggedIn or tip from matching this login's toast.
        ShadowToast.reset();
        return stored();
    }

    /**
     * Waits for the named tip, then clears it so the same tip shown again later must really appear
     * again.
     */
    private void tip(String name) throws Exception {
        AppHost.waitFor(() -> AppHost.string(name).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private Account guest() throws Exception {
        SdkMainActivity landing = landing();
        click(landing, R.id.sdk_login_guest);
        return loggedIn(landing);
    }

    private View fab() {
        // The floating button is found by its id on the window's decor view, where FloatCommonView
        // adds it; null until then.
        return mApp.getWindow().getDecorView().findViewById(R.id.sdk_float_btn);
    }

    /** The page, reloaded, logs in again; the floating button opens the account center. */
    private SdkCenterActivity center() throws Exception {
        // With no button showing, the page's login is replayed and the test waits for both the
        // button and the login JavaScript before tapping.
        if (fab() == null) {
            doLogin();
            AppHost.waitFor(() -> fab() != null && mWeb.getLastEvaluatedJavascript() != null);
        }
        fab().performClick();
        return AppHost.next(mApp, SdkCenterActivity.class);
    }

    /**
     * Clicks a button and returns the activity that click started, cast to the given type.
     */
    private <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        return AppHost.next(from, type);
    }

    private void fbClick(SdkThirdPartyActivity screen, String id, String name) {
        screen.findViewById(R.id.sdk_login_facebook).performClick();
        // The Facebook tap must start an activity; reading it also takes it off the queue, so
        // later reads see only newer starts.
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        AppHost.facebookAnswers(screen, id, name);
    }

    private void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private void click(Activity screen, int button) {
        screen.findViewById(button).performClick();
    }

    /**
     * Reaches login through the center's change-user button, which opens login while only the
     * guest is stored; with a second account it opens history instead.
     */
    private SdkLoginActivity loginScreen() throws Exception {
        guest();
        return open(center(), R.id.sdk_center_changeuser, SdkLoginActivity.class);
    }

    /**
     * Without a stored account doLogin opens the landing; with one it refreshes the token for the
     * same user, shows the success toast and the floating button, and calls
     * window.g2b.onLoginSuccess in the page; against a fresh server the stored account and token
     * are used as they are.
     */
    @Test
    public void gameLogin_landingWithoutAccount_refreshWithStoredOne_storedOneWhenRefreshFails() throws Exception {
        open(true);
        Account first = guest(); // nothing stored: doLogin opens the landing screen

        doLogin();
        AppHost.waitFor(() -> mWeb.getLastEvaluatedJavascript() != null);
        Account refreshed = stored();
        assertEquals(first.getUserId(), refreshed.getUserId());
        assertNotEquals(first.getToken(), refreshed.getToken());
        assertEquals(AppHost.string("sdk_login_result_1"), ShadowToast.getTextOfLatestToast());
        assertNotNull(fab());
        // Built from the refreshed account: user 42 with token "t" gives
        // javascript:window.g2b.onLoginSuccess("42", 0, "t").
        assertEquals("javascript:window.g2b.onLoginSuccess(\"" + refreshed.getUserId() + "\", 0, \"" + refreshed.getToken() + "\")",
                mWeb.getLastEvaluatedJavascript());

        // a new server does not know the token: the app started again logs in with the stored account
        mHost.stop();
        // A new app on a new server: the stored account carries over, the server's state does not.
        open(true);
        doLogin();
        AppHost.waitFor(() -> fab() != null && mWeb.getLastEvaluatedJavascript() != null);
        assertEquals("javascript:window.g2b.onLoginSuccess(\"" + refreshed.getUserId() + "\", 0, \"" + refreshed.getToken() + "\")",
                mWeb.getLastEvaluatedJavascript());
        // The token kept is the one stored before the restart, unchanged.
        assertEquals(refreshed.getToken(), stored().getToken());
    }

    /**
     * Setting the stored guest's expiry to now makes it expired; doLogin then removes it, leaving
     * no current account and an empty list, and opens the landing.
     */
    @Test
    public void gameLogin_allStoredAccountsExpired_noneKeptAndLandingOpens() throws Exception {
        open(true);
        Account account = guest();
        // Expiry is in seconds since the epoch, hence the division of currentTimeMillis by 1000.
        account.setExpiredTime(System.currentTimeMillis() / 1000);
        LocalDataSource.getInstance(mApp).saveCurLoginedAccount(account);

        landing();
        assertNull(stored());
        assertEquals(0, LocalDataSource.getInstance(mApp).getAllAccounts().size());
    }

    /**
     * With no server the guest button tips sdk_login_result_3, keeps the landing open and stores
     * nothing; once the server starts, the same button signs in with the nickname "Guest" plus the
     * user id, e.g. "Guest42".
     */
    @Test
    public void guestLogin_refusedWithoutServer_thenSignsIn() throws Exception {
        open(false);
        SdkMainActivity landing = landing();
        click(landing, R.id.sdk_login_guest);
        tip("sdk_login_result_3");
        assertFalse(landing.isFinishing());
        assertNull(stored());

        mHost.startServer();
        click(landing, R.id.sdk_login_guest);
        Account account = loggedIn(landing);
        assertEquals("Guest" + account.getUserId(), account.getNickname());
    }

    /**
     * Facebook login from the landing: refused with sdk_login_result_3 while the server is down,
     * then stores "Fay" as the nickname once it is up.
     */
    @Test
    public void facebookLogin_onLanding_refusedWithoutServer_thenSignsIn() throws Exception {
        open(false);
        SdkMainActivity landing = landing();
        fbClick(landing, "fb-1", "Fay");
        tip("sdk_login_result_3");
        assertNull(stored());

        mHost.startServer();
        fbClick(landing, "fb-1", "Fay");
        assertEquals("Fay", loggedIn(landing).getNickname());
    }

    /**
     * An account made directly through RemoteDataSource with pw_1 refuses pw_2 and keeps the login
     * screen open; pw_1 then signs in, and the stored nickname is the email address.
     */
    @Test
    public void emailLogin_onLoginScreen_refusedForWrongPassword_thenSignsIn() throws Exception {
        open(true);
        // A mutable holder the anonymous callback can set, since captured locals must be
        // effectively final.
        AtomicBoolean signedUp = new AtomicBoolean();
        RemoteDataSource.getInstance(new Config(mApp)).signupWithEmail("eve@mail.io", "pw_1", new RemoteDataSourceCallback.ILoginCB() {
            public void onSuccess(Account account) {
                signedUp.set(true);
            }

            public void onFailure() {
            }
        });
        AppHost.waitFor(signedUp::get);
        SdkLoginActivity login = loginScreen();
        type(login, R.id.sdk_login_username, "eve@mail.io");
        type(login, R.id.sdk_login_password, "pw_2");
        click(login, R.id.sdk_login_submit);
        tip("sdk_login_result_3");
        assertFalse(login.isFinishing());

        type(login, R.id.sdk_login_password, "pw_1");
        click(login, R.id.sdk_login_submit);
        assertEquals("eve@mail.io", loggedIn(login).getNickname());
    }

    /**
     * Registration: the agreement text holds two links that open their pages, and a ticked box
     * with a valid email and password signs up, logs in and closes both the login and registration
     * screens.
     */
    @Test
    public void registration_agreementLinksOpenTheirPages_goodInputSignsUpAndLogsIn() throws Exception {
        open(true);
        SdkLoginActivity login = loginScreen();
        SdkRegistActivity regist = open(login, R.id.sdk_login_regist, SdkRegistActivity.class);
        Spanned rule = (Spanned) ((TextView) regist.findViewById(R.id.sdk_regist_rule_content)).getText();
        ClickableSpan[] links = rule.getSpans(0, rule.length(), ClickableSpan.class);
        Config config = new Config(mApp);
        String[] urls = {config.getUserAgreementUrl(), config.getPrivacyUrl()};
        // The first link opens the user agreement URL and the second the privacy URL, each in
        // SdkWebPayActivity under the "url" extra.
        for (int i = 0; i < 2; i++) {
            links[i].onClick(null);
            Intent web = shadowOf(regist).getNextStartedActivity();
            assertEquals(SdkWebPayActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], web.getStringExtra("url"));
        }

        ((CheckBox) regist.findViewById(R.id.sdk_regist_rule_checkbox)).setChecked(true);
        type(regist, R.id.sdk_regist_username, "reg@mail.io");
        type(regist, R.id.sdk_regist_password, "pw_123");
        click(regist, R.id.sdk_regist_submit);
        assertEquals("reg@mail.io", loggedIn(login, regist).getNickname());
    }

    /**
     * The center shows the uid; bind opens the bind screen; change-user opens login while one
     * account is stored, and history once a second account has logged in.
     */
    @Test
    public void center_showsUid_bindOpensBind_changeUserOpensLoginThenHistory() throws Exception {
        open(true);
        guest();
        SdkCenterActivity center = center();
        assertEquals(mApp.getString(R.string.sdk_center_uid, stored().getUserId()),
                ((TextView) center.findViewById(R.id.sdk_center_uid_txt)).getText().toString());
        open(center, R.id.sdk_center_bind, SdkBindActivity.class);

        SdkLoginActivity login = open(center, R.id.sdk_center_changeuser, SdkLoginActivity.class);
        fbClick(login, "fb-2", "Finn");
        // Logging in from login closes the center as well, so the next center() call starts a new
        // one.
        assertEquals("Finn", loggedIn(center, login).getNickname());
        open(center(), R.id.sdk_center_changeuser, SdkHistoryActivity.class);
    }

    /**
     * Two stored accounts are listed in login order, guest at row 0 and Hal at row 1, whose "uid"
     * entry holds the nickname; tapping the guest logs it in again with a new token.
     */
    @Test
    public void history_listsAccounts_tapLogsInWithItsToken_changeOpensLogin() throws Exception {
        open(true);
        SdkLoginActivity login = loginScreen();
        Account guest = stored();
        fbClick(login, "fb-3", "Hal");
        loggedIn(login);
        SdkHistoryActivity history = open(center(), R.id.sdk_center_changeuser, SdkHistoryActivity.class);
        ListView list = history.findViewById(R.id.sdk_history_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hal", ((Map<?, ?>) list.getAdapter().getItem(1)).get("uid"));
        // Change opens login, but the history screen stays and still takes the row tap below.
        open(history, R.id.sdk_history_change, SdkLoginActivity.class);

        // Passing row 0's own view simulates a tap on the guest's row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Account account = loggedIn(history);
        assertEquals(guest.getUserId(), account.getUserId());
        assertNotEquals(guest.getToken(), account.getToken());
    }

    /**
     * Every tip comes before a request. Login: an empty name tips sdk_login_hint_username_ok,
     * "eve" fails the email format, a valid email without password gets the password hint.
     * Registration: an unticked box is checked first, then "eve@" fails the name check, and
     * "pw-123" is refused while "pw_123" passes elsewhere.
     */
    @Test
    public void inputRules_loginAndRegistrationTipsStopBeforeTheServer() throws Exception {
        open(true);
        SdkLoginActivity login = loginScreen();
        Account guest = stored();
        click(login, R.id.sdk_login_submit);
        tip("sdk_login_hint_username_ok");
        type(login, R.id.sdk_login_username, "eve");
        click(login, R.id.sdk_login_submit);
        tip("sdk_bind_email_not_email");
        type(login, R.id.sdk_login_username, "eve@mail.io");
        click(login, R.id.sdk_login_submit);
        tip("sdk_login_hint_password_ok");

        SdkRegistActivity regist = open(login, R.id.sdk_login_regist, SdkRegistActivity.class);
        type(regist, R.id.sdk_regist_username, "eve@");
        type(regist, R.id.sdk_regist_password, "pw_123");
        click(regist, R.id.sdk_regist_submit);
        tip("sdk_regist_check");
        ((CheckBox) regist.findViewById(R.id.sdk_regist_rule_checkbox)).setChecked(true);
        click(regist, R.id.sdk_regist_submit);
        tip("sdk_login_hint_username_ok1");
        type(regist, R.id.sdk_regist_username, "eve@mail.io");
        type(regist, R.id.sdk_regist_password, "pw-123");
        click(regist, R.id.sdk_regist_submit);
        tip("sdk_login_hint_password_ok");

        // Lets pending work run so any late close would show before the screens are checked.
        AppHost.idle();
        assertFalse(regist.isFinishing() || login.isFinishing());
        // The stored guest token is unchanged, so none of the refused attempts replaced the stored
        // account.
        assertEquals(guest.getToken(), stored().getToken());
    }
}
