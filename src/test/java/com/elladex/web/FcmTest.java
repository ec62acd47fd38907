/*
 * Drives the two push services the way the messaging library would. A received message either
 * posts notification 1001, with sound and vibration chosen by the "sound" and "vibration"
 * preferences, or runs the fetch script instead when its chat is the one open in the WebView. A
 * token refresh registers the new token and pings with the stored referrer. receive() is the
 * shared entry point, and a MediaPlayer create listener counts players so tests can tell whether
 * sound played.
 */
package com.elladex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valderix.fcm.FcmReceiverService;
import com.valderix.fcm.FcmTokenClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/** Push messages and push token refresh, through the manifest's two FCM services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FcmTest.VibrateOn.class)
public class FcmTest extends FlowSupport {

    /** A ringer whose vibrate setting is on (Robolectric's audio service answers off). */
    @Implements(AudioManager.class)
    public static class VibrateOn extends ShadowAudioManager {
        /**
         * This always answers on, so the ringer check lets vibration through and only the
         * preference decides.
         */
        @Implementation
        protected int getVibrateSetting(int type) {
            return AudioManager.VIBRATE_SETTING_ON;
        }
    }

    private int players;

    private void receive(String url, String message) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "T");
        data.put("message", message);
        data.put("url", url);
        Robolectric.buildService(FcmReceiverService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Idling the main looper runs the work the service posted before the asserts look at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagePostsNotificationWithSoundAndVibrationBySettings() {
        // The default notification sound is registered with the media shadow so that a player can
        // be created for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        receive("news,prm=page=7", "Hello");
        Notification n = shadowOf(manager).getNotification(1001);
        assertEquals("T", shadowOf(n).getContentTitle());
        assertEquals("Hello", shadowOf(n).getContentText());
        // The text after "prm=" becomes the query of the base URL the notification opens.
        assertEquals(ServerConfig.baseUrl + "?page=7",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        int played = players;
        assertTrue(played > 0);
        assertArrayEquals(new long[] {100, 100, 100, 100}, shadowOf(vibrator).getPattern());

        vibrator.cancel();
        // With sound off, no new player is made but vibration still runs; turning vibration off
        // with sound on gives the opposite.
        prefs().edit().putBoolean("sound", false).commit();
        receive("news", "Again");
        assertEquals(played, players);
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();
        prefs().edit().putBoolean("sound", true).putBoolean("vibration", false).commit();
        receive("news", "Again");
        assertTrue(players > played);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void messageForTheOpenChatFetchesNextInsteadOfNotifying() {
        // Sound off keeps players out of this test.
        prefs().edit().putBoolean("sound", false).commit();
        launch();
        loadPage(ServerConfig.baseUrl + "chat/room");
        // This reports chat 42 as the open one, as the chat page would.
        client().onLoadResource(webView(), "chat_target://42");
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        receive("recv,42,prm=room=42", "hi");
        assertEquals("javascript:fetchNextApp();", shadowOf(webView()).getLastEvaluatedJavascript());
        assertNull(shadowOf(manager).getNotification(1001));

        // An empty message posts nothing even for another chat; with text, chat 7 is notified as
        // usual.
        receive("recv,7,prm=room=7", "");
        assertNull(shadowOf(manager).getNotification(1001));
        receive("recv,7,prm=room=7", "other chat");
        assertEquals("other chat", shadowOf(shadowOf(manager).getNotification(1001)).getContentText());
    }

    @Test
    public void tokenRefreshRegistersTheNewTokenAndPingsWithIt() {
        // The old token and the referrer are stored first, so the refresh must replace the token
        // and carry the referrer.
        prefs().edit().putString("deviceToken", "old-token").putString("referrer", "utm_source=ad").commit();
        Robolectric.buildService(FcmTokenClass.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        String id = prefs().getString("uniqueId", null);
        // The server issued this device's uniqueId for the new token, and the ping then arrives
        // keyed by that token with the referrer.
        assertEquals(token, server.issued.get(id)[1]);
        waitFor("ping with the new token", () -> "utm_source=ad".equals(server.referrers.get(token)));
    }
}
