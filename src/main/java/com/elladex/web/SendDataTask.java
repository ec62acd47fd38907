package com.elladex.web;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

/**
 * Uploads the picked image (data: fileTagName, path, MAX_FILE_SIZE) as multipart/form-data off the
 * main thread, and gives the HTTP status (-1 on failure) with the upload URL to the listener on the
 * main thread. A url starting with "chat_pic:" goes to ServerConfig.urlChatPic with its query kept.
 */
public class SendDataTask extends AsyncTask<Void, Void, Integer> {

    private static final String CHAT_PIC = "chat_pic:";

    // コンテキスト
    private final Context context;

    /** Receives the result */
    private final ResultListener listener;

    /** Upload URL ("chat_pic:" resolved) */
    private final String url;

    /** Form data */
    private final Map<String, String> data;

    /** コンストラクタ; the activity argument is not stored. */
    public SendDataTask(MainActivity activity, Context context, ResultListener listener, String url,
            Map<String, String> data) {
        this.context = context;
        this.listener = listener;
        this.url = url.startsWith(CHAT_PIC) ? ServerConfig.urlChatPic + url.substring(CHAT_PIC.length()) : url;
        this.data = data;
    }

    /** Posts the form; returns the HTTP status or -1. */
    @Override
    protected Integer doInBackground(Void... params) {
        return new MultipartWriter(context).post(url, data);
    }

    /** Gives the result to the listener on the main thread. */
    @Override
    protected void onPostExecute(Integer code) {
        listener.onResult(url, code);
    }
}
