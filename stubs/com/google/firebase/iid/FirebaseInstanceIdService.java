/*
 * Stand-in for Firebase's FirebaseInstanceIdService: not the real library; a plain service that
 * nothing binds to.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service told when the push token changes. */
public class FirebaseInstanceIdService extends Service {
    /** Called when the push token changes; does nothing here. */
    public void onTokenRefresh() {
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
