/*
 * Sends a list of purchases to the server and turns the reply into a result code, which picks a
 * dialog and a BillingManager callback. submitPurchases encodes each purchase through
 * ReceiptBuilder, keeps the resulting JSONArray and starts verification with request code 4.
 * handleResponse reads that same array later, so submitPurchases must run before it. Codes 0 and 1
 * end in processPending; the other codes end in finishLoading.
 */
package com.valderix.billing.storage.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.m;
import com.elladex.web.R;
import com.valderix.billing.BillingManager;
import com.valderix.billing.storage.ReceiptBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    // ---------------------------------------------------------------------------
    // 会員プランの購入情報をサーバーへ照合する
    // ---------------------------------------------------------------------------
    public class MembershipFlow extends PurchaseFlowBase {

        /**
         * Created in the constructor and released first thing in handleResponse, before the status
         * is read.
         */
        private ReceiptBuilder planStore = null;   // receipt 構築用
        /**
         * Rebuilt on each submit. An empty list gives an empty array, which a numeric status turns
         * into code 1.
         */
        private JSONArray purchases = null;   // 送信した購入情報を保持

        // ---------------------------------------------------------------------------
        // 結果コードに応じたメッセージ表示と通知
        //   0: 成功、1: 申し込みなしを表示、2/3: 表示なし、その他: 再取得失敗を表示
        // ---------------------------------------------------------------------------
        @Override
        protected void handleResultCode(int result) {
            // Codes 0 and 1 return after processPending and never reach finishLoading. Codes 2 and
            // 3 skip the dialog but still finish loading. For example, -1 from a missing status
            // shows the retry-failure dialog and then finishes loading.
            switch (result) {
                case 0:
                    callback.processPending();
                    return;
                case 1:
                    showAlert("お客様は、各種有料サービスの申し込みをされておりません。\n各種有料サービスを利用するには、月額有料プランにお申し込み下さい。","有料サービスの申し込みが確認できませんでした");
                    callback.processPending();
                    return;
                case 2:
                case 3:
                    break;
                default:
                    showAlert("会員プランの再取に失敗しました。しばらくしてから再度お試しください。", null);
            }
            callback.finishLoading();
        }

        // ---------------------------------------------------------------------------
        // 初期化
        // ---------------------------------------------------------------------------
        public MembershipFlow(Activity activity, Context context, BillingManager callback) {
            super(activity, context, callback);
            // Request code 4 goes to each verification task this flow starts.
            this.requestCode = 4;
            this.planStore = new ReceiptBuilder(context);
        }

        // ---------------------------------------------------------------------------
        // 購入情報からパラメータを構築して送信
        // ---------------------------------------------------------------------------
        public void submitPurchases(List purchases) {
            // A new array replaces the previous submission, so handleResponse only sees the latest
            // list.
            this.purchases = new JSONArray();
            for (m purchase : (List<m>) purchases) {
                this.purchases.put(this.planStore.encodeReceipt(purchase));
            }

            // The payload is built from the encoded array, not from the raw list.
            startVerification(this.planStore.buildPayload(this.purchases));
        }

        // ---------------------------------------------------------------------------
        // サーバー応答の status を判定
        //   数字のみ -> 送信した購入情報がなければ 1、あれば 0
        //   それ以外 -> 文字列から結果コードを求める
        // ---------------------------------------------------------------------------
        @SuppressLint("CommitPrefEdits")
        @Override
        protected void handleResponse(JSONObject response) {
            this.planStore.release();

            // A reply without the status key is treated as code -1.
            if (!response.has(this.appContext.getString(R.string.response_purchase_key_status))) {
                handleResultCode(-1);
                return;
            }

            try {
                String status = response.getString(this.appContext.getString(R.string.response_purchase_key_status));
                // A numeric status such as "0" or "7" is not used as the code itself. Only whether
                // any purchases were submitted decides between 1 and 0.
                if (TextUtils.isDigitsOnly(status)) {
                    if (this.purchases.length() == 0) {
                        this.appContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                        // With nothing submitted, the stored plan data is cleared before code 1 is
                        // reported.
                        this.planStore.clear();

                        handleResultCode(1);
                        return;
                    }
                    handleResultCode(0);
                    return;
                }

                // A non-numeric status is turned into a result code by parseStatus, and the switch
                // above handles it.
                handleResultCode(this.planStore.parseStatus(status));
            } catch (JSONException e) {
                // After a JSONException nothing is reported, so neither processPending nor
                // finishLoading is called.
                e.printStackTrace();
            }
        }
    }
