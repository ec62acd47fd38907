/*
 * Stand-in for Firebase's FirebaseMessagingService: not the real library; a plain service that
 * nothing binds to. Messages reach it only through a direct call of onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service that receives push messages. */
public class FirebaseMessagingService extends Service {
    /**
     * Called with a push message; does nothing here.
     *
     * @param message the message
     */
    public void onMessageReceived(final RemoteMessage message) {
    }

    /**
     * Not bindable.
     *
     * @param intent the intent
     * @return null
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
