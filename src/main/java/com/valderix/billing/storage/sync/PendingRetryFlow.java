/*
 * Records a purchase locally and sends it to the server, and also resends each unconsumed record
 * held by PurchaseRecordDao. resumePurchase stores the purchase in PreferenceStore, inserts a row
 * and keeps its id in rowId, which both handlers later update or delete. retryPending starts one
 * verification per unconsumed record, and while running is set it counts replies in completed
 * against total. A second call while running returns at once. Both handlers end with
 * checkCompletion and then call processPending or finishLoading.
 */
package com.valderix.billing.storage.sync;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.p;
import com.elladex.web.R;
import com.valderix.billing.BillingManager;
import com.valderix.billing.storage.PurchaseRecordDao;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// ---------------------------------------------------------------------------
    // 購入記録のサーバー照合と、未送信記録の再送
    // ---------------------------------------------------------------------------
    public class PendingRetryFlow extends PurchaseFlowBase{

        /**
         * Set only by resumePurchase and 0 until then. Code 50 and both branches of handleResponse
         * act on it.
         */
        private long rowId  = 0L;    // 挿入したレコードの ID
        private boolean running  = false;    // 実行中フラグ
        private int total  = 0;    // 再送対象の件数
        /**
         * Increased in both handlers, but only while running is true.
         */
        private int completed  = 0;    // 完了数（応答受信の度に増やす）

        // ---------------------------------------------------------------------------
        // 失敗時のメッセージ表示
        //   20/50/130/190 は購入開始の失敗、それ以外は接続の失敗として表示
        //   50 のときはレコードを削除する
        // ---------------------------------------------------------------------------
        @Override
        protected void handleResultCode(int result) {
            // Counted before anything else, so a failure code also counts toward completion.
            if (running)completed++;
            // Only code 50 removes the inserted row; other failure codes leave it in place.
            if (result == 50) {
                (new PurchaseRecordDao(appContext)).deleteRecord(this.rowId);
            }

            // Default message for any code outside 20, 50, 130 and 190. For example, -1 shows this
            // connection-failure text.
            String message = "サーバへの接続に失敗しました。しばらくしてから再度お試しください。";
            switch (result) {
                case 20:
                case 50:
                case 130:
                case 190:
                    message = "購入の開始に失敗しました。しばらくしてから再度お試しください。";
                    break;
            }

            showAlert(message, null);
            checkCompletion();
            callback.finishLoading();
        }

        // ---------------------------------------------------------------------------
        // 応答の条件分岐
        //   正常 -> レコードを更新して次に進める
        //   異常 -> レコードを削除してエラー表示
        // ---------------------------------------------------------------------------
        @Override
        protected void handleResponse(JSONObject response) {
            if (this.running) this.completed++;
            try {
                PurchaseRecordDao store2 = new PurchaseRecordDao(this.appContext);
                // getInt throws if the status key is missing or not numeric. That skips both
                // branches and falls through to processPending below.
                if (response.getInt(this.appContext.getString(R.string.response_purchase_key_status)) == 0) {
                    // 正常 -> 紐づいたレコードを更新
                    store2.markFailed(this.rowId);
                } else {
                    // 異常 -> レコードを削除
                    store2.deleteRecord(this.rowId);
                    // A non-zero status ends with finishLoading instead of processPending.
                    showAlert("購入の開始に失敗しました。しばらくしてから再度お試しください。", null);
                    checkCompletion();
                    callback.finishLoading();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after status 0 or after a JSONException. In the exception case the row is
            // left as it was, but the flow still continues.
            checkCompletion();
            callback.processPending();
        }

        // ---------------------------------------------------------------------------
        // 初期化
        // ---------------------------------------------------------------------------
        public PendingRetryFlow(Activity activity, Context context, BillingManager callback) {
            super(activity, context, callback);
            // Request code 0 marks the verification tasks started by this flow.
            this.requestCode = 0;
        }

        // ---------------------------------------------------------------------------
        // 完了数が対象件数以下なら実行中フラグを下ろす
        // ---------------------------------------------------------------------------
        private void checkCompletion() {
            // Clears running while completed has not passed total. For example, total 3 and
            // completed 1 clears it after the first reply.
            if (this.total >= this.completed) {
                this.running = false;
            }
        }

        // ---------------------------------------------------------------------------
        // 未送信の記録を件数分だけ再送信していく
        // ---------------------------------------------------------------------------
        public void retryPending() {
            // A second call while running does nothing, so batches do not overlap.
            if (this.running) {
                return;
            }
            this.running = true;
            this.total = 0;
            // Counters start from zero for each batch.
            this.completed = 0;

            PurchaseRecordDao store2 = new PurchaseRecordDao(appContext);
            List<HashMap<String, String>> items = store2.queryUnconsumed();
            // With no records the flag is dropped at once and nothing is sent, so no callback
            // fires.
            if (items == null || items.isEmpty()) {
                this.running = false;
                return;
            }

            this.total = items.size();

            for (HashMap<String, String> nodeValue : items) {
                // Each record is converted by toJson and sent as its own verification. The number
                // sent equals total.
                startVerification(store2.toJson(nodeValue));
            }
        }

        // ---------------------------------------------------------------------------
        // 購入を記録して、サーバーへ照合を送る
        // ---------------------------------------------------------------------------
        public void resumePurchase(long perchasedTime, int type, p perchase) {
            // The purchase is stored in the shared PreferenceStore before anything is sent.
            this.store.setPendingPurchase(perchase);

            PurchaseRecordDao store2 = new PurchaseRecordDao(this.appContext);
            // The returned id is the row that handleResponse later marks or deletes, and that code
            // 50 deletes.
            this.rowId = store2.insertRecord(perchasedTime);

            startVerification(store2.buildRecordJson(perchasedTime, type));
        }
    }
