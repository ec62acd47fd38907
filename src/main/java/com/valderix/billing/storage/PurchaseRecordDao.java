/*
 * Keeps a table of local purchase records whose column names come from StorageBase, tied to the
 * current PreferenceStore product ID and hash. insertRecord adds the current purchase as
 * unconsumed. markFailed, markConsumed and deleteRecord each match either a given row ID or the
 * current hash. The queries read rows by descending ID, rows not marked pending, rows matching a
 * purchase's SKU and time, or rows with the current hash. toJson and buildRecordJson turn a stored
 * row, or the current store values, into a server request body with a recomputed hash.
 */
package com.valderix.billing.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.l;
import com.elladex.web.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对数据库执行的CRUD操作.
 */
public class PurchaseRecordDao extends StorageBase {
    /**
     * 构造函数.
     *
     * @param context 应用上下文
     */
    public PurchaseRecordDao(final Context context) {
        super(context);
    }

    /**
     * 将购买信息存入数据库.
     *
     * @param timeStamp 时间戳
     * @return 执行insert操作的返回代码
     */
    public long insertRecord(final long timeStamp) {
        // The row is built from the store, so the product ID and hash must be set first. All
        // values are strings, with the time as its decimal text and consumed as "0".
        HashMap<String, String> data = new HashMap<String, String>();
        data.put(productIdColumn, preferenceStore.getProductId());
        data.put(hashColumn, preferenceStore.getHash());
        data.put(timeColumn, String.valueOf(timeStamp));
        data.put(consumedColumn, "0");

        long entryId = this.database.insert(
                context.getString(R.string.local_pref_table_key),
                data
        );

        // insertRecord is the only method here that closes the database after its work.
        database.close();

        return entryId;
    }

    /**
     * 删除ID或当前hash值匹配的记录.
     *
     * @param id 要删除行的ID
     */
    public void deleteRecord(final long id) {
        // The two conditions are joined by OR, so one call removes the row with this ID plus any
        // row carrying the current hash. With id 7 the filter reads "<id column>" = 7 OR "<hash
        // column>" = ?, and the hash is bound as an argument.
        String filter = String.format(Locale.getDefault(),
                "\"%s\" = %d OR \"%s\" = ?", idColumn, id, hashColumn);

        // String.valueOf turns a null stored hash into the text "null", which is then the value
        // matched.
        this.database.delete(
                context.getString(R.string.local_pref_table_key),
                filter,
                new String[]{String.valueOf(preferenceStore.getHash())}
        );
    }


    /**
     * 将指定的记录作为待处理状态.
     *
     * @param id 要更新的行的ID
     */
    public void markFailed(final long id) {
        HashMap<String, String> data = new HashMap<String, String>();

        // Setting the pending column to "1" takes the matched rows out of queryUnconsumed, whose
        // filter excludes that value.
        data.put(pendingColumn, "1");

        this.database.update(
                context.getString(R.string.local_pref_table_key),
                data,
                String.format(Locale.getDefault(),
                        "\"%s\" = %d OR \"%s\" = ?", idColumn, id, hashColumn),
                new String[]{String.valueOf(preferenceStore.getHash())}
        );
    }

    /**
     * 将首条记录的ID或当前hash值匹配的记录标记为消费过.
     *
     * @param purchases 记录列表
     */

    public void markConsumed(final List<HashMap<String, String>> purchases) {
        HashMap<String, String> data = new HashMap<String, String>();

        // Only the first record's ID is used, so the list must hold at least one record with a
        // numeric ID. Any other row is updated only if it carries the current hash.
        HashMap<String, String> lastHash = purchases.get(0);
        long id = Long.parseLong(lastHash.get(idColumn));

        String condition = String.format(
                "\"%s\" = %d OR \"%s\" = ?", idColumn, id, hashColumn
        );

        data.put(consumedColumn, "1");

        this.database.update(
                context.getString(R.string.local_pref_table_key),
                data,
                condition,
                new String[]{String.valueOf(preferenceStore.getHash())}
        );
    }

    /**
     * 获取所有购买信息.
     *
     * @return 购买信息
     */
    public List<HashMap<String, String>> queryAll() {
        // Rows come back ordered by ID descending, so the first entry has the highest ID.
        return this.database.query(
                context.getString(R.string.local_pref_table_key),
                new String[]{
                        idColumn,
                        productIdColumn,
                        hashColumn,
                        timeColumn,
                        consumedColumn
                },
                null,
                null,
                null,
                null,
                String.format("%s DESC", idColumn),
                1
        );
    }

    /**
     * 获取未消费的.
     *
     * @return 所有未消费的
     */
    public List<HashMap<String, String>> queryUnconsumed() {
        // Rows are selected by the pending column alone: any row whose value is not "1" is
        // returned, whatever its consumed value.
        return this.database.query(
                context.getString(R.string.local_pref_table_key),
                new String[]{
                        idColumn,
                        productIdColumn,
                        hashColumn,
                        timeColumn,
                        consumedColumn
                },
                String.format("\"%s\" != \"1\"", pendingColumn),
                null,
                null,
                null,
                null,
                0
        );
    }

