package com.elladex.web;

/**
 * Runs MiscUtils.fetchUniqueId with the application context rather than the activity itself.
 */
class AppContextRunnable implements Runnable {

    /** Activity instance */
    final MainActivity activity;

    /** 引数文字列 */
    final String url;

    /** コンストラクタ */
    AppContextRunnable(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    /** 実行 */
    @Override
    public void run() {

        // アプリケーションコンテキストを渡して実行
        MiscUtils.fetchUniqueId(activity.getApplicationContext(), url);
    }
}
