/*
 * Checks a store purchase with the server, using records from PurchaseRecordDao. launchPurchase
 * fills a missing hash, product id and order id in PreferenceStore from the first record found,
 * marks the records consumed, builds an encoded request and sends it with request code 1, keeping
 * that record's last time. handleResponse then deletes the record stored under lastTime when the
 * status is 0 and the pending details are absent or not in state 2. Every failure code shows the
 * same dialog and finishes loading.
 */
package com.valderix.billing.storage.sync;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.l;
import com.elladex.web.R;
import com.valderix.billing.BillingManager;
import com.valderix.billing.storage.PurchaseRecordDao;
import com.valderix.billing.storage.RequestBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// ---------------------------------------------------------------------------
// Play ストアでの購入をサーバーへ照合する
// ---------------------------------------------------------------------------
    public class PlayPurchaseFlow extends PurchaseFlowBase{

        /**
         * Shared by launchPurchase and handleResponse for lookup, consume and delete.
         */
        private PurchaseRecordDao store3 = null;  // hash/productId の解決元
        private RequestBuilder signatureBuilder = null;   // リクエスト構築用
        /**
         * Written in launchPurchase just before sending. handleResponse deletes the record keyed
         * by it.
         */
        private long lastTime = 0L; // 最後の記録時刻（0 = 記録なし）

        // ---------------------------------------------------------------------------
        // 初期化
        //   購入記録のストアと、リクエスト構築用ビルダーを生成
        // ---------------------------------------------------------------------------
        public PlayPurchaseFlow (Activity activity, Context context, BillingManager callback) {
            super(activity, context, callback);
            this.requestCode = 1;
            this.store3 = new PurchaseRecordDao(context);
            this.signatureBuilder = new RequestBuilder(context);
        }

        // ---------------------------------------------------------------------------
        // 購入の照合
        //   1) hash が未設定なら購入情報からレコードを探し、hash/productId/orderId を補完
        //   2) レコードを消費状態へ進める
        //   3) 更新時刻をもとにリクエスト文字列を組み立てる（空なら 30 で失敗）
        //   4) 最後の記録時刻を保持してサーバーへ送る
        //   レコードがなければ 10 で失敗
        // ---------------------------------------------------------------------------
        public void launchPurchase(int chargeType, l product) {
            // Details are stored first so handleResponse can read them back through
            // getPendingDetails.
            this.store.setPendingDetails(product);

            // With no stored hash, records are looked up by product. Otherwise the rows from
            // queryHashes are used.
            boolean flag = TextUtils.isEmpty(this.store.getHash());
            List<HashMap<String, String>> items = flag
                    ? this.store3.findRecords(product)
                    : this.store3.queryHashes();
            // If either lookup finds nothing, the method ends with code 10 before anything is
            // consumed or sent.
            if (items == null || items.isEmpty()) {
                handleResultCode(10);
                return;
            }

            // Only the first record fills the store. A missing or empty order id is stored as an
            // empty string; the product id and hash are copied as they are.
            if (flag) {
                HashMap<String, String> nodeValue = items.get(0);

                String orderId = TextUtils.isEmpty(nodeValue.get(this.appContext.getString(R.string.pref_orderid)))
                        ? "" : nodeValue.get(this.appContext.getString(R.string.pref_orderid));

                this.store.setProductId(nodeValue.get(this.appContext.getString(R.string.pref_productid)));
                this.store.setOrderId(orderId);
                this.store.setHash(nodeValue.get(this.appContext.getString(R.string.pref_playhashcode)));
            }
            // All found records are marked consumed, even if the request later fails to build.
            this.store3.markConsumed(items);

            // A missing or empty updated time becomes 0, and "12345" becomes 12345L. A non-numeric
            // value makes Long.parseLong throw NumberFormatException, which this method does not
            // catch.
            long lastBillingTime = TextUtils.isEmpty(items.get(0).get(this.appContext.getString(R.string.pref_updatedtime)))
                    ? 0L
                    : Long.parseLong(items.get(0).get(this.appContext.getString(R.string.pref_updatedtime)));

            String encoded = this.signatureBuilder.encodeRequest(
                    chargeType, product.b(), product.f(), lastBillingTime
            );

            // An empty encoding fails with code 30, after the records have already been consumed.
            if (TextUtils.isEmpty(encoded)) {
                handleResultCode(30);
                return;
            }

            // lastTime is only updated on the path that sends, so a failed attempt keeps the
            // previous value.
            this.lastTime = TextUtils.isEmpty(items.get(0).get(this.appContext.getString(R.string.pref_lasttime)))
                    ? 0L : Long.parseLong(items.get(0).get(this.appContext.getString(R.string.pref_lasttime)));

            startVerification(this.signatureBuilder.buildPurchasePayload(product, encoded));
        }

        // ---------------------------------------------------------------------------
        // 購入失敗時の共通エラー表示
        // ---------------------------------------------------------------------------
        @Override
        protected void handleResultCode(int result) {
            // The result code is not read; every code shows this message.
            String message = "Playストアより決済メールが届いている場合は、購入は正常に行われています。アプリの再起動で情報は反映されます。\n"
                    + "Playストアよりメールが届いていない場合は再度購入を行ってください。";

            showAlert(message, "購入処理中に問題が発生しました");
            callback.finishLoading();
        }

        // ---------------------------------------------------------------------------
        // サーバー応答の status を基に処理を実行
        //   -1 または取得失敗 -> エラー表示
        //   0 かつ保持中の購入情報の状態が 2 以外 -> 記録を削除
        // ---------------------------------------------------------------------------
        @Override
        protected void handleResponse(JSONObject response) {
            // Stays -1 if getInt throws, so the fallback at the end reports -1.
            int status = -1;
            try {
                status = response.getInt(this.appContext.getString(R.string.response_purchase_key_status));
                if (status == -1) {
                    handleResultCode(status);
                    return;
                }

                l pref = this.store.getPendingDetails();
                // Deletion needs status 0 and either no pending details or details whose c() is
                // not 2.
                if (status == 0 && (pref == null || pref.c() != 2)) {
                    this.store3.deleteRecord(this.lastTime);
                }

                // Each status other than -1 reaches processPending, including non-zero ones that
                // delete nothing.
                callback.processPending();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only reached after a JSONException.
            handleResultCode(status);
        }
    }
