/*
 * Stand-in for the Adjust SDK's AdjustConfig: not the real library; it only keeps its values.
 */
package com.adjust.sdk;

import android.content.Context;

/** The Adjust settings of the app. */
public class AdjustConfig {
    /** The app token. */
    public final String appToken;

    /** The environment ("sandbox" or "production"). */
    public final String environment;

    /**
     * Makes a config.
     *
     * @param context     the context (not kept)
     * @param appToken    the app token
     * @param environment the environment
     */
    public AdjustConfig(final Context context, final String appToken, final String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }
}
