/*
 * Stand-in for the Play Billing library's BillingFlowParams (obfuscated name "f"): not the real
 * library; only the members the app calls.
 */
package com.android.billingclient.api;

/** The parameters of a billing flow: the product to buy. */
public class f {
    /** The product to buy. */
    final p details;

    /**
     * Makes the parameters.
     *
     * @param details the product to buy
     */
    f(final p details) {
        this.details = details;
    }

    /**
     * Gives a new builder.
     *
     * @return the builder
     */
    public static d_2 i() {
        return new d_2();
    }
}
