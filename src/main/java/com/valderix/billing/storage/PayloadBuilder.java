/*
 * Builds the JSON body for a purchase result from the current PreferenceStore values, the stored
 * user ID and a computed device ID. Key names come from string resources, so the field names sent
 * follow the app's resources.
 */
package com.valderix.billing.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elladex.web.DeviceIdProvider;
import com.elladex.web.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求数据存储.
 */
public class PayloadBuilder extends StorageBase {
    /**
     * 构造函数.
     *
     * @param context 应用上下文
     */
    public PayloadBuilder(final Context context) {
        super(context);
    }

    /**
     * 生成提交服务器所需的支付结果参数.
     *
     * @param code 結果代碼
     * @param time 時間
     * @return 生成的JSON對象
     */
    public JSONObject buildPayload(final int code, final long time) {

        // The device ID is derived with the same hash type resource that ProductHelper uses for
        // its digest.
        DeviceIdProvider aid = new DeviceIdProvider(context);
        String deviceId =
                aid.computeDeviceId(context.getApplicationContext().getResources()
                        .getString(R.string.pref_hash_type));

        SharedPreferences preferences =
                context.getSharedPreferences("user",
                        Context.MODE_PRIVATE);

        // The user ID falls back to an empty string when none is stored, and it is still sent.
        String uid =
                preferences.getString("uniqueId",
                        "");

        JSONObject parameters = new JSONObject();

        try {
            // Without a stored product ID, neither the item ID nor the hash is sent. The hash also
            // needs a stored hash and is recomputed from the product ID and that value.
            if (!TextUtils.isEmpty(preferenceStore.getProductId())) {
                String productId = preferenceStore.getProductId();
                parameters.put(
                        context.getString(R.string.local_pref_item_id_key),
                        productId
                );

                if (!TextUtils.isEmpty(preferenceStore.getHash())) {
                    String hash =
                            requester.computeHash(context, productId,
                                    preferenceStore.getHash());

                    parameters.put(
                            context.getString(R.string.local_pref_item_hash_key),
                            hash
                    );
                }
            }

            parameters.put(
                    context.getString(R.string.local_pref_item_uid_key),
                    uid
            );

            parameters.put(
                    context.getString(R.string.local_pref_item_device_key),
                    deviceId
            );

            parameters.put(
                    context.getString(2131492912),
                    code
            );

            // The time is included only when it is positive, so passing 0 leaves it out.
            if (time > 0) {
                parameters.put(
                        context.getString(R.string.local_pref_time_column_key),
                        time
                );
            }
            parameters.put(
                    context.getString(R.string.local_pref_post_retry_key),
                    1
            );
        } catch (JSONException e) {
            // A JSON error is only printed, and the object is returned with whatever keys were put
            // before it.
            e.printStackTrace();
        }


        return parameters;
    }
}
