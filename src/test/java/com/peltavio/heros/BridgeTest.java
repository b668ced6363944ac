/*
 * Checks the JavaScript bridge MainActivity gives the game page: a share that opens Facebook's
 * dialog and calls the page back, and game events sent to AppsFlyer and to Facebook app events.
 * AppsFlyerRecorder replaces AppsFlyer's trackEvent through a Robolectric shadow and records each
 * event as its name and sorted values, while Facebook events are found in Robolectric's captured
 * log. Calls are made in order because the server id and role name from earlier calls are attached
 * to later events.
 */
package com.peltavio.heros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.AppsFlyerRecorder.class)
public class BridgeTest {
    private final AppHost mHost = new AppHost();

    /** AppsFlyer has no dev key here and sends nothing: record what the app hands it. */
    @Implements(className = "com.appsflyer.AppsFlyerLibCore")
    public static class AppsFlyerRecorder {
        /**
         * Static so that whatever shadow instance Robolectric creates, tests read one shared list;
         * start clears it.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        public void trackEvent(Context context, String name, Map<String, Object> values) {
            // TreeMap sorts the values by key so the recorded text is stable, e.g. "af_login {}"
            // or "af_createrole {rolename=Hero, srvid=777}".
            sent.add(name + " " + new TreeMap<>(values));
        }
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private static MainActivity.JSBridge start() throws Exception {
        AppsFlyerRecorder.sent.clear();
        return AppHost.page(AppHost.startApp());
    }

    /**
     * Returns the first logged "Created app event" message whose _eventName matches; a miss
     * returns "none: " plus the name, so a failed assertion shows which event was absent.
     */
    private static String fbEvent(String name) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Created app event") && item.msg.contains("\"_eventName\":\"" + name + "\"")) {
                return item.msg;
            }
        }
        return "none: " + name;
    }

    @Test
    public void shareOpensFacebookDialog_successCallsPageBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        MainActivity activity = AppHost.startApp();
        AppHost.page(activity).openShare("{\"url\":\"https://game.example/share/7\"}");
        AppHost.idle();

        // The share must open FacebookActivity for result under the Share request code, with the
        // url from the page's JSON as the link.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), started.requestCode);
        assertEquals("https://game.example/share/7", NativeProtocol.getMethodArgumentsFromIntent(started.intent).getBundle("params").getString("link"));

        // Hands back Facebook's success result with an empty bundle, which must reach the page as
        // a call to zyyxShareCb with '{}'.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(started.intent, new Bundle(), null));
        AppHost.idle();
        assertEquals("javascript:window.zyyxShareCb('{}')",
                shadowOf((WebView) activity.findViewById(R.id.wing_game_web)).getLastEvaluatedJavascript());
    }

    /**
     * The server id from event_custome and the role name from updateInfo are attached to later
     * events as srvid and rolename, while af_login carries neither; the amount "499" is reported
     * as af_revenue 4.99, divided by 100, with content id, currency and quantity.
     */
    @Test
    public void gameEventsCarryServerIdAndRoleName() throws Exception {
        MainActivity.JSBridge bridge = start();
        // Debug mode with APP_EVENTS logging makes the Facebook SDK log each created event, which
        // fbEvent searches, so it is switched on before the first event.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        bridge.event_custome("severid", "777");
        bridge.updateInfo("create_role", "{\"roleName\":\"Hero\"}");
        bridge.event_login();
        bridge.event_tutorial_completion();
        bridge.event_purchase("499", "gem", "USD", "1");

        String role = "rolename=Hero, srvid=777}";
        assertEquals(List.of("af_createrole {" + role, "af_login {}", "af_usercomplete {" + role,
                "af_purchase {af_content_id=gem, af_content_type=virtual goods, af_currency=USD, af_quantity=1, af_revenue=4.99, " + role),
                AppsFlyerRecorder.sent);
        for (String name : new String[]{"fb_mobile_complete_registration", "fb_mobile_tutorial_completion", "fb_mobile_purchase"}) {
            String event = fbEvent(name);
            assertTrue(event, event.contains("\"srvid\":\"777\"") && event.contains("\"rolename\":\"Hero\""));
        }
        assertTrue(fbEvent("fb_mobile_purchase").contains("\"fb_currency\":\"USD\""));
        assertTrue(fbEvent("fb_login").startsWith("Created"));
    }

    /**
     * Two passes each set VIP 4 then 5 and levels 40 then 41, then VIP 7 and level 100 follow;
     * only the first VIP 4 and level 40 and the later VIP 7 and level 100 produce events, while
     * VIP 5, level 41 and the second pass add none.
     */
    @Test
    public void vipAndLevelEventsAreSentOnceEach() throws Exception {
        MainActivity.JSBridge bridge = start();
        bridge.event_custome("severid", "12");
        for (int i = 0; i < 2; i++) {
            bridge.updateInfo("enterGame", "{\"roleName\":\"Mage\",\"vipLivel\":\"4\"}");
            bridge.updateInfo("enterGame", "{\"roleName\":\"Mage\",\"vipLivel\":\"5\"}");
            bridge.event_level_achieved(40);
            bridge.event_level_achieved(41);
        }
        bridge.updateInfo("enterGame", "{\"roleName\":\"Mage\",\"vipLivel\":\"7\"}");
        bridge.event_level_achieved(100);
        String role = " {rolename=Mage, srvid=12}";
        assertEquals(List.of("af_VIP4" + role, "af_Level_40" + role, "af_VIP7" + role, "af_Level_100" + role),
                AppsFlyerRecorder.sent);
    }
}
