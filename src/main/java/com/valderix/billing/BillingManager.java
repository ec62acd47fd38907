/*
 * Drives a purchase from an encoded product string to the billing client, then routes each client
 * callback to a separate flow object. startPurchase decodes the SKU and order ID into the shared
 * PreferenceStore and sets the processing or restoring flag inherited from BillingBase. It then
 * either queries that SKU or starts a restore. The base class later calls onPurchased, onError,
 * onPurchaseUpdate or onPurchaseList, and each hands off to a PlayPurchaseFlow, QueryPurchaseFlow,
 * PendingRetryFlow or MembershipFlow built with this manager. processPending and finishLoading
 * close a run: they launch or consume work left in the store, notify the PurchaseCallback and
 * clear both flags, so the next startPurchase is accepted.
 */
package com.valderix.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.l;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.android.billingclient.api.r;
import com.valderix.billing.base.BillingBase;
import com.valderix.billing.storage.sync.MembershipFlow;
import com.valderix.billing.storage.sync.PendingRetryFlow;
import com.valderix.billing.storage.sync.PlayPurchaseFlow;
import com.valderix.billing.storage.sync.QueryPurchaseFlow;
import com.valderix.config.PreferenceReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单启动处理类.
 */
public class BillingManager extends BillingBase {
    /**
     * 购买开始回调.
     */
    private PurchaseCallback listener = null;

    /**
     * 购买操作开始时间（毫秒）.
     */
    private long lastTime = 0;

    /**
     * 宿主区域对象.
     */
    private Activity activity = null;

    /**
     * 构造函数.
     *
     * @param act        活动对象
     * @param con        应用上下文
     * @param completion 购买开始回调函数
     */
    public BillingManager(final Context con, final Activity act,
                          final PurchaseCallback completion) {
        super(con);
        this.activity = act;
        this.listener = completion;
    }

    /**
     * 尝试启动支付订单.
     *
     * @param productId 商品的ID
     */
    public void startPurchase(final String productId) {
        // While either flag is set, a new request is dropped silently. In the shown code the flags
        // are cleared only by finishLoading or reset.
        if (isProcessing() || isRestoring()) {
            return;
        }

        // The decoded text must contain an '&', since index 1 is read as the order ID; for example
        // "abc&42" gives SKU "abc" and order ID "42".
        String[] productIds = helper.decodeProductId(productId);
        String sku = productIds[0];
        String oid = productIds[1];

        store.setProductId(sku);
        store.setOrderId(oid);

        // A SKU starting with "restore" never reaches the query below: it sets the restoring flag
        // and lists owned subscriptions, whose result arrives in onPurchaseList.
        if (store.getProductId().startsWith("restore")) {
            setRestoring(true);
            restorePurchases();

            return;
        }

        setProcessing(true);

        byte purchaseFlag = 0;

        // The start time is kept in lastTime so onPurchaseUpdate can pass it to PendingRetryFlow,
        // and it also seeds the digest stored as the current hash.
        lastTime = System.currentTimeMillis();
        String digest = helper.computeDigest(lastTime, context);
        store.setHash(digest);

        List<String> skuList = new ArrayList<>();
        skuList.add(store.getProductId());
        q params = r
                .c();

        PreferenceReader config = new PreferenceReader(
                context);
        // An empty type means the SKU is not a configured monthly or premium subscription, so flag
        // 0 selects "inapp"; "m" or "pr" sets flag 1 and selects "subs".
        String productType = helper.getProductType(store.getProductId(), config);

        if (TextUtils.isEmpty(productType)) {
            purchaseFlag = 0;
        } else {
            purchaseFlag = 1;
        }

        params.a(skuList);
        params.a(purchaseFlag == 0 ? "inapp" : "subs");
        // This object is passed as the listener, so the query result comes back later through
        // BillingBase rather than as a return value.
        billingClient.a(params.a(), this);
    }

