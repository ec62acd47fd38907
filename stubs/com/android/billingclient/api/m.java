/*
 * Stand-in for the Play Billing library's PurchaseHistoryRecord (obfuscated name "m"): not the
 * real library; only the members the app calls. Instances are made by the stand-in client b_2.
 */
package com.android.billingclient.api;

/** One entry of the purchase history. */
public class m {
    /** The purchase token. */
    private final String token;

    /** The signature of the purchase JSON. */
    private final String signature;

    /**
     * Makes a history record.
     *
     * @param token     the purchase token
     * @param signature the signature of the purchase JSON
     */
    m(final String token, final String signature) {
        this.token = token;
        this.signature = signature;
    }

    /**
     * Gives the purchase token.
     *
     * @return the token
     */
    public String a() {
        return token;
    }

    /**
     * Gives the signature.
     *
     * @return the signature
     */
    public String c() {
        return signature;
    }
}
