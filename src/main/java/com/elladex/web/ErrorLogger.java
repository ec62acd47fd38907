/*
 * Appends error records to the app-private file err.log and reads the whole file back.
 * writeErrorLog skips URLs containing "maintenance" or ServerConfig.urlSync. Otherwise it builds a
 * text block with a Tokyo-time timestamp, the platform, the stored uniqueId, the URL, and the sent
 * and received data. It Base64-encodes the block and appends it, followed by a line of '=' and a
 * blank line. readErrorLog returns the raw contents, so each block must be split on those
 * separators and decoded.
 */
package com.elladex.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ErrorLogger {

	/**
	 * Set by the constructor; both methods need it to reach preferences and private files.
	 */
	Context context = null;

	/**
	 * エラーログを書き込み
	 * @param url
	 * @param post_data
	 * @param response
	 */
	@SuppressLint("SimpleDateFormat")
	public void writeErrorLog(String url, String post_data, String response, long curent_time) {

		// URLフラグ
		boolean is_target = false;

		// Either match sets the flag, and a flagged URL writes nothing.
		if (url.contains("maintenance"))
			is_target = true;
		if (url.contains(ServerConfig.urlSync))
			is_target = true;

		if (is_target)
			return;

		// フォーマットクラス
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
		// ユーザ情報を取得
		SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// Falls back to the literal "no uniqueId" when no id is stored.
		String unique_id = pref.getString("uniqueId", "no uniqueId");

		// 保存文字列を作る
		StringBuilder saveData = new StringBuilder();
		// The pattern uses kk (hours 1-24), so midnight prints as 24 rather than 00.
		formatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		saveData.append(formatter.format(curent_time)).append("\n");
		saveData.append("Android").append("\n");
		saveData.append(unique_id).append("\n");
		saveData
			.append(url).append("\n")
			.append("*** 送信データ ***").append("\n")
			.append(post_data).append("\n")
			.append("*** 受信データ ***").append("\n")
			.append(response).append("\n");

		// Base64化する
		String base64Data = null;
		// Base64.DEFAULT wraps its output into lines, so one record spans several lines before its
		// separator.
		try {

			// Base64化
			base64Data = String.format(
				"%s=======================================\n\n",
				Base64.encodeToString(saveData.toString().getBytes("UTF-8"), Base64.DEFAULT)
			);

		} catch (UnsupportedEncodingException e1) {}

		FileOutputStream fos = null;
		// MODE_APPEND keeps earlier records and creates the file on the first write.
		try {

			// 書き込んで出力
			fos = context.openFileOutput("err.log", Context.MODE_APPEND);
			fos.write(base64Data.getBytes("UTF-8"));

		} catch (IOException e) {

			// 例外の場合は何もしない
		} finally {

			// クローズ
			if (fos != null)
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {}
		}
	}

	// コンストラクタ
	public ErrorLogger(Context context) {

		this.context = context;
	}

	/**
	 * エラーログを読み込み
	 * @return String 読み込み結果ログデータ
	 */
	public String readErrorLog() {

		// A missing or unreadable file throws before this is replaced, so the empty string is
		// returned.
		String response = "";
		FileInputStream fis = null;
		try {

			// 読み込み
			fis = context.openFileInput("err.log");
			// Sizes the buffer from available() and reads the file in a single call.
			byte[] data = new byte[fis.available()];
			fis.read(data);

			// オブジェクト変換
			response = new String(data);

		} catch (IOException e) {

			// 例外の場合は何もしない
		} finally {

			// クローズ
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {}
		}

		return response;
	}
}
