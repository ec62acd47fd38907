/*
 * Checks whether the page load recorded in activity.pageLoadStart has run past 40 seconds. If so,
 * it stops the WebView, clears the start time and the progress bar, shows a network-failure toast
 * and opens the error page.
 */
package com.elladex.web;

import android.widget.Toast;

class LoadTimeoutRunnable implements Runnable {

    /** WebViewClient whose activity times the load */
    final MainWebViewClient client;

    /** コンストラクタ */
    LoadTimeoutRunnable(MainWebViewClient client) { this.client = client; }

    /**
     * ロードタイムアウトを検出
     *
     */
    @Override
    public void run() {

        // 読み込み開始の経過を判定
        long now = System.currentTimeMillis();
        // A pageLoadStart of 0 means no load is being timed. For example, a start of 1,000,000 ms
        // times out only once now passes 1,040,000.
        if (client.activity.pageLoadStart > 0 && now > (client.activity.pageLoadStart + 40 * 1000)) {

            // 読み込み停止
            MainActivity.webView.stopLoading();

            // ロードフラグを解除
            client.activity.pageLoadStart = 0;

            // 進捗をリセット
            client.activity.progressBar.setProgress(0);

            // トーストを表示
            Toast.makeText(
                    MainActivity.webView.getContext(),
                    "ネットワーク接続に失敗しました",
                    Toast.LENGTH_LONG
            ).show();

            // エラーページを表示
            client.activity.showErrorPage(0);
        }
    }
}
