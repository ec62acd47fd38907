package com.elladex.web;

import android.content.DialogInterface;

/**
 * Despite the name, clicking exits the app through activity.exitApp instead of reloading.
 */
class ReloadClickListener implements DialogInterface.OnClickListener {

    /** Activity instance */
    final MainActivity activity;

    /** コンストラクタ */
    ReloadClickListener(MainActivity activity) { this.activity = activity; }

    /** クリックハンドラ */
    @Override
    public void onClick(DialogInterface dialog, int which) {

      // アプリを終了
      activity.exitApp();
    }
}
