package com.elladex.web;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the user's status from the server and, when the reply has a "patterns" array, sets
 * activity.allowedUrlPatterns to it on the main thread.
 */
public class UserStatusTask extends AsyncTask<Void, Void, String[]> {

    /** Activity whose patterns are set */
    private final MainActivity activity;

    /** コンストラクタ */
    public UserStatusTask(MainActivity activity) {
        this.activity = activity;
    }

    /** Posts {"uniqueId"} to apiUrl + "status"; returns the patterns, or null when absent. */
    @Override
    protected String[] doInBackground(Void... params) {

        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put("uniqueId", activity.getSharedPreferences("user", Context.MODE_PRIVATE)
                    .getString("uniqueId", ""));
        } catch (JSONException e) {}

        JSONObject responseJson = new DataSender(activity).sendJson(sendJson, ServerConfig.apiUrl + "status");

        JSONArray patterns = responseJson.optJSONArray("patterns");
        if (patterns == null) {
            return null;
        }

        String[] result = new String[patterns.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = patterns.optString(i, "");
        }
        return result;
    }

    /** Sets the patterns on the main thread. */
    @Override
    protected void onPostExecute(String[] patterns) {
        if (patterns != null) {
            activity.allowedUrlPatterns = patterns;
        }
    }
}
