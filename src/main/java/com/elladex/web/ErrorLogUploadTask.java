package com.elladex.web;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored err.log to ServerConfig.urlLog off the main thread, and deletes the file once the
 * server answers 0. Does nothing when the log is empty.
 */
public class ErrorLogUploadTask extends AsyncTask<Void, Void, Void> {

    /** Logger whose file is sent */
    private final ErrorLogger logger;

    /** コンストラクタ */
    public ErrorLogUploadTask(ErrorLogger logger) {
        this.logger = logger;
    }

    /** Posts {"uniqueId", "log"}; deletes err.log on response 0. */
    @Override
    protected Void doInBackground(Void... params) {

        String log = logger.readErrorLog();
        if (TextUtils.isEmpty(log)) {
            return null;
        }

        Context context = logger.context;

        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put("uniqueId", context.getSharedPreferences("user", Context.MODE_PRIVATE)
                    .getString("uniqueId", ""));
            sendJson.put("log", log);
        } catch (JSONException e) {}

        JSONObject responseJson = new DataSender(context).sendJson(sendJson, ServerConfig.urlLog);

        String responseKey = context.getString(R.string.response);
        if (responseJson.has(responseKey) && responseJson.optInt(responseKey, -1) == 0) {
            context.deleteFile("err.log");
        }

        return null;
    }
}
