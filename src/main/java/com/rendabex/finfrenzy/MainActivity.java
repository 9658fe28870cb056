/*
 * Shows the server's hub page in a fullscreen WebView. The hub URL is built from the server base
 * and the username, password and token extras sent by LoginActivity, and the WebView is set up and
 * loaded on first creation. Page scripts call back through JSBridge to switch orientation or, on
 * "logout", destroy the WebView and finish the activity. Lifecycle callbacks pause and resume the
 * WebView along with its timers.
 */
package com.rendabex.finfrenzy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    View decorView;
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();
        // Same rule as in LoginActivity: when all hide flags have been cleared, they are applied
        // again.
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    decorView.setSystemUiVisibility(hideSystemBars());
            }
        });

        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // Uri.encode percent-encodes each value, so a password such as "a&b" becomes "a%26b" and
        // does not break the query into extra parameters.
        String username = Uri.encode(intent.getStringExtra("username"));
        String password = Uri.encode(intent.getStringExtra("password"));
        String token = Uri.encode(intent.getStringExtra("token"));
        String strURL = String.format("%s%s?username=%s&password=%s&token=%s", Global.server_url, Global.hub_url, username, password, token);
        mWebView = findViewById(R.id.webview);
        // Runs only on first creation; when the activity is recreated with saved state, onCreate
        // neither configures the new WebView nor loads the URL.
        if (savedInstanceState == null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mWebView.setBackgroundColor(Color.parseColor("#000000"));
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    // Sends page console output to logcat with its source line; returning true
                    // marks the message as handled.
                    Log.d("FinFrenzy", cm.message() + " line: " + cm.lineNumber());
                    return true;
                }

                @Override
                public Bitmap getDefaultVideoPoster() {
                    // A 1×1 transparent bitmap is returned as the default video poster, so nothing
                    // visible is drawn before a video starts.
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request.getUrl().toString().startsWith("fb://")) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);

            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                webSettings.setForceDark(WebSettings.FORCE_DARK_ON);
            }

            // Makes a JSBridge instance available to page scripts as window.JSBridge; only its
            // @JavascriptInterface method can be called from JavaScript.
            mWebView.addJavascriptInterface(new JSBridge(), "JSBridge");

            // Uses cached resources whenever they exist, even expired ones, and goes to the
            // network only for resources that are not cached.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            mWebView.loadUrl(strURL);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            decorView.setSystemUiVisibility(hideSystemBars());
    }

    private int hideSystemBars() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Called only from the "logout" message just before finish(); once destroy() has run, this
     * WebView must not be used again.
     */
    private void destroyWebView() {
        mWebView.onPause();
        mWebView.removeAllViews();
        mWebView.pauseTimers();
        mWebView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers stops JavaScript timers for every WebView in the process, so it is paired
        // with resumeTimers in onPostResume.
        mWebView.onPause();
        mWebView.pauseTimers();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    /**
     * Methods called from JavaScript run on a WebView background thread, not the UI thread, which
     * is why the work is posted through runOnUiThread.
     */
    class JSBridge {

        @JavascriptInterface
        public void sendMessageToNative(String message) {
            runOnUiThread(() -> {
                // Recognises "logout", "portrait" and "landscape"; any other message is only
                // logged.
                if (message.equals("logout")) {
                    destroyWebView();
                    finish();
                } else if (message.equals("portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (message.equals("landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                Log.d("FinFrenzy", "Message from javascript: " + message);
            });
        }
    }
}
