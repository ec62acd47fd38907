/*
 * Runs on the handler's thread after PostErrorRunnable posts it. It starts an ErrorLogUploadTask
 * over an ErrorLogger for the activity, then shows the activity's startup dialogs.
 */
package com.elladex.web;

class ErrorSendRunnable implements Runnable {

  /** 呼び出し元タスク */
  final PostErrorRunnable task;

  /** コンストラクタ */
  ErrorSendRunnable(PostErrorRunnable post) { this.task = post; }

  /** スレッドセーフ通信 */
  @Override
  public void run() {

    // エラーログを読み込み
    ErrorLogger errorLogger = new ErrorLogger(task.activity);

    // ログデータを指定してエラーログを送信
    ErrorLogUploadTask logUploadTask = new ErrorLogUploadTask(errorLogger);

    // タスクを実行
    logUploadTask.execute();

    // 起動時ダイアログを表示
    task.activity.showStartupDialogs();
  }
}
