/*
 * Handles the Play Store install-referrer broadcast. It first passes the intent to Adjust. Then,
 * only when no referrer code is stored yet, it derives one from the referrer extra and saves it
 * under the R.string.referrer key in the "user" preferences. An AdWords-style referrer is saved as
 * "adwords". For a code whose second underscore field passes a_2.c and is 16 characters long, the
 * third field is kept and the intent also goes to InstallReferrerReceiver. Anything else is saved
 * as "newentry".
 */
package com.elladex.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.referrer.InstallReferrerReceiver;

import com.adjust.sdk.AdjustReferrerReceiver;

public class AdRefReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// インストールリファラのアクションかチェック
		boolean isInstalled = intent.getAction().equals("com.android.vending.INSTALL_REFERRER");
		if (!isInstalled)
			return;

		// Adjustにリファラを渡す
		AdjustReferrerReceiver adjustReferrerReceiver =  new AdjustReferrerReceiver();
		// Adjust receives every referrer broadcast, even when a code is already stored and the
		// method returns early below.
		adjustReferrerReceiver.onReceive(context, intent);

		// ユーザ情報を取得
		SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor pref_editor = pref.edit();

		// 現在のリファラコードを取得
		String new_referrer = null;
		String key_referrer = context.getString(R.string.referrer);
		String s_referrer = pref.getString(key_referrer, null);

		// リファラコードが設定されている場合は何もしない
		if (!TextUtils.isEmpty(s_referrer))
			return;

		// リファラコードの有効性をチェック
		String referrer = intent.getStringExtra(context.getString(R.string.from_referrer_key));
		if (!TextUtils.isEmpty(referrer)) {

			// 「_」でチェック
			int count = referrer.length() - referrer.replaceAll("_", "").length();

			// adwordsのネットワークチェック
			if (referrer.contains("&")
				&& referrer.contains("creative")
				&& referrer.contains("campaignid")) {

				new_referrer = "adwords";

			} else if (count == 2 || count == 1) {

				// リファラコードを展開
				String splite_referrer[] = referrer.split("_", -1);

				// 2番目の要素を検証
				if (androidx.core.app.a_2.c(splite_referrer[1]) && splite_referrer[1].length() == 16) {

					// リファラレシーバを指定
					InstallReferrerReceiver referrerReceiver = new InstallReferrerReceiver();

					// リファラを取得
					referrerReceiver.onReceive(context, intent);

					// With two underscores the third field becomes the code; with one, null falls
					// through to "newentry".
					new_referrer = (count == 2) ? splite_referrer[2] : null;
				}
			}
		}

		// 変数にセット
		new_referrer = TextUtils.isEmpty(new_referrer) ? "newentry" : new_referrer;

		// ローカルストレージに保存
		pref_editor.putString(key_referrer, new_referrer);
		// commit writes synchronously, so the value is saved before onReceive returns.
		pref_editor.commit();
	}
}
