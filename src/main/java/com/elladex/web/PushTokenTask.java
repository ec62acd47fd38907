/*
 * Background task that reports the stored push token and install referrer to ServerConfig.urlPing.
 * Both come from the "user" preferences, and the referrer uses the same key AdRefReceiver writes.
 * If either is empty, nothing is sent. The JSON carries the token, the advertising id when
 * present, the referrer and an is_referrer flag of "1". A response value of 0 deletes the stored
 * referrer, so a referrer the server has accepted is not sent again.
 */
package com.elladex.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTokenTask extends AsyncTask <Void, Void, Void> {

	// コンテキスト
	private Context context = null;

	/**
	 * バックグラウンド処理
	 * @param params Void
	 * @return Void
	 */
	@Override
	protected Void doInBackground(Void... params) {

		// ユーザ情報を取得
		SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);

		// 広告IDを取得
		String advertisingId = DeviceIds.getAdvertisingId(context);

		// キーを設定
		String key_referrer = context.getString(R.string.referrer);

		// ストレージからトークンを取得
		String token = pref.getString(context.getString(R.string.push_token), "");

		// ストレージからリファラを取得
		String referrer = pref.getString(key_referrer, "");

		// トークンまたはリファラが無い時は何もしない
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(referrer))
			return null;

		// 送信ハッシュを作成
		JSONObject sendJson = new JSONObject();

		// データセンダを生成
		DataSender sender = new DataSender(context);

		// キーを指定
		String response_key = context.getString(R.string.response);

		// A JSONException leaves whatever keys were already put, and the object is still sent.
		try {

			// ハッシュ作成
			sendJson.put(context.getString(R.string.push_token), token);

			// 広告IDがある場合は追加
			if (!TextUtils.isEmpty(advertisingId))
				sendJson.put(context.getString(R.string.advertising_id), advertisingId);

			// リファラを追加
			sendJson.put(context.getString(R.string.referrer_key), referrer);
			sendJson.put(context.getString(R.string.is_referrer), "1");

		} catch (JSONException e) {}

		// 送信実行
		JSONObject responseJson = sender.sendJson(sendJson, ServerConfig.urlPing);

		// Without the response key, or with a non-zero value, the referrer stays stored for a
		// later attempt.
		if (responseJson.has(response_key)) {

			try {

				// レスポンスを取得
				int response = responseJson.getInt(response_key);

				// 登録に成功したらストレージのリファラを消去
				if (response == 0) {

					// ストレージのエディタを取得
					SharedPreferences.Editor editor = pref.edit();

					// リファラを削除
					editor.remove(key_referrer);

					// ストレージに保存
					editor.commit();
				}
			} catch (JSONException e) {}
		}

		// The Void result is always null, and onPostExecute only calls super.
		return null;
	}

	/**
	 * 終了処理
	 * @param aVoid
	 */
	@Override
	protected void onPostExecute(Void aVoid) {	super.onPostExecute(aVoid); }

	/**
	 * コンストラクタ
	 * @param context Context 参照元のコンテキスト
	 */
	public PushTokenTask(Context context) { this.context = context; }
}
