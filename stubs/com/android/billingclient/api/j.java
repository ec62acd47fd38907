/*
 * Stand-in for the Play Billing library's ConsumeParams (obfuscated name "j"): not the real
 * library; only the members the app calls.
 */
package com.android.billingclient.api;

/** The parameters of a consume: the purchase token. */
public class j {
    /** The token of the purchase to consume. */
    final String token;

    /**
     * Makes the parameters.
     *
     * @param token the purchase token
     */
    j(final String token) {
        this.token = token;
    }

    /**
     * Gives a new builder.
     *
     * @return the builder
     */
    public static i b() {
        return new i();
    }
}
