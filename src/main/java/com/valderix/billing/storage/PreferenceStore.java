package com.valderix.billing.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.l;
import com.android.billingclient.api.p;

/**
 * 存取库封装类.
 */
public class PreferenceStore {
    /**
     * 环境.
     */
    private Context context = null;

    /**
     * 本地存取句柄.
     */
    private SharedPreferences preferences = null;

    /**
     * Hash字符串.
     */
    private String hash = "";

    /**
     * 产品ID.
     */
    private String productId = null;

    /**
     * 订单ID.
     */
    private String orderId = null;

    /**
     * 未消费的购买信息.
     */
    private l pendingDetails = null;

    /**
     * 未完成的订单.
     */
    private p pendingPurchase = null;

    /**
     * 单例模式的实例.
     */
    private static PreferenceStore instance = null;

    /**
     * 清空生成的数据.
     */
    public void clear() {
        // pendingDetails is kept on purpose, because processPending reads it right after calling
        // clear(). The hash becomes null here, not "".
        productId = null;
        orderId = null;
        hash = null;
        pendingPurchase = null;
    }

    /**
     * 构造函数.
     *
     * @param con 上下文
     */
    private PreferenceStore(final Context con) {
        this.context = con.getApplicationContext();
        String name = "user";
        int mode = Context.MODE_PRIVATE;
        preferences = this.context.getSharedPreferences(name, mode);
        preferences.edit();
    }

    /**
     * 单例模式的函数入口.
     *
     * @param con 上下文
     * @return 实例
     */
    public static PreferenceStore getInstance(final Context con) {
        // The first caller's context creates the instance; contexts passed later are ignored.
        if (instance == null) {
            instance = new PreferenceStore(con);
        }

        return instance;
    }

    /**
     * 获取hash值.
     *
     * @return hash值
     */
    public String getHash() {
        return hash;
    }

    /**
     * 获取未消费信息.
     *
     * @return 未消费信息
     */
    public l getPendingDetails() {
        return pendingDetails;
    }

    /**
     * 获取未完成的订单.
     *
     * @return 未完成的订单
     */
    public p getPendingPurchase() {
        return pendingPurchase;
    }

    /**
     * 获取产品ID.
     *
     * @return 产品ID
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 获取订单ID.
     *
     * @return 订单ID
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * 设置未消费信息.
     *
     * @param details 未消费信息
     */
    public void setPendingDetails(final l details) {
        this.pendingDetails = details;
    }

    /**
     * 设置未完成的订单.
     *
     * @param purchase 未完成的订单
     */
    public void setPendingPurchase(final p purchase) {
        this.pendingPurchase = purchase;
    }

    /**
     * 设置hash值.
     *
     * @param ts hash值
     */
    public void setHash(final String ts) {
        this.hash = ts;
    }

    /**
     * 设置产品ID.
     *
     * @param ti 产品ID
     */
    public void setProductId(final String ti) {
        this.productId = ti;
    }

    /**
     * 设置订单ID.
     *
     * @param orderId 订单ID
     */
    public void setOrderId(final String orderId) {
        this.orderId = orderId;
    }
}
