package com.valderix.billing;

/**
 * 购买操作完成时的回调接口.
 */
public interface PurchaseCallback {
    /**
     * 回调方法，在购买操作完成时调用.
     */
    void onComplete();
}
