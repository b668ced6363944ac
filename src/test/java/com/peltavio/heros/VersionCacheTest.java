/*
 * Tests the game's versioned file cache. initVersionInfo takes a JSON with a version, a map URL
 * and a callback name, and writes version.txt, curVersionMap.txt and localVersionMap.txt under
 * ResManager.resPath from the map's "version path" lines. The WebView client's
 * shouldInterceptRequest serves a mapped file from its local copy when that copy is current, and
 * returns null for files outside the map, without a copy, or with a newer version. A newer file is
 * also fetched in the background and recorded in the local map. A local HttpServer serves maps and
 * js files, counts hits and can hold /js/a.js behind a latch.
 */
package com.peltavio.heros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.peltavio.heros.version.ResManager;
import com.peltavio.heros.version.VersionCompare;
import com.peltavio.heros.version.loader.MassNetLoader;
import com.peltavio.heros.version.loader.MassNetLoaderCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VersionCacheTest {
    /**
     * Path to body; a path not listed answers 200 with an empty body.
     */
    private final Map<String, String> mFiles = new ConcurrentHashMap<>();
    /**
     * Counted before the gate, so a held request already shows one hit; a path never requested has
     * no entry, hence assertNull.
     */
    private final Map<String, Integer> mHits = new ConcurrentHashMap<>();
    /**
     * One count: tests that must not hold /js/a.js open it first, and tearDown opens it so a
     * handler thread still waiting is released before the server stops.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);
    private HttpServer mHttp;
    private String mBase;
    private MainActivity mActivity;

    @After
    public void tearDown() {
        mGate.countDown();
        if (mHttp != null) {
            mHttp.stop(0);
        }
    }

    /** The game's file server; /js/a.js answers only once the gate opens. */
    private void start(String map2, String map3) throws Exception {
        // Port 0 lets the system pick a free port; mBase is built from the port actually bound.
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mHits.merge(path, 1, Integer::sum);
            try {
                if (path.equals("/js/a.js")) {
                    mGate.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = mFiles.getOrDefault(path, "").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mHttp.start();
        mBase = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        mFiles.put("/map2.txt", map2);
        mFiles.put("/map3.txt", map3);
        for (String name : new String[]{"a", "b", "c", "d"}) {
            // Each js body is its upper-case name plus 2, e.g. /js/b.js answers "B2", the content
            // a version-2 copy must have.
            mFiles.put("/js/" + name + ".js", name.toUpperCase() + "2");
        }
        // VersionCompare and MassNetLoader keep their state in statics across tests
        ((Map<?, ?>) field(VersionCompare.class, "localVersionMap").get(null)).clear();
        ((Map<?, ?>) field(VersionCompare.class, "curVersionMap").get(null)).clear();
        ((Map<?, ?>) field(MassNetLoader.class, "infos").get(null)).clear();
        field(MassNetLoader.class, "_nowLoader").set(null, null);
        mActivity = AppHost.startApp();
        mActivity.initVersionInfo("{\"version\":2,\"mapUrl\":\"" + mBase + "/map2.txt\",\"callbackName\":\"cb\"}");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A missing or unreadable file reads as an empty string, so waitFor conditions can poll before
     * the file exists.
     */
    private static String read(String name) {
        try {
            return Files.readString(new File(ResManager.resPath + name).toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Builds a request through a dynamic proxy that answers every method with the page's Uri,
     * which serves getUrl, then calls the activity's WebViewClient as the WebView would before a
     * load; null means no local copy is served.
     */
    private WebResourceResponse ask(String path) {
        WebView web = mActivity.findViewById(R.id.wing_game_web);
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(mBase + path));
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes());
    }

    /**
     * Version 2 on a first start writes its map as both the current and the local map; version 3
     * raises only js/a.js to 2, which is fetched once, recorded as "2 js/a.js" beside the kept "1
     * js/c.js", and then served as "A2" without a second hit.
     */
    @Test
    public void newerVersionStoresMap_filesLoadAndCacheByVersion() throws Exception {
        mGate.countDown();
        start("1 js/a.js\n1 js/c.js\n", "2 js/a.js\n1 js/c.js\n");
        assertTrue(mActivity.isIntercept);
        assertEquals("2", read("/version.txt"));
        assertEquals("1 js/a.js\n1 js/c.js\n", read("/curVersionMap.txt"));
        assertEquals("1 js/a.js\n1 js/c.js\n", read("/localVersionMap.txt"));

        mActivity.initVersionInfo("{\"version\":3,\"mapUrl\":\"" + mBase + "/map3.txt\",\"callbackName\":\"heroVersionReady3\"}");
        assertEquals("3", read("/version.txt"));
        assertEquals("javascript:window.heroVersionReady3()",
                shadowOf((WebView) mActivity.findViewById(R.id.wing_game_web)).getLastEvaluatedJavascript());
        assertNull(ask("/other.js")); // not in the map
        assertNull(ask("/js/c.js")); // current, but no copy here yet
        assertNull(ask("/js/a.js")); // newer: the network this time, cached for next time
        AppHost.waitFor(() -> read("/localVersionMap.txt").contains("2 js/a.js"));
        assertTrue(read("/localVersionMap.txt").contains("1 js/c.js\n"));
        assertEquals("A2", body(ask("/js/a.js")));
        assertEquals(Integer.valueOf(1), mHits.get("/js/a.js"));
        assertNull(mHits.get("/other.js"));
    }

    @Test
    public void cachedFileServedWhileNewerOnesLoadOneAfterAnother() throws Exception {
        // map2 lists a, b, c and d at version 1, and map3, made by replacing "1 " with "2 " and
        // prefixing "2 ", lists all four at version 2; with a.js held, b is asked twice yet
        // fetched once, and the cached d.js is still served.
        String files = "js/a.js\n1 js/b.js\n1 js/c.js\n1 js/d.js\n";
        start("1 " + files, "2 " + files.replace("1 ", "2 "));
        mActivity.initVersionInfo("{\"version\":3,\"mapUrl\":\"" + mBase + "/map3.txt\",\"callbackName\":\"cb\"}");
        assertNull(ask("/js/d.js"));
        AppHost.waitFor(() -> read("/js/d.js").equals("D2"));

        assertNull(ask("/js/a.js"));
        assertNull(ask("/js/b.js"));
        assertNull(ask("/js/c.js"));
        assertNull(ask("/js/b.js"));
        assertEquals("D2", body(ask("/js/d.js")));
        mGate.countDown();
        AppHost.waitFor(() -> read("/js/b.js").equals("B2") && read("/js/c.js").equals("C2"));
        for (String name : new String[]{"a", "b", "c", "d"}) {
            assertEquals(Integer.valueOf(1), mHits.get("/js/" + name + ".js"));
            assertTrue(read("/localVersionMap.txt").contains("2 js/" + name + ".js\n"));
        }
    }

    /**
     * The server is stopped before loading, so the JSON load fails; the callback must still run
     * with null data, which the initial "none yet" tells apart from no call.
     */
    @Test
    public void jsonLoadFailing_callsBackWithoutText() throws Exception {
        start("", "");
        mHttp.stop(0);
        mHttp = null;
        String[] got = {"none yet"};
        MassNetLoader.load(MassNetLoader.JSON, mBase + "/list.json", new MassNetLoaderCallback<String, Integer>() {
            public void onLoaded(String data) { got[0] = data; }
            public void onProgressUpdate(Integer percent) { }
        });
        AppHost.waitFor(() -> got[0] == null);
    }
}
