/*
 * Stand-in for Firebase's FirebaseInstanceId: not the real library and no Firebase service. Its
 * token is made here, once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

/** Gives this install's push token. */
public class FirebaseInstanceId {
    /** The single instance. */
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** The token of this install, made with the instance. */
    private final String token = "stub-token-" + UUID.randomUUID().toString();

    /** Not instantiated from outside. */
    private FirebaseInstanceId() {
    }

    /**
     * Gives the instance.
     *
     * @return the instance
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the push token.
     *
     * @return the token
     */
    public String getToken() {
        return token;
    }
}