    /**
     * 购买成功时的处理.
     */
    @Override
    protected void onPurchased(final int code, final l details) {
        // The first entry of g() is taken as the SKU and a() as the order ID. When both are
        // non-empty, an Adjust event may be sent before the normal flow continues.
        String sku = details.g().get(0);
        String oid = details.a();

        if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(oid)) {
            String eid = "";

            // Monthly SKUs send no event. Any other SKU is read as "id_" followed by digits, so
            // "id_3000" gives 3000, which selects its event token; numbers outside the six listed
            // give an empty token and no event.
            if (!sku.startsWith("id_month_")) {
                int productId = Integer.parseInt(sku.replace("id_", ""));

                if (productId == 1500) {
                    eid = "corrth";
                } else if (productId == 3000) {
                    eid = "k0agjv";
                } else if (productId == 5800) {
                    eid = "ld9a6g";
                } else if (productId == 9800) {
                    eid = "f8q5mx";
                } else if (productId == 15800) {
                    eid = "bxhy6q";
                } else if (productId == 19800) {
                    eid = "c10rcx";
                } else {
                    eid = "";
                }
            }

            if (!TextUtils.isEmpty(eid)) {
                int productId = Integer.parseInt(sku.replace("id_", ""));
                double amount = 0.0;

                // Revenue is looked up by the same number, but some amounts differ from it: 5800
                // reports 5000 JPY and 9800 reports 10000 JPY, while 3000 reports 3000 JPY.
                if (productId == 1500) {
                    amount = 1500;
                } else if (productId == 3000) {
                    amount = 3000;
                } else if (productId == 5800) {
                    amount = 5000;
                } else if (productId == 9800) {
                    amount = 10000;
                } else if (productId == 15800) {
                    amount = 15000;
                } else if (productId == 19800) {
                    amount = 20000;
                }

                AdjustEvent adjustEvent = new AdjustEvent(eid);
                adjustEvent.setRevenue(amount, "JPY");
                adjustEvent.setOrderId(oid);

                Adjust.trackEvent(adjustEvent);
            }
        }

        // Whether or not an event was sent, the purchase then goes to PlayPurchaseFlow together
        // with the response code.
        PlayPurchaseFlow manager = new PlayPurchaseFlow(activity, context, this);
        manager.launchPurchase(code, details);
    }

    /**
     * 购买更新失败时的处理.
     *
     * @param code 错误代码
     */
    @Override
    protected void onError(final int code) {
        // Failed purchase updates are handed to QueryPurchaseFlow with the error code.
        QueryPurchaseFlow manager = new QueryPurchaseFlow(activity, context, this);
        manager.queryPurchase(code);
    }

    /**
     * 收到商品详情回调时的操作.
     *
     * @param code      响应代码
     * @param purchases 商品详情对象
     */
    @Override
    protected void onPurchaseUpdate(final int code, final p purchases) {
        PendingRetryFlow manager = new PendingRetryFlow(activity, context, this);
        // lastTime is the start time recorded by the latest startPurchase on this instance, or 0
        // if none has run.
        manager.resumePurchase(lastTime, code, purchases);
    }

    /**
     * 收集已购信息并上报服务器.
     *
     * @param purchases 已购信息列表
     */
    @Override
    protected void onPurchaseList(final List purchases) {
        // A null or empty list, which InventoryListener also sends after a failed query, leaves
        // nothing to submit, so the run is wrapped up through processPending instead.
        if (purchases == null || purchases.isEmpty()) {
            processPending();

            return;
        }

        MembershipFlow manager = new MembershipFlow(activity, context, this);
        manager.submitPurchases(purchases);
    }

    /**
     * 处理所有未完成的订单.
     */
    public void processPending() {
        // A stored unfinished order is relaunched first and the method returns early.
        // launchBillingFlow clears that order, so the next call goes on to the cleanup below.
        p pendingPurchase = store.getPendingPurchase();

        if (pendingPurchase != null) {
            launchBillingFlow(pendingPurchase, activity);
            return;
        }

        // clear resets the product ID, order ID, hash and pending order, but keeps the pending
        // details, which are read next.
        store.clear();

        l details = store.getPendingDetails();
        // Details whose c() is 2 are not consumed; either way the flow ends in finishLoading.
        if (details != null && details.c() != 2) {
            // consumePurchase also clears the stored pending details, so they are consumed at most
            // once. The callback fires only when the consumed SKU has a monthly or premium type.
            consumePurchase(details);

            PreferenceReader config = new PreferenceReader(
                    context);
            String productType = helper.getProductType(details.g().get(0), config);

            if (!TextUtils.isEmpty(productType)) {
                listener.onComplete();
            }
        }

        finishLoading();
    }

    /**
     * 购买操作结束时的过程.
     */
    public void finishLoading() {
        if (isRestoring()) {
            listener.onComplete();
        }

        // Both flags are cleared here, so startPurchase accepts new requests again.
        setProcessing(false);
        setRestoring(false);
    }

    /**
     * 与服务器同步已购项目.
     */
    public void syncPurchases() {
        // Retries stored work through PendingRetryFlow. Unlike startPurchase, it does not check
        // the processing or restoring flags.
        PendingRetryFlow manager = new PendingRetryFlow(activity, context, this);
        manager.retryPending();
    }
}
