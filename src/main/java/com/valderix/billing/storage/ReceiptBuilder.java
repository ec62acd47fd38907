/*
 * Prepares receipt data for the server. parseStatus turns a flat JSON response into a status code,
 * and encodeReceipt packs two values of a purchase object into an encoded JSON string.
 * buildPayload wraps an array of packed receipts with device identifiers. The advertising ID is
 * fetched on a TokenLoader thread that writes deviceToken, and buildPayload reads it only after
 * joining that thread.
 */
package com.valderix.billing.storage;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.m;
import com.elladex.web.DeviceIds;
import com.elladex.web.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买信息储存类.
 */
public class ReceiptBuilder extends StorageBase {
    /**
     * 设备token.
     */
    String deviceToken = "";

    /**
     * 构造函数.
     *
     * @param context 上下文
     */
    public ReceiptBuilder(final Context context) {
        super(context);
    }

    /**
     * 空实现.
     */
    public void clear() {
    }

    /**
     * 空实现.
     */
    public void release() {
    }

    /**
     * 获取所有数据的类型.
     *
     * @param contents 数据内容
     * @return 数据类型代码
     */
    public int parseStatus(final String contents) {
        final int invalidState = -1;
        final int clearState = 0;
        final int errorState = 2;
        final int warningState = 3;
        boolean isNumeric = false;
        boolean isAlphabetic = false;

        JSONObject parameters = null;
        int returnCode = clearState;

        try {
            // Parsing comes before the length check, so an empty string already fails here and
            // returns -1 from the catch.
            parameters = new JSONObject(contents);
            if (contents.length() == 0) {
                return invalidState;
            }

            for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = parameters.getString(key);

                // Each value is read as a string. A digits-only value other than 0 marks the
                // response as numeric, and the exact value "e" marks it as alphabetic.
                if (TextUtils.isDigitsOnly(value)) {
                    if (Integer.parseInt(value) != 0) {
                        isNumeric = true;
                    }
                } else {
                    if (value.equals("e")) {
                        isAlphabetic = true;
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return invalidState;
        }

        // Numeric with "e" gives 3, numeric alone gives 2, and anything else gives 0. For example
        // {"a":"5","b":"e"} gives 3, while {"a":"0","b":"e"} gives 0 because 0 does not count.
        if (isNumeric) {
            if (isAlphabetic) {
                returnCode = warningState;
            } else {
                returnCode = errorState;
            }
        }

        return returnCode;
    }

    /**
     * 将购买信息数据加密.
     *
     * @param data 购买信息
     * @return 加密的数据
     */
    public String encodeReceipt(final m data) {
        String encodedData = null;

        try {
            JSONObject json = new JSONObject();

            json.put(
                    context.getString(R.string.local_pref_purchase_token_key),
                    data.a()
            );

            json.put(
                    context.getString(2131492944),
                    data.c()
            );

            // Any failure while building or encoding returns null.
            encodedData = requester.encode(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedData;
    }

    /**
     * 按预定的格式编辑要发给服务器的购买数据.
     *
     * @param packedReceiptData 购买信息
     * @return json格式的编辑好的数据
     */
    public JSONObject buildPayload(final JSONArray packedReceiptData) {
        JSONObject json = new JSONObject();

        try {
            Thread tokenLoader = new Thread(new TokenLoader(this));
            tokenLoader.start();
            // join blocks the caller until TokenLoader has stored the token, so deviceToken is
            // read only after the thread has written it.
            tokenLoader.join();

            json.put(
                    context.getString(R.string.local_pref_packed_k_key),
                    packedReceiptData
            );

            json.put(
                    context.getString(R.string.local_pref_post_retry_key),
                    1
            );

            String androidId = DeviceIds.getAndroidId(context);

            // The token and the Android ID are added only when non-empty, so a failed lookup omits
            // the key instead of sending an empty value.
            if (!TextUtils.isEmpty(deviceToken)) {
                json.put(
                        context.getString(R.string.local_pref_gf),
                        deviceToken
                );
            }

            if (!TextUtils.isEmpty(androidId)) {
                json.put(
                        context.getString(R.string.local_pref_item_android_key),
                        androidId
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return json;
    }
}
