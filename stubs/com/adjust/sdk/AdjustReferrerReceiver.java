/*
 * Stand-in for the Adjust SDK's AdjustReferrerReceiver: not the real library and no ad service;
 * it only keeps the last referrer it received.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the install referrer broadcast. */
public class AdjustReferrerReceiver extends BroadcastReceiver {
    /** The "referrer" extra of the last broadcast received, or null. */
    public static volatile String lastReferrer = null;

    /**
     * Keeps the broadcast's "referrer" extra.
     *
     * @param context the context
     * @param intent  the broadcast
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
    }
}
