package com.elladex.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the app's tests: every script the WebView ran, its client, the prefs and the server's counts. */
@Config(shadows = AppFlowBase.Scripts.class)
public abstract class AppFlowBase extends AppTestSupport {

    static final String ERROR = "file:///android_asset/error.html";

    /** Robolectric's WebView keeping every script it is asked to run, not only the last. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /** Every script, in order. */
        static final List<String> run = new ArrayList<String>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Clears the scripts the last test recorded. */
    @Before
    public void resetScripts() {
        Scripts.run.clear();
    }

    /** The URL the WebView last loaded. */
    static String loaded() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The script the WebView last ran. */
    static String js() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** The WebView asks the app about a link; true when the app handled it. */
    static boolean open(String url) {
        return client().shouldOverrideUrlLoading(webView(), url);
    }

    /** The next activity the app started. */
    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** How many requests to path the server received. */
    int count(String path) {
        int n = 0;
        synchronized (server.received) {
            for (String[] request : server.received) {
                n += request[0].startsWith(path) ? 1 : 0;
            }
        }
        return n;
    }
}
