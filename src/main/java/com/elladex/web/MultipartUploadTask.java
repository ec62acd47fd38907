package com.elladex.web;

import android.os.AsyncTask;
import android.webkit.WebView;

import java.util.Map;

/**
 * Posts a datasend:// form (its fields, and the file at data "path" when given) to actionUrl off the
 * main thread, and shows the reply in the WebView on the main thread; the error page when the post
 * fails (no answer or a status other than 2xx).
 */
public class MultipartUploadTask extends AsyncTask<Void, Void, String> {

    /** Activity that shows the error page */
    private final MainActivity activity;

    /** WebView that shows the reply */
    private final WebView webView;

    /** Form action URL */
    private final String actionUrl;

    /** Form data */
    private final Map<String, String> data;

    /** コンストラクタ */
    public MultipartUploadTask(MainActivity activity, WebView webView, String actionUrl, Map<String, String> data) {
        this.activity = activity;
        this.webView = webView;
        this.actionUrl = actionUrl;
        this.data = data;
    }

    /** Posts the form; returns the reply body, or null on failure. */
    @Override
    protected String doInBackground(Void... params) {
        MultipartWriter writer = new MultipartWriter(activity);
        int status = writer.post(actionUrl, data);
        return (status >= 200 && status < 300) ? writer.body : null;
    }

    /** Shows the reply (or the error page) on the main thread. */
    @Override
    protected void onPostExecute(String body) {
        if (webView == null || MainActivity.webView == null) {
            return;
        }
        if (body == null) {
            activity.showErrorPage(0);
        } else {
            webView.loadDataWithBaseURL(actionUrl, body, "text/html", "UTF-8", null);
        }
    }
}
