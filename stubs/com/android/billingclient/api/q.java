/*
 * Stand-in for the Play Billing library's SkuDetailsParams.Builder (obfuscated name "q"): not
 * the real library; only the members the app calls.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Builds the parameters of a product details query. */
public class q {
    /** The product ids to query. */
    private List<String> skus = new ArrayList<String>();

    /** The product type. */
    private String type = null;

    /** Made by r.c(). */
    q() {
    }

    /**
     * Sets the product ids.
     *
     * @param list the product ids
     * @return this builder
     */
    public q a(final List<String> list) {
        this.skus = new ArrayList<String>(list);
        return this;
    }

    /**
     * Sets the product type.
     *
     * @param productType "inapp" or "subs"
     * @return this builder
     */
    public q a(final String productType) {
        this.type = productType;
        return this;
    }

    /**
     * Builds the parameters.
     *
     * @return the parameters
     */
    public r a() {
        return new r(skus, type);
    }
}
