/*
 * Stand-in for the Play Billing library's PurchaseHistoryResponseListener (obfuscated name "n"):
 * not the real library.
 */
package com.android.billingclient.api;

import java.util.List;

/** Receives the purchase history. */
public interface n {
    /**
     * Called with the result and the history records (m).
     *
     * @param result the result
     * @param list   the history records
     */
    void a(h result, List list);
}
