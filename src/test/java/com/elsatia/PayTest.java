/*
 * Drives the SDK's payment paths under Robolectric: Google Play purchases through the billing
 * service AppHost binds, refused payments, an item left owned at the store, and the two web-pay
 * activities. Each test starts the account server and the app, signs in a guest where a purchase
 * should go through, and calls the game page's doPay bridge method. It then feeds the store's
 * reply back to MainActivity under request code 1001. Outcomes are read from mGot, which the SdkCB
 * registered in start fills, together with the server's order count and the store's owned
 * purchases.
 */
package com.elsatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elsatia.common.Config;
import com.elsatia.common.Global;
import com.elsatia.web.SdkWebPayActivity;
import com.elsatia.web.SdkWebPayPalActivity;
import com.peltavio.heros.AppHost;
import com.peltavio.heros.MainActivity;
import com.peltavio.heros.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private final AppHost mHost = new AppHost();
    /**
     * Synchronized because the test thread reads it while SDK callbacks add to it; entries read
     * "ok sku order" or "fail sku", so toString gives the form the assertions compare, such as [ok
     * heroslibao77 ORD1].
     */
    private final List<String> mGot = Collections.synchronizedList(new ArrayList<>());
    private final SdkCB mCb = new SdkCB() {
        public void onLoginSuccess(String user, String token) {}
        public void onLoginFailure() {}
        public void onChangeUser(String user, String token) {}
        public void onPaySuccess(String sku, String order) { mGot.add("ok " + sku + " " + order); }
        public void onPayFailure(String sku) { mGot.add("fail " + sku); }
    };

    @After
    public void tearDown() {
        mHost.stop();
    }

    private MainActivity start() throws Exception {
        mHost.startServer();
        MainActivity a = AppHost.startApp();
        Global.getInstance().setSdkCB(mCb);
        return a;
    }

    /** The store's answer handed to the buy intent's requester. */
    private static void answer(MainActivity a) {
        // The result is what the store returns for the pending buy intent; 1001 matches the
        // request code the first test asserts on the intent sender request.
        ActivityResult r = AppHost.store().completePurchase();
        shadowOf(a).callOnActivityResult(1001, r.getResultCode(), r.getResultData());
    }

    /**
     * A guest buys a vip item with id 77, reported as heroslibao77; after the paid answer the SDK
     * reports order ORD1, the server holds exactly one order, and nothing stays owned, so the item
     * was consumed.
     */
    @Test
    public void googlePlayPayConsumesChecksOutAndReportsOrder() throws Exception {
        MainActivity a = start();
        AppHost.guestLogin(a);
        AppHost.store().sell("heroslibao77", "$4.99", 4990000, "USD", "Gift");
        AppHost.page(a).doPay("77", "c1", "349999", "Gift", 499, "vip");
        IntentSenderRequest req = shadowOf(a).getLastIntentSenderRequest();
        assertEquals(1001, req.requestCode);
        AppHost.store().setPaid(true);
        answer(a);
        AppHost.waitFor(() -> !mGot.isEmpty());
        assertEquals("[ok heroslibao77 ORD1]", mGot.toString());
        assertEquals(1, mHost.server().orderCount());
        assertEquals(0, owned(a));
    }

    /**
     * Three refusals: with no account signed in no buy intent is launched, a fund item with id 2
     * that the store does not sell launches none either, and an unpaid answer fails; the expected
     * strings show the SKU built from type and id, e.g. topup with id 1 becomes herostopup1.
     */
    @Test
    public void payFailsWithoutAccountUnknownSkuUnpaid_refusedCheckoutReportsNothing() throws Exception {
        MainActivity a = start();
        AppHost.store().sell("herostopup1", "$0.99", 990000, "USD", "Gems");
        AppHost.page(a).doPay("1", "c1", "349999", "Gems", 99, "topup");
        assertNull(shadowOf(a).getLastIntentSenderRequest());
        AppHost.guestLogin(a);
        AppHost.page(a).doPay("2", "c1", "349999", "Fund", 99, "fund");
        assertNull(shadowOf(a).getLastIntentSenderRequest());
        AppHost.page(a).doPay("1", "c1", "349999", "Gems", 99, "topup");
        answer(a);
        assertEquals("[fail herostopup1, fail herosfund2, fail herostopup1]", mGot.toString());

        mGot.clear();
        mHost.server().stop();
        AppHost.page(a).doPay("1", "c1", "349999", "Gems", 99, "topup");
        AppHost.store().setPaid(true);
        answer(a);
        // The owned list empties even though the stopped server cannot check the purchase out, so
        // the item is still consumed.
        AppHost.waitFor(() -> owned(a) == 0);
        // The sleep and the final idle give any late report time to land before asserting that
        // none came.
        Thread.sleep(1000);
        AppHost.idle();
        assertTrue(mGot.isEmpty());
        assertEquals(0, mHost.server().orderCount());
    }

    /**
     * Counts owned in-app purchases with billing API version 3 and no continuation token; checked
     * exceptions become AssertionError so this can run inside waitFor's BooleanSupplier.
     */
    private static int owned(Activity a) {
        try {
            return AppHost.store().getPurchases(3, a.getPackageName(), "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A purchase completed at the store whose answer never reached the app stays owned, so the
     * next doPay for it fails at once with no new buy intent; re-running Sdk.init consumes it, and
     * only then does the same doPay launch a fresh buy intent.
     */
    @Test
    public void ownedItemIsConsumedWhenBillingConnects() throws Exception {
        MainActivity a = start();
        AppHost.guestLogin(a);
        AppHost.store().sell("herostopup5", "$0.99", 990000, "USD", "Gems");
        AppHost.page(a).doPay("5", "c1", "349999", "Gems", 99, "topup");
        IntentSenderRequest first = shadowOf(a).getLastIntentSenderRequest();
        AppHost.store().setPaid(true);
        AppHost.store().completePurchase(); // bought at the store, the answer never reached the app
        AppHost.page(a).doPay("5", "c1", "349999", "Gems", 99, "topup");
        assertEquals("[fail herostopup5]", mGot.toString());
        assertSame(first, shadowOf(a).getLastIntentSenderRequest());

        Sdk.getInstance().init(a, mCb);
        AppHost.idle();
        assertEquals(0, owned(a));
        AppHost.page(a).doPay("5", "c1", "349999", "Gems", 99, "topup");
        assertNotSame(first, shadowOf(a).getLastIntentSenderRequest());
        assertEquals(1, mGot.size());
    }

    @Test
    public void webPayReturnsPageResultToGame() throws Exception {
        MainActivity a = start();
        assertEquals("[ok sku9 T9]", webPay(a, 0).toString());
        assertEquals("[fail sku9]", webPay(a, 1).toString());
        assertEquals("[fail sku9]", webPay(a, 2).toString());
    }

    /** Opens web pay for result and ends it by the page's success (0), its failure (1) or the back key (2). */
    private List<String> webPay(MainActivity a, int how) {
        // mGot is cleared and then returned itself, so each result must be read before the next
        // webPay call clears it.
        mGot.clear();
        a.startActivityForResult(new Intent(a, SdkWebPayActivity.class).putExtra("url", "https://pay.example/p?o=T9")
                .putExtra("sku", "sku9").putExtra("order", "T9"), 5678);
        SdkWebPayActivity w = AppHost.next(a, SdkWebPayActivity.class);
        assertEquals("https://pay.example/p?o=T9", shadowOf((WebView) w.findViewById(R.id.sdk_webview)).getLastLoadedUrl());
        if (how == 0) w.onOtherPaySuccess();
        else if (how == 1) w.onOtherPayFail();
        else w.onBackPressed();
        AppHost.idle();
        assertTrue(w.isFinishing());
        // receiveResult matches the result to the request that started w, so MainActivity's
        // onActivityResult sees code 5678 with the screen's result intent.
        shadowOf(a).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        return mGot;
    }

    /**
     * Query values follow the extras in the order sku, cid, sid, addition, uid, aid and are
     * URL-encoded: "herostopup 3" becomes herostopup+3, "c&1" becomes c%261, the int 7 becomes
     * "7", and addition appears in the transformed form shown, not as given.
     */
    @Test
    public void payPalLoadsCheckoutUrlBuiltFromExtras() throws Exception {
        start();
        Intent i = new Intent().putExtra("sku", "herostopup 3").putExtra("cid", "c&1").putExtra("sid", "349999")
                .putExtra("addition", "Gems?").putExtra("uid", "100001").putExtra("aid", 7);
        Activity p = Robolectric.buildActivity(SdkWebPayPalActivity.class, i).setup().get();
        WebView web = (WebView) ((ViewGroup) p.findViewById(R.id.sdk_webview_container)).getChildAt(0);
        assertEquals(new Config(p).getServerUrl() + "/java/checkout/paypal/start?sku=herostopup+3&cid=c%261&sid=349999"
                + "&addition=R2Vtcz8%3D&uid=100001&aid=7", shadowOf(web).getLastLoadedUrl());
    }
}
