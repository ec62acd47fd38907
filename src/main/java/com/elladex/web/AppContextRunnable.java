/*
 * Runs MiscUtils.fetchUniqueId with the push token and the activity's application context, so the
 * work holds no reference to the activity itself.
 */
package com.elladex.web;

class AppContextRunnable implements Runnable {

    /** Activity instance */
    final MainActivity activity;

    /** Push token */
    final String token;

    /** コンストラクタ */
    AppContextRunnable(MainActivity activity, String token) {
        this.activity = activity;
        this.token = token;
    }

    /** 実行 */
    @Override
    public void run() {

        // アプリケーションコンテキストを渡して実行
        MiscUtils.fetchUniqueId(activity.getApplicationContext(), token);
    }
}
