/*
 * Posts an ErrorSendRunnable built from itself to its handler, so the error-log upload and the
 * startup dialogs run on that handler's thread for this activity.
 */
package com.elladex.web;

import android.os.Handler;

class PostErrorRunnable implements Runnable {

    /** Activity instance */
    final MainActivity activity;

    /** Handler instance */
    final Handler handler;

    /** コンストラクタ */
    PostErrorRunnable(MainActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /** スレッドセーフ */
    @Override
    public void run() {

    	// Handlerに処理を設定
    	handler.post(new ErrorSendRunnable(this));
    }
}
