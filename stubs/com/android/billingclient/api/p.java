/*
 * Stand-in for the Play Billing library's SkuDetails (obfuscated name "p"): not the real
 * library; the app only passes it on. Instances are made by the stand-in client b_2.
 */
package com.android.billingclient.api;

/** The details of one product: its id and type. */
public class p {
    /** The product id. */
    final String sku;

    /** The product type ("inapp" or "subs"). */
    final String type;

    /**
     * Makes the details of a product.
     *
     * @param sku  the product id
     * @param type the product type
     */
    p(final String sku, final String type) {
        this.sku = sku;
        this.type = type;
    }
}