    /**
     * 找出指定时间和指定商品Id相同的记录.
     *
     * @param details 购买记录
     * @return 查找到的记录
     */
    public List<HashMap<String, String>> findRecords(final l details) {
        // The purchase time from d() is an upper bound, and ordering by time descending puts the
        // closest earlier record first. For a purchase at 500, records at 400 and 500 for the same
        // SKU match with 500 first; one at 600 does not.
        long time = details.d();
        String sku = details.g().get(0);
        String condition = String.format(Locale.getDefault(),
                "\"%s\" <= %d AND \"%s\" = ?", timeColumn, time, productIdColumn);
        return this.database.query(
                context.getString(R.string.local_pref_table_key),
                new String[]{
                        idColumn,
                        productIdColumn,
                        timeColumn,
                        hashColumn
                },
                condition,
                new String[]{String.valueOf(sku)},
                null,
                null,
                String.format("%s DESC", timeColumn),
                1
        );
    }

    /**
     * 将购买记录转换为json格式.
     *
     * @param record 购买记录
     * @return json格式的返回信息
     */
    public JSONObject toJson(final HashMap<String, String> record) {
        SharedPreferences preferences =
                context.getSharedPreferences("user",
                        Context.MODE_PRIVATE);

        String uid =
                preferences
                        .getString("uniqueId", "");

        JSONObject parameters = new JSONObject();

        try {
            String productId = record.get(this.productIdColumn);

            // The hash is computed from the record's product ID together with the store's current
            // hash, not from the record's own hash column.
            String hash =
                    requester.computeHash(context, productId,
                            preferenceStore.getHash());
            parameters.put(
                    context.getString(R.string.local_pref_item_hash_key),
                    hash
            );

            parameters.put(
                    context.getString(R.string.local_pref_item_id_key),
                    record.get(this.productIdColumn)
            );

            // The order ID comes from the seller column and the code from the code column, both
            // sent as stored.
            String oid = record.get(this.sellerColumn);

            parameters.put(
                    context.getString(R.string.local_pref_oid_key),
                    oid
            );

            parameters.put(
                    context.getString(2131492912),
                    record.get(this.codeColumn)
            );

            parameters.put(
                    context.getString(R.string.local_pref_item_uid_key),
                    uid
            );

            parameters.put(
                    context.getString(R.string.local_pref_post_retry_key),
                    1
            );

            String time = record.get(this.timeColumn);

            // The time column value is sent as the stored text.
            parameters.put(
                    context.getString(R.string.local_pref_purchased_at),
                    time
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parameters;
    }

    /**
     * 查找hash值与当前hash值相同的记录.
     *
     * @return 查找到的记录
     */
    public List<HashMap<String, String>> queryHashes() {
        return this.database.query(
                context.getString(R.string.local_pref_table_key),
                new String[]{
                        idColumn,
                        productIdColumn,
                        timeColumn
                },
                String.format("\"%s\" = ?", hashColumn),
                new String[]{String.valueOf(preferenceStore.getHash())},
                null,
                null,
                null,
                1
        );
    }

    /**
     * 用timestamp和状态拼装成传输格式.
     *
     * @param timeStamp 时间戳
     * @param state     状态
     * @return 按格式拼装好的json数据
     */
    public JSONObject buildRecordJson(final long timeStamp, final int state) {
        // Every value here comes from the store and the arguments, not from a table row, so the
        // payload describes the purchase in progress.
        String sid = preferenceStore.getProductId();
        String tid = preferenceStore.getOrderId();
        String hash =
                requester.computeHash(context, sid, preferenceStore.getHash());

        SharedPreferences preferences =
                context.getSharedPreferences("user",
                        Context.MODE_PRIVATE);

        String uid =
                preferences.getString("uniqueId",
                        "");

        JSONObject parameters = new JSONObject();

        try {
            parameters.put(
                    context.getString(R.string.local_pref_item_hash_key),
                    hash
            );

            parameters.put(
                    context.getString(R.string.local_pref_item_id_key),
                    sid
            );

            parameters.put(
                    context.getString(R.string.local_pref_oid_key),
                    tid
            );

            parameters.put(
                    context.getString(2131492912),
                    state
            );

            parameters.put(
                    context.getString(R.string.local_pref_item_uid_key),
                    uid
            );

            parameters.put(
                    context.getString(R.string.local_pref_post_retry_key),
                    1
            );

            // The timestamp is sent as a number here, whereas toJson sends the stored text.
            parameters.put(
                    context.getString(R.string.local_pref_purchased_at),
                    timeStamp
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parameters;
    }
}
