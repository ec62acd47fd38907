/*
 * Fetches the advertising ID and stores it in the owning ReceiptBuilder's deviceToken field;
 * ReceiptBuilder.buildPayload runs it on its own thread and joins it.
 */
package com.valderix.billing.storage;

import com.elladex.web.DeviceIds;

/**
 * 启动子线程将取得设备Id的任务.
 */
class TokenLoader implements Runnable {
    /**
     * 持有对象.
     */
    private final ReceiptBuilder owner;

    /**
     * 构造函数.
     *
     * @param builder 持有对象
     */
    TokenLoader(final ReceiptBuilder builder) {
        this.owner = builder;
    }

    /**
     * 线程运行方法.
     */
    @Override
    public void run() {
        owner.deviceToken = DeviceIds.getAdvertisingId(owner.context);
    }
}
