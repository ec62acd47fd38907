/*
 * Evaluates a JavaScript string in the shared MainActivity.webView and passes the result to the
 * given callback. WebView calls belong on the UI thread, so run this on that thread.
 */
package com.elladex.web;

import android.webkit.ValueCallback;

final class JsEvalRunnable implements Runnable {

    /** JavaScript */
    final String script;

    /** コールバック */
    final ValueCallback callback;

    /** コンストラクタ */
    JsEvalRunnable(String script, ValueCallback callback) {
        this.script = script;
        this.callback = callback;
    }

    /** スレッドセーフJavaScriptCallback */
    @Override
    public void run() {

        // JavaScriptを評価しコールバックに結果を渡す
        MainActivity.webView.evaluateJavascript(script, callback);
    }
}
