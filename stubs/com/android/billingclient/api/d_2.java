/*
 * Stand-in for the Play Billing library's BillingFlowParams.Builder (obfuscated name "d_2"): not
 * the real library; only the members the app calls.
 */
package com.android.billingclient.api;

/** Builds the parameters of a billing flow. */
public class d_2 {
    /** The product to buy. */
    private p details = null;

    /** Made by f.i(). */
    d_2() {
    }

    /**
     * Sets the product to buy.
     *
     * @param skuDetails the product
     * @return this builder
     */
    public d_2 a(final p skuDetails) {
        this.details = skuDetails;
        return this;
    }

    /**
     * Builds the parameters.
     *
     * @return the parameters
     */
    public f a() {
        return new f(details);
    }
}
