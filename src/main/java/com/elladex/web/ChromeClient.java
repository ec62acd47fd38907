package com.elladex.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows page progress in the activity's progress bar and opens the image picker for file inputs.
 */
public class ChromeClient extends WebChromeClient {

    /** The activity holding the WebView */
    private final MainActivity activity;

    /**
     * @param activity the activity holding the WebView
     */
    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /** Shows the progress in the progress bar. */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
    }

    /**
     * Keeps the callback in activity.fileUploadCallback (a pending one gets null) and starts the
     * image chooser with request code 1; MainActivity.onActivityResult delivers the choice.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        if (activity.fileUploadCallback != null) {
            activity.fileUploadCallback.onReceiveValue(null);
        }
        activity.fileUploadCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        activity.startActivityForResult(Intent.createChooser(intent, "画像選択"), 1);
        return true;
    }
}
