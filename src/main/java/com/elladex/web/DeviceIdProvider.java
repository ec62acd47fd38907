package com.elladex.web;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * The device id the app sends to the server: a digest of the Android id.
 */
public class DeviceIdProvider {

    /** Context for the Android id */
    private final Context context;

    /**
     * @param context any context
     */
    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    /**
     * Lowercase hex digest of the Android id.
     * @param hashType a MessageDigest name, e.g. "SHA-256"
     * @return the hex digest, or "" when the digest is not supported
     */
    public String computeDeviceId(String hashType) {
        return hexDigest(hashType, DeviceIds.getAndroidId(context));
    }

    /**
     * Lowercase hex digest of a text's UTF-8 bytes.
     * @param hashType a MessageDigest name
     * @param text the text
     * @return the hex digest, or "" when the digest is not supported
     */
    static String hexDigest(String hashType, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(hashType)
                    .digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
