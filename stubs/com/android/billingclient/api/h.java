/*
 * Stand-in for the Play Billing library's BillingResult (obfuscated name "h"): not the real
 * library; only the members the app calls.
 */
package com.android.billingclient.api;

/** The outcome of a billing call: a response code (0 OK, 1 user cancelled). */
public class h {
    /** The response code. */
    private final int code;

    /**
     * Makes a result with the given response code.
     *
     * @param code the response code
     */
    public h(final int code) {
        this.code = code;
    }

    /**
     * Gives the response code.
     *
     * @return the response code
     */
    public int a() {
        return code;
    }
}
