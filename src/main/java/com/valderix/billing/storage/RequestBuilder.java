/*
 * Builds the two request bodies used after a purchase. encodeRequest packs the response code,
 * purchase data, signature and timestamp into a JSON string and encodes it through DataSender.
 * buildPurchasePayload assembles a payload from a purchase object, the current store values, the
 * stored user ID and a computed device ID. Both take their key names from string resources.
 */
package com.valderix.billing.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.l;
import com.elladex.web.DeviceIdProvider;
import com.elladex.web.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成请求数据的类.
 */
public class RequestBuilder extends StorageBase {
    /**
     * 构造函数.
     *
     * @param context 上下文
     */
    public RequestBuilder(final Context context) {
        super(context);
    }

    /**
     * 将请求编译成网络要求的格式.
     *
     * @param responseCode 反馈码
     * @param purchaseData 购买信息
     * @param Signature    数据签名
     * @param timeStamp    时间戳
     * @return 编码后的购买信息
     */
    public String encodeRequest(final int responseCode,
                                final String purchaseData,
                                final String Signature,
                                final long timeStamp) {
        String encodedRequest = null;
        JSONObject json = new JSONObject();

        try {
            json.put(context.getString(R.string.local_pref_purchase_code_key),
                    responseCode);
            json.put(context.getString(R.string.local_pref_purchase_token_key),
                    purchaseData);
            json.put(context.getString(2131492944),
                    Signature);
            json.put(context.getString(2131492935),
                    timeStamp);

            // Any exception while building or encoding leaves the result null, and that null is
            // returned.
            encodedRequest = requester.encode(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedRequest;
    }

    /**
     * 生成提交服务器所需的支付结果参数.
     *
     * @param details       购买详情对象
     * @param purchaseToken 购买令牌
     * @return 生成的JSON對象
     */
    public JSONObject buildPurchasePayload(final l details,
                                           final String purchaseToken) {
        String sid = preferenceStore.getProductId();

        DeviceIdProvider aid = new DeviceIdProvider(context);
        String deviceId =
                aid.computeDeviceId(context.getApplicationContext().getResources()
                        .getString(R.string.pref_hash_type));

        // The hash is derived from the stored product ID and stored hash, whereas the item ID
        // field below is taken from details.
        String hash =
                requester.computeHash(context, sid, preferenceStore.getHash());

        SharedPreferences preferences =
                context.getSharedPreferences("user",
                        Context.MODE_PRIVATE);

        // The user ID falls back to an empty string when none is stored.
        String uid =
                preferences
                        .getString("uniqueId", "");

        JSONObject parameters = new JSONObject();

        try {
            parameters.put(
                    context.getString(R.string.local_pref_item_id_key),
                    details.g().get(0)
            );

            parameters.put(
                    context.getString(R.string.local_pref_item_hash_key),
                    hash
            );

            // The purchase token goes under the packed key, and a() and c() of the details go
            // under two further keys.
            parameters.put(
                    context.getString(R.string.local_pref_packed_k_key),
                    purchaseToken
            );

            parameters.put(
                    context.getString(2131492947),
                    details.a()
            );

            parameters.put(
                    context.getString(R.string.local_pref_item_uid_key),
                    uid
            );

            parameters.put(
                    context.getString(R.string.local_pref_item_device_key),
                    deviceId
            );

            parameters.put(
                    context.getString(R.string.local_pref_post_retry_key),
                    1
            );

            parameters.put(
                    context.getString(2131492928),
                    details.c()
            );


        } catch (JSONException e) {
            // On a JSON error the object is returned with the keys put so far.
            e.printStackTrace();
        }

        return parameters;
    }
}
