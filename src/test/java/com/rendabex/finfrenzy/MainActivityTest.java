/*
 * Checks the hub activity that a login opens. Its WebView loads the server's hub page with the
 * account and token, follows the activity's lifecycle, and obeys messages the page sends through
 * the JSBridge object. The first test uses a real login from the local server; the second builds
 * the hub straight from a hand-made intent.
 */
package com.rendabex.finfrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppHost {

    @Test
    public void hubLoadsTheServersPageForTheLogin() throws Exception {
        // A user id with an ampersand and a space shows how the hub URL escapes its query: "ann &
        // co" becomes ann%20%26%20co, with %20 rather than + for the space.
        signUp("ann & co", "p w");
        Intent login = logIn(launch(), "ann & co", "p w");
        ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class, login).setup();
        WebView view = hub.get().findViewById(R.id.webview);
        ShadowWebView webView = shadowOf(view);

        String token = login.getStringExtra("token");
        String url = Global.server_url + "/hub?username=ann%20%26%20co&password=p%20w&token=" + token;
        assertEquals(url, webView.getLastLoadedUrl());
        // The server answers 200 only when the username and token match its last login, so the
        // escaped query decodes back to the same user id.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertNotNull(webView.getJavascriptInterface("JSBridge"));
        assertTrue((hub.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        assertTrue(webView.wasOnResumeCalled());
        assertFalse(webView.wasOnPauseCalled());
        hub.pause();
        // The WebView is paused and resumed along with the activity.
        assertTrue(webView.wasOnPauseCalled());
        // a restore with saved state (a configuration change the manifest doesn't take, or after the process died)
        hub.resume().recreate().pause();
    }

    @Test
    public void bridgeTurnsTheScreenAndLogsOut() throws Exception {
        // The shadow WebView only records the URL it is asked to load, so this token need not come
        // from the server.
        Intent intent = new Intent().putExtra("username", "ann").putExtra("password", "pw").putExtra("token", "t");
        MainActivity hub = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView view = hub.findViewById(R.id.webview);
        MainActivity.JSBridge bridge = (MainActivity.JSBridge) shadowOf(view).getJavascriptInterface("JSBridge");

        bridge.sendMessageToNative("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hub.getRequestedOrientation());
        bridge.sendMessageToNative("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hub.getRequestedOrientation());

        bridge.sendMessageToNative("landscape");
        // An http link returns false, so the WebView loads it itself, and the landscape request
        // stays.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("http://127.0.0.1/page")));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hub.getRequestedOrientation());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("fb://page")));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hub.getRequestedOrientation());

        bridge.sendMessageToNative("logout");
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(hub.isFinishing());
    }

    /**
     * A fixed main-frame GET request with a gesture and no headers around the given URL, enough to
     * call shouldOverrideUrlLoading directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
