/*
 * Sends one JSON request through DataSender on a background thread and reports the reply to a
 * PurchaseFlowBase on the main thread. The request code given at construction is passed to
 * DataSender with the request. A reply with an "ERR" key goes to dispatchResult, and any other
 * non-empty reply goes to dispatchResponse.
 */
package com.valderix.billing.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.elladex.web.DataSender;
import com.valderix.billing.storage.sync.PurchaseFlowBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步服务器请求处理类.
 */
public class ServerResponseTask
        extends AsyncTask<JSONObject, Void, JSONObject> {

    /**
     * 请求代码.
     */
    private int requestCode = -1;

    /**
     * 网络请求封装对象.
     */
    private DataSender requester = null;

    /**
     * 环境对象.
     */
    private Context context = null;

    /**
     * 服务器响应回调对象.
     */
    private PurchaseFlowBase callback = null;

    /**
     * 构造函数.
     *
     * @param code     请求代码
     * @param sender   请求客户端
     * @param con      环境
     * @param listener 服务器响应回调
     */
    public ServerResponseTask(final int code, final DataSender sender,
                              final Context con, final PurchaseFlowBase listener) {
        super();

        this.requestCode = code;
        this.requester = sender;
        this.context = con.getApplicationContext();
        this.callback = listener;
    }

    /**
     * 后台异步请求服务器的处理.
     *
     * @param params 参数列表
     * @return 返回的json数据
     */
    @Override
    protected JSONObject doInBackground(final JSONObject... params) {
        JSONObject req = null;
        // With no parameters, a null request is sent.
        if (params != null && params.length != 0) {
            req = params[0];
        }

        return requester.sendByType(req, requestCode);
    }

    /**
     * 接受返回的数据进行处理.
     *
     * @param response 返回数据
     */
    @Override
    protected void onPostExecute(final JSONObject response) {
        super.onPostExecute(response);

        // A null or empty reply produces no callback, so the flow gets no notice in that case.
        if (response != null && response.length() > 0) {
            int statusCode = -1;
            String statusKey =
                    context.getString(2131492942);

            if (response.has("ERR")) {
                try {
                    statusCode = response.getInt("ERR");
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Dispatching sits in finally, so the flow always hears back; if "ERR" is not
                    // an integer, it receives -1.
                    callback.dispatchResult(statusCode);
                }
            } else {
                try {
                    // The status value is read and discarded, and the whole reply is dispatched
                    // even when that key is missing.
                    response.getInt(statusKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    callback.dispatchResponse(response);
                }
            }
        }
    }

}
