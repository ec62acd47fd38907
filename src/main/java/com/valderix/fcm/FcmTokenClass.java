/*
 * When the messaging token changes, loads ServerConfig if needed and passes the new token with the
 * application context to MiscUtils.fetchUniqueId.
 */
package com.valderix.fcm;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.elladex.web.MiscUtils;
import com.elladex.web.ServerConfig;

public class FcmTokenClass extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // An empty apiUrl is taken to mean ServerConfig has not been loaded yet.
        if(TextUtils.isEmpty(ServerConfig.apiUrl)) {
            ServerConfig.load(getApplicationContext());
        }

        String newToken = FirebaseInstanceId.getInstance().getToken();
        MiscUtils.fetchUniqueId(getApplicationContext(), newToken);
    }
}
