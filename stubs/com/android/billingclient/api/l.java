/*
 * Stand-in for the Play Billing library's Purchase (obfuscated name "l"): not the real library;
 * only the members the app calls. Instances are made by the stand-in client b_2.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** One purchase of one product. */
public class l {
    /** The product id bought. */
    private final String sku;

    /** The order id. */
    private final String orderId;

    /** The purchase as JSON text. */
    private final String json;

    /** The purchase state (1 purchased, 2 pending). */
    private final int state;

    /** The purchase time in milliseconds. */
    private final long time;

    /** The purchase token. */
    private final String token;

    /** The signature of the JSON text. */
    private final String signature;

    /**
     * Makes a purchase record.
     *
     * @param sku       the product id
     * @param orderId   the order id
     * @param json      the purchase as JSON text
     * @param state     the purchase state
     * @param time      the purchase time in milliseconds
     * @param token     the purchase token
     * @param signature the signature of the JSON text
     */
    l(final String sku, final String orderId, final String json, final int state,
      final long time, final String token, final String signature) {
        this.sku = sku;
        this.orderId = orderId;
        this.json = json;
        this.state = state;
        this.time = time;
        this.token = token;
        this.signature = signature;
    }

    /**
     * Gives the product ids of this purchase.
     *
     * @return a list with the product id
     */
    public List<String> g() {
        List<String> products = new ArrayList<String>();
        products.add(sku);
        return products;
    }

    /**
     * Gives the order id.
     *
     * @return the order id
     */
    public String a() {
        return orderId;
    }

    /**
     * Gives the purchase as JSON text.
     *
     * @return the original JSON
     */
    public String b() {
        return json;
    }

    /**
     * Gives the purchase state.
     *
     * @return 1 purchased, 2 pending
     */
    public int c() {
        return state;
    }

    /**
     * Gives the purchase time.
     *
     * @return the time in milliseconds
     */
    public long d() {
        return time;
    }

    /**
     * Gives the purchase token.
     *
     * @return the token
     */
    public String e() {
        return token;
    }

    /**
     * Gives the signature of the JSON text.
     *
     * @return the signature
     */
    public String f() {
        return signature;
    }
}
