/*
 * Loads a URL into the shared MainActivity.webView; run it on the UI thread, as WebView requires.
 */
package com.elladex.web;

class LoadUrlRunnable implements Runnable {

  /** URL String */
  final String url;

  /** コンストラクタ */
  LoadUrlRunnable(MainActivity activity, String url) {
    this.url = url;
  }

  /** スレッドセーフWebView */
  @Override
  public void run() {

    // WebViewを設定し URLをロード開始
    MainActivity.webView.loadUrl(url);
  }
}
