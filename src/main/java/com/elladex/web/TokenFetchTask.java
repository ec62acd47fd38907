package com.elladex.web;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers the stored licence key to the callback at once, or asks the server's key service for one
 * off the main thread and delivers its answer ("" when refused) on the main thread.
 */
public class TokenFetchTask extends AsyncTask<Void, Void, String> {

    /** Activity that owns the task */
    private final Activity activity;

    /** Receives the key */
    private final TokenCallback callback;

    /** コンストラクタ */
    public TokenFetchTask(Activity activity, TokenCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Delivers key when it is non-empty, else starts asking the key service.
     * @param key the stored key, or ""
     */
    public void deliverOrExecute(String key) {
        if (!TextUtils.isEmpty(key)) {
            callback.onToken(key);
        } else {
            execute();
        }
    }

    /** Posts {"uniqueId", "device"} to the key service; returns its "key" or "". */
    @Override
    protected String doInBackground(Void... params) {

        SharedPreferences pref = activity.getSharedPreferences("user", Activity.MODE_PRIVATE);

        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put("uniqueId", pref.getString("uniqueId", ""));
            sendJson.put("device", new DeviceIdProvider(activity)
                    .computeDeviceId(activity.getString(R.string.pref_hash_type)));
        } catch (JSONException e) {}

        JSONObject responseJson = new DataSender(activity).sendJson(sendJson, ServerConfig.apiUrl + "key");

        return responseJson.optString("key", "");
    }

    /** Delivers the key on the main thread. */
    @Override
    protected void onPostExecute(String key) {
        callback.onToken(key == null ? "" : key);
    }
}
