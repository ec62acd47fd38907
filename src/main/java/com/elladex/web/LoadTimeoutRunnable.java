package com.elladex.web;

import android.widget.Toast;

class LoadTimeoutRunnable implements Runnable {

    /** Holder instance */
    final MainWebViewClient holder;

    /** コンストラクタ */
    LoadTimeoutRunnable(MainWebViewClient holder) { this.holder = holder; }

    /**
     * ロードタイムアウトを検出
     *
     */
    @Override
    public void run() {

        // 読み込み開始の経過を判定
        long now = System.currentTimeMillis();
        // pageLoadStart of 0 means no load is being timed. A load older than 40 seconds (40,000
        // ms) is stopped, and resetting it to 0 keeps a repeated check from firing again.
        if (holder.activity.pageLoadStart > 0 && now > (holder.activity.pageLoadStart + 40 * 1000)) {

            // 読み込み停止
            MainActivity.webView.stopLoading();

            // ロードフラグを解除
            holder.activity.pageLoadStart = 0;

            // 進捗をリセット
            holder.activity.progressBar.setProgress(0);

            // トーストを表示
            Toast.makeText(
                    MainActivity.webView.getContext(),
                    "ネットワーク接続に失敗しました",
                    Toast.LENGTH_LONG
            ).show();

            // エラーページを表示
            holder.activity.showErrorPage(0);
        }
    }
}
