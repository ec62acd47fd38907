package com.valderix.billing;

import android.content.Context;

import com.elladex.web.AesCipher;
import com.elladex.web.R;
import com.elladex.web.ServerConfig;
import com.valderix.config.PreferenceReader;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 产品信息辅助类.
 */
public class ProductHelper {
    /**
     * 从产品信息中根据计算公式计算出hash摘要作为标识.
     *
     * @param timestamp 产品时间戳值
     * @param context   环境
     * @return 计算生成的hash值
     */
    public String computeDigest(final long timestamp, final Context context) {
        String hash;

        // A failure outside the digest step, such as a missing resource, yields null. An unknown
        // algorithm name yields the marker "ERR_ENCRYPTO" instead.
        try {
            String hashType =
                context.getApplicationContext().getResources()
                    .getString(R.string.pref_hash_type);
            String contents = String.valueOf(timestamp);
            hash = "ERR_ENCRYPTO";

            try {
                MessageDigest instance = MessageDigest.getInstance(hashType);
                Charset charset = Charset.forName("UTF-8");
                // The digest input is the decimal timestamp followed by ServerConfig.key decoded
                // as UTF-8; for example, timestamp 1000 contributes the text "1000".
                contents += new String(ServerConfig.key, charset);
                instance.update(contents.getBytes());
                byte[] digest = instance.digest();
                StringBuilder builder = new StringBuilder();
                for (byte b : digest) {
                    // %02x on a byte gives two lowercase hex digits even for negative values (-1
                    // gives "ff"), so the result has twice as many characters as the digest has
                    // bytes.
                    builder.append(String.format("%02x", b));
                }
                hash = builder.toString();
            } catch (NoSuchAlgorithmException ex) {
                // 不支持的摘要算法时返回错误标记
            }
        } catch (Exception ex) {
            hash = null;
        }

        return hash;
    }

    /**
     * 获取iab或者sub.
     *
     * @param productId 产品ID
     * @param config    参数获取接口
     * @return 产品类型，空值代表inApp, m代表月度，pr代表高级产品.
     */
    public String getProductType(final String productId,
                                 final PreferenceReader config) {

        String productType = "";

        List<String> subscriptionList = config.getStringList("subscriptions");

        // A product not in the "subscriptions" list returns empty at once. A subscription found in
        // neither the monthly nor the premium list also returns empty, so callers treat both cases
        // as "inapp".
        if (subscriptionList != null && subscriptionList.contains(productId)) {
            List<String> monthlyProductList =
                config.getStringList("monthlyProducList");
            List<String> premiumProductList =
                config.getStringList("premiumProductList");

            if (monthlyProductList != null
                    && monthlyProductList.contains(productId)) {
                productType = "m";
            } else if (premiumProductList != null
                    && premiumProductList.contains(productId)) {
                productType = "pr";
            }
        } else {
            return productType;
        }

        return productType;
    }

    /**
     * 获取产品ID，订单ID.
     *
     * @param productId 产品ID
     * @return 解码后的产品ID（0），和对应的订单ID（1）
     */
    public String[] decodeProductId(final String productId) {
        AesCipher aesCipher =
            new AesCipher(ServerConfig.salt, ServerConfig.iv);

        String sPID = productId.replace("product://", "");

        // If decryption throws, the stack trace is printed and the text is split with its prefix
        // removed but still undecrypted.
        try {
            sPID = new String(aesCipher.decrypt(sPID));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Splitting on '&' gives the SKU at index 0 and the order ID at index 1; text without '&'
        // gives a one-element array.
        String[] productIds = sPID.split("&");

        return productIds;
    }
}
