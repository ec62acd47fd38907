/*
 * Stand-in for the Play Billing library's BillingClient.Builder (obfuscated name "a_2"): not the
 * real library; only the members the app calls.
 */
package com.android.billingclient.api;

import android.content.Context;

/** Builds a billing client. */
public class a_2 {
    /** The context the client is for. */
    private final Context context;

    /** Whether pending purchases were enabled. */
    private boolean pending = false;

    /** The listener for billing flow outcomes. */
    private s listener = null;

    /**
     * Made by b_2.a(Context).
     *
     * @param context the context
     */
    a_2(final Context context) {
        this.context = context;
    }

    /**
     * Enables pending purchases.
     *
     * @return this builder
     */
    public a_2 b() {
        this.pending = true;
        return this;
    }

    /**
     * Sets the listener for billing flow outcomes.
     *
     * @param purchasesListener the listener
     * @return this builder
     */
    public a_2 a(final s purchasesListener) {
        this.listener = purchasesListener;
        return this;
    }

    /**
     * Builds the client. Like the real one, it requires pending purchases to be enabled.
     *
     * @return the client
     */
    public b_2 a() {
        if (!pending) {
            throw new IllegalArgumentException(
                    "Pending purchases for one-time products must be supported.");
        }

        return new b_2(context, listener);
    }
}
