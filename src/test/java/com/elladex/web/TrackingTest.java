/*
 * Checks how the app handles Play's install-referrer broadcast, and how that referrer later
 * reaches the server. Each referrer goes through refer(), which broadcasts it, runs the main
 * looper and reads the code the app stored before wiping the preferences. Further tests show the
 * referrer surviving a push ping and clearing only once a unique id is fetched. A last test counts
 * the tracker events that certain page sequences add to the shared Adjust instance.
 */
package com.elladex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Install referrer, the push ping that reports it, and the register/resign events. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends FlowSupport {

    /**
     * Sixteen letters and digits; the cases below change its length or characters to find which
     * referrers are accepted.
     */
    private static final String ID16 = "A1b2C3d4E5f6G7h8";

    /** Play's INSTALL_REFERRER broadcast with this referrer; gives the code the app stored. */
    private String refer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // The receiver runs on the main looper, so the looper is idled before the stored value is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String stored = prefs().getString("referrer", null);
        // Every preference is wiped so each call starts empty; a referrer left from an earlier
        // call would be kept, as the final case shows.
        prefs().edit().clear().commit();
        return stored;
    }

    private static boolean logged(String text) {
        // True when any message under the app's log tag contains the text.
        return ShadowLog.getLogsForTag("com.elladex.web").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void installReferrerStoresOneCodeAndCallsTheTracker() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // The first receiver registered for the action must be AdRefReceiver.
        assertTrue(shadowOf(app).getReceiversForIntent(intent).get(0) instanceof AdRefReceiver);

        assertEquals("abc", refer("x_" + ID16 + "_abc"));
        // the tracker's request goes out to its own address and fails offline: no reply, not marked sent
        waitFor("tracker request", () -> logged("[HTTP error]") && logged("[Failed] No response"));

        // No third part, an empty third part, a short id, an id with a '-' or no underscores at
        // all each give "newentry". An "a_" referrer carrying creative and campaignid parameters
        // gives "adwords".
        assertEquals("newentry", refer("x_" + ID16));
        assertEquals("newentry", refer("x_" + ID16 + "_"));
        assertEquals("newentry", refer("x_short_abc"));
        assertEquals("newentry", refer("x_" + ID16.replace('A', '-') + "_abc"));
        assertEquals("newentry", refer("organic"));
        assertEquals("adwords", refer("a_" + ID16 + "_b&creative=1&campaignid=2"));

        // A referrer already stored is not replaced by a later broadcast.
        prefs().edit().putString("referrer", "kept").commit();
        assertEquals("kept", refer("x_" + ID16 + "_abc"));
    }

    @Test
    public void pushPingClearsTheReferrerOnlyWhenAccepted() {
        ServerConfig.load(app);
        prefs().edit().putString("deviceToken", "unknown").putString("referrer", "abc").commit();
        new PushTokenTask(app).execute();
        waitFor("ping", () -> received("/api/ping"));
        drain();
        // After the ping the referrer is still stored.
        assertEquals("abc", prefs().getString("referrer", null));

        // Fetching a unique id for "tok" lets the server record the referrer under that token,
        // after which the app removes it.
        MiscUtils.fetchUniqueId(app, "tok");
        waitFor("referrer cleared", () -> !prefs().contains("referrer"));
        assertEquals("abc", server.referrers.get("tok"));
    }

    @Test
    public void registerAndResignEventsReachAdjust() {
        launch();
        // The events list belongs to the process-wide default instance, so only events after the
        // current size are counted.
        List<AdjustEvent> events = Adjust.getDefaultInstance().events;
        int before = events.size();
        // Passing through another page between register and unique adds no event; going straight
        // from register to unique adds one.
        loadPage(ServerConfig.urlRegister);
        loadPage(ServerConfig.baseUrl + "mypage");
        loadPage(ServerConfig.urlUnique);
        assertEquals(before, events.size());

        loadPage(ServerConfig.urlRegister);
        loadPage(ServerConfig.urlUnique);
        assertEquals("c5adql", events.get(before).eventToken);

        // Of two lky loads only the first value is stored, and together they add one event.
        client().onLoadResource(webView(), ServerConfig.baseUrl + "mypage?lky=k1");
        client().onLoadResource(webView(), ServerConfig.baseUrl + "mypage?lky=k2");
        assertEquals("k1", prefs().getString("lky", null));
        assertEquals(before + 2, events.size());
        assertEquals("qbv6zw", events.get(before + 1).eventToken);
    }
}
