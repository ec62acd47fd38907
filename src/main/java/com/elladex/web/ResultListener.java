package com.elladex.web;

/**
 * Receives the outcome of an upload (SendDataTask).
 */
public interface ResultListener {

    /**
     * @param url the URL the data was sent to
     * @param code the HTTP status of the reply
     */
    void onResult(String url, int code);
}
