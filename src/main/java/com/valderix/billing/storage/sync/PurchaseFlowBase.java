/*
 * Holds the state and plumbing shared by the purchase flows. Each subclass sets requestCode and
 * implements handleResultCode and handleResponse. startVerification hands a JSON payload to a new
 * ServerResponseTask together with requestCode, the DataSender, the application context and this
 * flow. dispatchResult and dispatchResponse are the public entry points that forward to the two
 * handlers, and showAlert gives each subclass the same dialog.
 */
package com.valderix.billing.storage.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.elladex.web.DataSender;
import com.valderix.billing.BillingManager;
import com.valderix.billing.storage.PreferenceStore;
import com.valderix.billing.storage.ServerResponseTask;
import com.valderix.config.PreferenceReader;

import org.json.JSONObject;

// ---------------------------------------------------------------------------
// 購入応答を処理する基底クラス
//   サブクラスが結果コードとサーバー応答の処理を実装する
// ---------------------------------------------------------------------------
public abstract class PurchaseFlowBase {

    // ---------------------------------------------------------------------------
    // 共通フィールド
    // ---------------------------------------------------------------------------
    protected Activity activity = null;            // ダイアログ表示用
    /**
     * Taken from getApplicationContext, so it is not tied to the activity. Subclasses use it for
     * string resources and DAOs.
     */
    protected Context appContext = null;                   // ApplicationContext
    protected BillingManager callback = null;    // 購入結果の通知先
    protected DataSender session = null;               // サーバー送信用
    protected PreferenceStore store = null;              // 購入情報の保存先
    /**
     * Stays -1 unless the subclass constructor sets it. startVerification reads it for each task.
     */
    protected int requestCode = -1;    // 各サブクラスが用途で上書き（-1 = 未設定）

    // ---------------------------------------------------------------------------
    // 初期化
    // ---------------------------------------------------------------------------
    protected PurchaseFlowBase(Activity activity, Context context, BillingManager callback) {
        this.activity = activity;
        // DataSender and PreferenceStore receive the context that was passed in, not appContext.
        this.appContext = context.getApplicationContext();
        this.callback = callback;
        this.session = new DataSender(context);
        // Shared with subclasses, which read and write the hash, product id and pending purchase
        // through it.
        this.store = PreferenceStore.getInstance(context);

        new PreferenceReader(context);
    }

    // ---------------------------------------------------------------------------
    // 結果コードの転送
    // ---------------------------------------------------------------------------
    public void dispatchResult(int resultCode) {
        handleResultCode(resultCode);
    }

    // ---------------------------------------------------------------------------
    // アラート表示
    // ---------------------------------------------------------------------------
    protected void showAlert(String message, String title) {
        // Without an activity no dialog is shown, but callers still go on to their callbacks.
        if (this.activity == null) {
            return;
        }
        AlertDialog.Builder before = new AlertDialog.Builder(activity);
        // A null title falls back to the generic error title.
        before.setTitle(title != null ? title : "エラー");
        before.setMessage(message);
        // With a null listener, OK only dismisses the dialog.
        before.setNeutralButton("OK", null);
        before.show();
    }

    // ---------------------------------------------------------------------------
    // サーバー応答処理
    // ---------------------------------------------------------------------------
    public void dispatchResponse(JSONObject response) {
        handleResponse(response);
    }

    // 以下は派生クラスに実装。
    // handleResultCode -> ResultCode を受信した場合の処理
    // handleResponse -> JSONObject を受信した場合の処理
    protected abstract void handleResultCode(int result);
    protected abstract void handleResponse(JSONObject json);

    // ---------------------------------------------------------------------------
    // サーバーへもろもろ投げて、JSON取得
    // ---------------------------------------------------------------------------
    protected void startVerification(JSONObject json) {
        // A new task is created for each call. requestCode is read at call time, so it must be set
        // before any send.
        new ServerResponseTask(requestCode, session, appContext, this).execute(json);
    }
}
