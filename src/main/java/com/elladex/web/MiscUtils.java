package com.elladex.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the push token with the server.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    /**
     * Sends the push token and device id to the server's unique-id service, stores the returned
     * "uniqueId" and the token in the "user" preferences, then starts PushTokenTask on the main thread.
     * Blocks on the network: call it off the main thread.
     * @param ctx the application context
     * @param token the push token
     */
    public static void fetchUniqueId(final Context ctx, String token) {
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put("deviceToken", token);
            sendJson.put("device", new DeviceIdProvider(ctx)
                    .computeDeviceId(ctx.getString(R.string.pref_hash_type)));
        } catch (JSONException e) {}

        JSONObject responseJson = new DataSender(ctx).sendJson(sendJson, ServerConfig.apiUrl + "unique");

        String uniqueId = responseJson.optString("uniqueId", "");
        SharedPreferences.Editor editor = ctx.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
        if (!TextUtils.isEmpty(uniqueId)) {
            editor.putString("uniqueId", uniqueId);
        }
        // The ping reads the token stored under push_token: store the one just registered
        editor.putString(ctx.getString(R.string.push_token), token);
        editor.commit();

        // AsyncTask.execute must be called on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new PushTokenTask(ctx).execute();
            }
        });
    }
}
