/*
 * Base class for the storage helpers. Each instance gets the application context, its own
 * DatabaseManager and DataSender, and the shared PreferenceStore. Column names are read from
 * string resources once in the constructor; subclasses build their SQL and JSON from these fields,
 * so a renamed resource changes every query.
 */
package com.valderix.billing.storage;

import android.content.Context;

import com.elladex.web.DataSender;
import com.elladex.web.DatabaseManager;
import com.elladex.web.R;
import com.valderix.config.PreferenceReader;

/**
 * 存储相关类的父类.
 */
public class StorageBase {
    /**
     * 环境.
     */
    protected Context context = null;

    /**
     * 本地存取对象.
     */
    protected DatabaseManager database = null;

    /**
     * 请求对象.
     */
    protected DataSender requester = null;

    /**
     * 偏好存储对象.
     */
    protected PreferenceStore preferenceStore = null;

    /**
     * ID名.
     */
    protected String idColumn = "";

    /**
     * Hash.
     */
    protected String hashColumn = "";

    /**
     * 时间.
     */
    protected String timeColumn = "";

    /**
     * 返回码.
     */
    protected String codeColumn = "";

    /**
     * 订单ID.
     */
    protected String sellerColumn = "";

    /**
     * 是否已经被消费.
     */
    protected String consumedColumn = "";

    /**
     * 待确认.
     */
    protected String pendingColumn = "";

    /**
     * 产品ID.
     */
    protected String productIdColumn = "";

    /**
     * 构造函数.
     *
     * @param context 上下文
     */
    public StorageBase(final Context context) {
        // Every later field is derived from this context, so it is set first.
        this.context = context.getApplicationContext();

        this.database = new DatabaseManager(this.context);
        PreferenceReader config = new PreferenceReader(this.context);

        this.requester = new DataSender(this.context);
        // PreferenceStore is a singleton, so the values set by BillingManager are the ones every
        // subclass reads.
        this.preferenceStore = PreferenceStore.getInstance(this.context);

        // The column fields hold empty strings until this point and resource values after it.
        idColumn = this.context.getString(R.string.local_pref_id_column_key);
        hashColumn = this.context.getString(R.string.local_pref_hash_column_key);
        timeColumn = this.context.getString(R.string.local_pref_time_column_key);
        codeColumn = this.context.getString(R.string.local_pref_code_column_key);
        sellerColumn = this.context.getString(R.string.local_pref_seller_column_key);
        consumedColumn = this.context.getString(R.string.local_pref_consumed_column_key);
        pendingColumn = this.context.getString(R.string.local_pref_pending_column_key);
        String cancelledColumn = this.context.getString(
                R.string.local_pref_cancelled_column_key);
        this.context.getString(2131492905);
        this.context.getString(2131492902);
        productIdColumn = this.context.getString(R.string.local_pref_product_id_column_key);
        this.context.getString(2131492907);
        this.context.getString(2131492909);
    }
}
