package com.elladex.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the user's status from the server, stores the product lists it has ("subscriptions",
 * "monthlyProducList", "premiumProductList") as string sets in the "user" preferences and, when
 * the reply has a "patterns" array, sets activity.allowedUrlPatterns to it on the main thread.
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

        SharedPreferences prefs = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put("uniqueId", prefs.getString("uniqueId", ""));
        } catch (JSONException e) {}

        JSONObject responseJson = new DataSender(activity).sendJson(sendJson, ServerConfig.apiUrl + "status");

        // The product lists ProductHelper.getProductType reads, stored when the reply has them
        SharedPreferences.Editor editor = prefs.edit();
        for (String name : new String[] {"subscriptions", "monthlyProducList", "premiumProductList"}) {
            JSONArray list = responseJson.optJSONArray(name);
            if (list != null) {
                Set<String> set = new HashSet<String>();
                for (int i = 0; i < list.length(); i++) {
                    set.add(list.optString(i, ""));
                }
                editor.putStringSet(name, set);
            }
        }
        editor.commit();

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
