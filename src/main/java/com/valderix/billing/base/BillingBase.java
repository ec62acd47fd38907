/*
 * Owns the billing client, the shared PreferenceStore and a ProductHelper, and turns the client's
 * listener callbacks into four abstract hooks for a subclass such as BillingManager. Purchase
 * results fan out to onPurchased or onError, and single-item query results go to onPurchaseUpdate.
 * Restore results reach onPurchaseList through InventoryListener. consumePurchase and
 * launchBillingFlow clear their stored pending item before calling the client. The processing and
 * restoring flags let a subclass refuse overlapping runs.
 */
package com.valderix.billing.base;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.s;
import com.valderix.billing.ProductHelper;
import com.valderix.billing.storage.PreferenceStore;
import com.valderix.config.PreferenceReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 客户端引擎操作基类.
 */
public abstract class BillingBase implements s, o {
    /**
     * 应用上下文对象.
     */
    protected Context context = null;

    /**
     * BillingClient对象.
     */
    protected b_2 billingClient = null;

    /**
     * 本地存储对象.
     */
    protected PreferenceStore store = null;

    /**
     * 产品信息辅助对象.
     */
    protected ProductHelper helper = null;

    /**
     * 标识支付处理状态.
     */
    private boolean processing = false;

    /**
     * 标识是否处于记录恢复状态.
     */
    private boolean restoring = false;

    /**
     * 构造方法.
     *
     * @param con 应用上下文
     */
    public BillingBase(final Context con) {
        // The application context is kept, and the store is the process-wide PreferenceStore
        // instance that every StorageBase subclass also reads.
        this.context = con.getApplicationContext();
        this.store = PreferenceStore.getInstance(con);
        this.helper = new ProductHelper();

        this.billingClient = null;

        this.processing = false;
        this.restoring = false;

        // The client is built only after the context, store and helper are set, because the
        // callbacks on this object read them.
        a_2 builder = b_2
                .a(this.context);
        builder.b();
        builder.a(this);
        billingClient = builder.a();
        billingClient.a(this);
    }

    /**
     * 重置成员变量.
     */
    public void reset() {
        // Clears both flags without touching the store or notifying anyone.
        processing = false;
        restoring = false;
    }

    /**
     * 购买成功时的处理.
     *
     * @param code    响应代码
     * @param details 购买详情对象
     */
    protected abstract void onPurchased(final int code, final l details);

    /**
     * 购买更新失败时的处理.
     *
     * @param code 错误代码
     */
    protected abstract void onError(final int code);

    /**
     * 收到商品详情回调时的操作.
     *
     * @param code      响应代码
     * @param purchases 商品详情对象
     */
    protected abstract void onPurchaseUpdate(final int code,
                                             final p purchases);

    /**
     * 收集已购信息并上报服务器.
     *
     * @param purchases 已购信息列表
     */
    protected abstract void onPurchaseList(final List purchases);

    /**
     * 购买更新结果的处理.
     *
     * @param r    响应结果对象
     * @param list 详情对象的列表
     */
    public void a(final h r,
                  final List<l> list) {
        // Response code 0 sends every entry to onPurchased with that code. Any other code makes a
        // single onError call and ignores the list.
        if (r.a() == 0) {
            for (l details : list) {
                onPurchased(r.a(), details);
            }

            return;
        }

        onError(r.a());
    }

    /**
     * 查询购买商品的信息.
     */
    public void a(final h billingResult) {
        int result = billingResult.a();

        List<String> types = new ArrayList<String>();
        // The query runs whatever the result code. An empty type queries "inapp", and so does
        // having no stored product ID, since null matches no configured list; otherwise it queries
        // "subs".
        types.add(helper
                .getProductType(store.getProductId(),
                        new PreferenceReader(context))
                .equals("") ? "inapp" : "subs");

        queryPurchases(types);
    }

    /**
     * 执行商品详情回调.
     */
    public void b(final h r,
                  final List<p> list) {
        // Only the first entry is passed on; a null or empty list passes null.
        p purchases = null;

        if (list != null && !list.isEmpty()) {
            purchases = list.get(0);
        }

        onPurchaseUpdate(r.a(), purchases);
    }

    /**
     * 消费已购项目.
     *
     * @param details 详情对象
     */
    protected void consumePurchase(final l details) {
        // The stored details are cleared before the request, so processPending cannot consume the
        // same item twice.
        store.setPendingDetails(null);

        i builder = j.b();
        builder.a(details.e());
        j params = builder.a();

        billingClient.a(params, this);
    }

    /**
     * 启动支付订单，向服务器发起支付请求.
     *
     * @param purchase 商品对象
     * @param activity 宿主区域
     */
    protected void launchBillingFlow(final p purchase,
                                     final Activity activity) {
        // Clearing the pending order first makes processPending fall through to its cleanup on the
        // next call.
        store.setPendingPurchase(null);
        d_2 builder = f.i();
        builder.a(purchase);
        f flowParams = builder.a();

        billingClient.a(activity, flowParams);
    }

    /**
     * 从Google库拉取指定类型的已购商品列表.
     *
     * @param skus 商品类型列表（inapp/subs），为空时查询全部类型
     */
    public void queryPurchases(final List<String> skus) {
        List<String> types = skus;

        // A null or empty list is replaced by both types, "inapp" then "subs".
        if (types == null || types.isEmpty()) {
            types = new ArrayList<String>();
            types.addAll(Arrays.asList("inapp", "subs"));
        }

        for (String type : types) {
            // Each type is queried in turn, and its list is read at once from the returned object.
            List<l> purchasesList = billingClient.a(type)
                    .a();

            if (purchasesList == null || purchasesList.isEmpty()) {
                continue;
            }

            for (l purchase : purchasesList) {
                // Only entries whose c() is 1 or 2 are forwarded, each with code 0; entries in any
                // other state are skipped.
                if (purchase.c() == 1
                        || purchase.c() == 2) {
                    onPurchased(0, purchase);
                }
            }
        }
    }

    /**
     * 设置支付处理状态.
     *
     * @param isProcessing 值
     */
    protected void setProcessing(final boolean isProcessing) {
        this.processing = isProcessing;
    }

    /**
     * 获取当前支付处理状态.
     *
     * @return 当前支付处理状态
     */
    protected boolean isProcessing() {
        return processing;
    }

    /**
     * 设置恢复状态.
     *
     * @param restoring 设置值
     */
    protected void setRestoring(final boolean restoring) {
        this.restoring = restoring;
    }

    /**
     * 获取恢复状态.
     *
     * @return 当前恢复状态
     */
    protected boolean isRestoring() {
        return restoring;
    }

    /**
     * 收集已购项目.
     */
    public void restorePurchases() {
        // Only subscriptions are listed, and InventoryListener forwards the outcome to
        // onPurchaseList.
        billingClient.a("subs",
                new InventoryListener(this));
    }
}
