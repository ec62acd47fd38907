/*
 * Stand-in for the Play Billing library's PurchasesUpdatedListener (obfuscated name "s"): not
 * the real library.
 */
package com.android.billingclient.api;

import java.util.List;

/** Receives the outcome of a billing flow. */
public interface s {
    /**
     * Called when a billing flow ends.
     *
     * @param result the result
     * @param list   the new purchases, or null
     */
    void a(h result, List<l> list);
}
