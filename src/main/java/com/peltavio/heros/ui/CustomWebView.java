/*
 * Hosts the game in a WebView whose client hands every request to intercept, which decides between
 * the network, the local copy and a background download. It reads shared static state: Global.main
 * for the isIntercept switch, VersionCompare for a per-path version and ResManager.resPath for
 * where cached files live. The checks run in a fixed order: interception off or no path, then a
 * "pass" version, then an empty version for a local read, else a download. Returning null from
 * intercept always leaves the WebView to fetch the URL itself.
 */
package com.peltavio.heros.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltavio.heros.version.FileUtils;
import com.peltavio.heros.version.Global;
import com.peltavio.heros.version.ResManager;
import com.peltavio.heros.version.VersionCompare;
import com.peltavio.heros.version.loader.MassNetLoader;
import com.peltavio.heros.version.loader.MassNetLoaderCallback;
import com.peltavio.heros.version.loader.NetLoaderInfo;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * The game's web view: once the version check has set isIntercept, game files whose version is
 * current come from the local cache, newer ones load from the network and are cached for next time.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // shouldInterceptRequest runs on a WebView worker thread rather than the UI
                // thread, so intercept and the state it reads are used off the main thread.
                return intercept(request.getUrl().toString(), request.getUrl().getPath());
            }
        });
    }

    private WebResourceResponse intercept(final String url, final String path) {
        // Global.main must be set before the first request arrives, or this read throws
        // NullPointerException.
        if (!Global.main.isIntercept || path == null) {
            return null;
        }
        final String version = VersionCompare.getVersion(path);
        if (version.equals("pass")) {
            return null;
        }
        if (version.isEmpty()) {
            byte[] data = ResManager.getRes(path);
            // getRes gives an empty array when neither resPath nor the bundled assets hold the
            // file, so the request falls through to the network.
            if (data.length == 0) {
                return null;
            }
            // The MIME type is guessed from the URL's extension, e.g. ".../js/main.js" gives "js"
            // and so "application/javascript"; an unknown extension gives a null type, and the
            // encoding is left null.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            return new WebResourceResponse(mime, null, new ByteArrayInputStream(data));
        }
        // The download runs alongside the page's own request; this method still returns null, so
        // the page uses the network copy now and a later request can find the cached file.
        MassNetLoader.load(MassNetLoader.BYTEARRAY, url, new MassNetLoaderCallback<NetLoaderInfo, Integer>() {
            @Override
            public void onLoaded(NetLoaderInfo info) {
                if (info.error || info.buf == null) {
                    return;
                }
                // path keeps its leading slash here, matching how ResManager.getRes joins resPath
                // and path.
                FileUtils.writeFile(new File(ResManager.resPath + path), info.buf);
                // The version key is the path without its leading slash, e.g. "/js/a.js" is
                // recorded as "js/a.js", and it is recorded only after writeFile returns.
                VersionCompare.updateVersion(path.replaceFirst("^/", ""), version);
                Log.d("CustomWebView", "cached " + path + " version " + version);
            }

            @Override
            public void onProgressUpdate(Integer percent) {
            }
        });
        return null;
    }

    public void clearWebCache() {
        // clearCache(true) also deletes the cache's files on disk; clearHistory drops the back and
        // forward list.
        clearCache(true);
        clearHistory();
    }
}
