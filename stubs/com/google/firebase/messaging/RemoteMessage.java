/*
 * Stand-in for Firebase's RemoteMessage: not the real library; it only holds a data payload.
 */
package com.google.firebase.messaging;

import java.util.Map;

/** A push message. */
public class RemoteMessage {
    /** The data payload. */
    private final Map<String, String> data;

    /**
     * Makes a message.
     *
     * @param data the data payload
     */
    public RemoteMessage(final Map<String, String> data) {
        this.data = data;
    }

    /**
     * Gives the data payload.
     *
     * @return the data payload
     */
    public Map<String, String> getData() {
        return data;
    }
}
