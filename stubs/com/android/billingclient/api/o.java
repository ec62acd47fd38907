/*
 * Stand-in for the Play Billing library's listeners for the connection, the consume and the
 * product details (obfuscated name "o"): not the real library.
 */
package com.android.billingclient.api;

import java.util.List;

/** Receives the end of a connection or consume, and product details. */
public interface o {
    /**
     * Called when the connection is set up or a consume has finished.
     *
     * @param result the result
     */
    void a(h result);

    /**
     * Called with the details of the queried products.
     *
     * @param result the result
     * @param list   the product details
     */
    void b(h result, List<p> list);
}
