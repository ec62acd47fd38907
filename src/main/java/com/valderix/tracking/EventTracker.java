/*
 * Maps the app's event names to Adjust event tokens and reports the matching event to the default
 * Adjust instance.
 */
package com.valderix.tracking;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class EventTracker {

    // 이벤트명에 해당하는 Adjust 이벤트 토큰을 전송
    public static void trackEvent(String event) {
        String eventToken = "";
        if(!TextUtils.isEmpty(event)) {
            if(event.equals("register")) {
                eventToken = "qbv6zw";
            } else if(event.equals("resign")) {
                eventToken = "c5adql";
            }
        }

        // An empty, null or unrecognised event name sends nothing.
        if(TextUtils.isEmpty(eventToken)) {
            return;
        }

        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        Adjust.getDefaultInstance().trackEvent(adjustEvent);
    }
}
