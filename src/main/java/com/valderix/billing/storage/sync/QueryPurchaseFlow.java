/*
 * Asks the server for the current purchase state of an item type, and deletes the matching local
 * record when the server reports status 0. When no hash is set, queryPurchase fills the hash and
 * product id in PreferenceStore from the first stored record and, if present, keeps its last time.
 * It then sends a payload built from the item type and the current time, with request code 2. With
 * no records at all it calls handleResponse(null), which counts as success.
 */
package com.valderix.billing.storage.sync;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.elladex.web.R;
import com.valderix.billing.BillingManager;
import com.valderix.billing.storage.PayloadBuilder;
import com.valderix.billing.storage.PurchaseRecordDao;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// ---------------------------------------------------------------------------
// 端末側の購入状態を問い合わせ、サーバー照合へ接続
// ---------------------------------------------------------------------------
    public class QueryPurchaseFlow extends PurchaseFlowBase {

        private PurchaseRecordDao store2 = null;  // hash/productId の解決元
        private PayloadBuilder     requestBuilder = null;   // クエリ構築用
        /**
         * Kept across calls. It is only set when the store had no hash and the first record has a
         * last time; otherwise the earlier value, 0 at first, is used for deletion.
         */
        private long   lastTime = 0L; // 最後の記録時刻（0 = 記録なし）

        // ---------------------------------------------------------------------------
        // 結果コードの処理
        //   1 以外はメッセージを出力する
        // ---------------------------------------------------------------------------
        @Override
        protected void handleResultCode(int result) {
            // Code 1 finishes quietly. Any other code, such as -1 from handleResponse, shows the
            // failure dialog first.
            if (result != 1) {
                showAlert("購入に失敗しました。しばらくしてから再度お試しください。", null);
            }
            callback.finishLoading();
        }

        // ---------------------------------------------------------------------------
        // 初期化
        //   購入記録のストアと、クエリ構築用ビルダーを生成
        // ---------------------------------------------------------------------------
        public QueryPurchaseFlow(Activity activity, Context context, BillingManager callback) {
            super(activity, context, callback);
            this.requestCode = 2;
            this.store2 = new PurchaseRecordDao(appContext);
            this.requestBuilder = new PayloadBuilder(appContext);
        }

        // ---------------------------------------------------------------------------
        // 以下の条件では成功
        //   - サーバー応答なし
        //   - status が 0（記録を削除する）
        // ---------------------------------------------------------------------------
        @Override
        protected void handleResponse(JSONObject response) {
            // Null comes from queryPurchase when no records exist, and counts as success without
            // any server call.
            if (response == null) {
                callback.processPending();
                return;
            }

            try {
                // Only status 0 deletes the record held in lastTime and continues.
                if (response.getInt("status") == 0) {
                    store2.deleteRecord(lastTime);
                    callback.processPending();
                    return;
                }
            } catch (JSONException e) {
                // A missing or non-numeric status falls through to the shared failure below.
                e.printStackTrace();
            }

            // ステータス異常はすべて共通失敗エラーへ
            handleResultCode(-1);
        }

        // ---------------------------------------------------------------------------
        // 購入状態クエリ
        //   1) 前提フィールド（hash/productId）が未設定なら、永続層から補完、最後の記録時刻も参照
        //   2) サーバーに対して、現在の購入状態照合を投げる。
        // ---------------------------------------------------------------------------
        public void queryPurchase(int itemType) {

            // Taken before any record lookup, and goes into the payload.
            long currentTime = System.currentTimeMillis();

            // When a hash is already stored, no records are read and lastTime keeps its earlier
            // value.
            if (TextUtils.isEmpty(store.getHash())) {

                // 補完：全レコードから復旧に必要なフィールドを取り出す
                List<HashMap<String, String>> records = this.store2.queryAll();
                if (records == null || records.isEmpty()) {
                    // 記録が一件もない場合は、応答なしとして扱う
                    handleResponse(null);
                    return;
                }

                // 初回レコードから hash/productId を採用
                HashMap<String, String> nodeValue = records.get(0);
                // HashMap.get returns null for an absent key, and that null is passed on to the
                // store.
                this.store.setHash(nodeValue.get(appContext.getString(R.string.pref_playhashcode)));
                this.store.setProductId(nodeValue.get(appContext.getString(R.string.pref_productid)));

                // An empty or missing last time leaves lastTime unchanged. "12345" becomes 12345L,
                // and a non-numeric value throws NumberFormatException out of this method.
                if (!TextUtils.isEmpty(nodeValue.get(appContext.getString(R.string.pref_lasttime)))) {
                    // 最後の記録時刻
                    this.lastTime = Long.parseLong(nodeValue.get(appContext.getString(R.string.pref_lasttime)));
                }
            }

            // Sent with request code 2, whether the store was filled here or earlier.
            startVerification(requestBuilder.buildPayload(itemType, currentTime));
        }
    }
