/*
 * Stand-in for the Play Billing library's SkuDetailsParams (obfuscated name "r"): not the real
 * library; only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.List;

/** The parameters of a product details query. */
public class r {
    /** The product ids to query. */
    final List<String> skus;

    /** The product type ("inapp" or "subs"). */
    final String type;

    /**
     * Makes the parameters.
     *
     * @param skus the product ids
     * @param type the product type
     */
    r(final List<String> skus, final String type) {
        this.skus = skus;
        this.type = type;
    }

    /**
     * Gives a new builder.
     *
     * @return the builder
     */
    public static q c() {
        return new q();
    }
}
