/*
 * Stand-in for the Adjust SDK's AdjustEvent: not the real library; it only keeps its values.
 */
package com.adjust.sdk;

/** One event to track. */
public class AdjustEvent {
    /** The event token. */
    public final String eventToken;

    /** The revenue amount. */
    public double revenue = 0.0;

    /** The revenue currency, or null. */
    public String currency = null;

    /** The order id, or null. */
    public String orderId = null;

    /**
     * Makes an event.
     *
     * @param eventToken the event token
     */
    public AdjustEvent(final String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Sets the revenue.
     *
     * @param amount       the amount
     * @param currencyCode the currency code
     */
    public void setRevenue(final double amount, final String currencyCode) {
        this.revenue = amount;
        this.currency = currencyCode;
    }

    /**
     * Sets the order id.
     *
     * @param id the order id
     */
    public void setOrderId(final String id) {
        this.orderId = id;
    }
}
