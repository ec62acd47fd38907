package com.elladex.web;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * This device's ids: the Android id and the advertising id.
 */
public final class DeviceIds {

    private DeviceIds() {
    }

    /**
     * @param ctx any context
     * @return Settings.Secure.ANDROID_ID, or "" when there is none
     */
    public static String getAndroidId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Asks Play services for the advertising id; blocks, so call it off the main thread.
     * @param ctx any context
     * @return the advertising id, or "" when it cannot be had (no Play services, main thread, ...)
     */
    public static String getAdvertisingId(Context ctx) {
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId();
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }
}
