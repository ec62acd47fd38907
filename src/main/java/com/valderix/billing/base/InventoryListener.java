package com.valderix.billing.base;

import com.android.billingclient.api.h;
import com.android.billingclient.api.n;

import java.util.List;

/**
 * 收集已购信息回调接口.
 */
class InventoryListener implements n {
    /**
     * 持有对象.
     */
    private final BillingBase owner;

    /**
     * 参数构造函数.
     *
     * @param base 持有对象
     */
    InventoryListener(final BillingBase base) {
        this.owner = base;
    }

    /**
     * 响应收集信息完成时的方法.
     *
     * @param result 响应结果对象
     * @param list   信息列表
     */
    @Override
    public void a(final h result,
                  final List list) {
        // The list is forwarded only when the code is 0 and the list is non-null.
        // Otherwise onPurchaseList(null) is called.
        if (result.a() == 0 && list != null) {
            owner.onPurchaseList(list);
            return;
        }

        owner.onPurchaseList(null);
    }
}
