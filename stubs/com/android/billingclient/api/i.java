/*
 * Stand-in for the Play Billing library's ConsumeParams.Builder (obfuscated name "i"): not the
 * real library; only the members the app calls.
 */
package com.android.billingclient.api;

/** Builds the parameters of a consume. */
public class i {
    /** The purchase token. */
    private String token = null;

    /** Made by j.b(). */
    i() {
    }

    /**
     * Sets the purchase token.
     *
     * @param purchaseToken the token
     * @return this builder
     */
    public i a(final String purchaseToken) {
        this.token = purchaseToken;
        return this;
    }

    /**
     * Builds the parameters.
     *
     * @return the parameters
     */
    public j a() {
        return new j(token);
    }
}
