package com.elladex.web;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies this device's unique id with the server; started by its constructor. Sets
 * ServerConfig.uniqueIdValid and registrationValid and delivers the server's code (0 fine,
 * 1 device refused, other: error, -1 when there was no answer) on the main thread.
 */
public class VerifyTask extends AsyncTask<Void, Void, Integer> {

    /** Activity that owns the task */
    private final MainActivity activity;

    /** Receives the code */
    private final ResultCallback callback;

    /** コンストラクタ: starts the task (call it on the main thread) */
    public VerifyTask(MainActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
        execute();
    }

    /** Posts {"uniqueId", "device"} to apiUrl + "verify" and returns its code. */
    @Override
    protected Integer doInBackground(Void... params) {

        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put("uniqueId", activity.getSharedPreferences("user", Context.MODE_PRIVATE)
                    .getString("uniqueId", ""));
            sendJson.put("device", new DeviceIdProvider(activity)
                    .computeDeviceId(activity.getString(R.string.pref_hash_type)));
        } catch (JSONException e) {}

        JSONObject responseJson = new DataSender(activity).sendJson(sendJson, ServerConfig.apiUrl + "verify");

        // A reply without the response code (e.g. {"ERR": code}) gives that ERR code or -1
        String responseKey = activity.getString(R.string.response);
        if (responseJson.has(responseKey)) {
            return responseJson.optInt(responseKey, -1);
        }
        return responseJson.optInt("ERR", -1);
    }

    /** Stores the result and delivers the code on the main thread. */
    @Override
    protected void onPostExecute(Integer code) {
        ServerConfig.uniqueIdValid = (code == 0);
        ServerConfig.registrationValid = (code == 0);
        callback.onResult(code);
    }
}
