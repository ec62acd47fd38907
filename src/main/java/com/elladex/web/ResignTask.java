package com.elladex.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether this device registered before, and stores its answer as the boolean
 * "isResigned" in the "user" preferences.
 */
public class ResignTask extends AsyncTask<Void, Void, Void> {

    // コンテキスト
    private final Context context;

    /** コンストラクタ */
    public ResignTask(Context context) {
        this.context = context;
    }

    /** Posts {"device"} to apiUrl + "resign"; stores "isResigned" when the reply has it. */
    @Override
    protected Void doInBackground(Void... params) {

        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put("device", new DeviceIdProvider(context)
                    .computeDeviceId(context.getString(R.string.pref_hash_type)));
        } catch (JSONException e) {}

        JSONObject responseJson = new DataSender(context).sendJson(sendJson, ServerConfig.apiUrl + "resign");

        if (responseJson.has("isResigned")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            editor.putBoolean("isResigned", responseJson.optBoolean("isResigned"));
            editor.commit();
        }

        return null;
    }
}
