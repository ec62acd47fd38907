package com.elladex.web;

import android.content.DialogInterface;

/**
 * Dialog button handler that exits the app through activity.exitApp.
 */
class ExitConfirmListener implements DialogInterface.OnClickListener {

    /** Activity instance */
    final MainActivity activity;

    /** コンストラクタ */
    ExitConfirmListener(MainActivity activity) { this.activity = activity; }

    /** クリックハンドラ */
    @Override
    public void onClick(DialogInterface dialog, int which) {

      // アプリを終了
      activity.exitApp();
    }
}
