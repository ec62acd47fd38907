/*
 * Turns incoming push data messages into a notification that reopens MainActivity at a server URL,
 * with optional sound and vibration. onMessageReceived reads the title, message and url keys and
 * builds the target URL from the text after prm=. For chat messages marked by recv, it consults
 * the shared user preferences, the static chat state in ServerConfig and MainActivity's web view.
 * When the message belongs to the chat being viewed, it makes the page fetch new content and drops
 * the notification if the app is in the foreground. showNotification then posts the notification
 * and reads the sound and vibration flags from the same preferences file.
 */
package com.valderix.fcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elladex.web.MainActivity;
import com.elladex.web.R;
import com.elladex.web.ServerConfig;

import java.util.List;
import java.util.Map;

public class FcmReceiverService extends FirebaseMessagingService {

    private void showNotification(Context context, String title, String body, String url) {
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.chat_teacher);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("timestamp", System.currentTimeMillis());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new
        // notification replaces the url and timestamp extras seen by any earlier one still shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        // From API 26 the notification is posted to the channel named by the channel_id resource;
        // older releases take no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_id));
        } else {
            builder = new NotificationCompat.Builder(context, (String) null);
        }
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel_id string is parsed as the notification id, so it must hold only
        // digits, and every notification uses that one id and replaces the previous one.
        notificationManager.notify(Integer.parseInt(getString(R.string.channel_id)), builder.build());

        // 소리, 진동 재생
        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Both flags default to true when they were never stored.
        if(sharedPreferences.getBoolean("sound", true)) {
            playRingtone(context);
        }
        if(sharedPreferences.getBoolean("vibration", true)) {
            vibrate(context);
        }
    }

    public void playRingtone(Context context) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notification);
        r.setStreamType(AudioManager.STREAM_NOTIFICATION);
        r.play();
        // Blocks the calling thread for two seconds so the sound plays before stop() cuts it off.
        SystemClock.sleep(2000);
        r.stop();
    }

    public void vibrate(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int ringerMode = am.getRingerMode();
        int vibrateMode = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            if(ringerMode == AudioManager.RINGER_MODE_NORMAL || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                // In normal or vibrate mode, VIBRATE_SETTING_OFF suppresses vibration; any other
                // non-silent mode vibrates regardless.
                if(vibrateMode == AudioManager.VIBRATE_SETTING_OFF) {
                    return;
                }
            }
            // Vibrator reads this as a 100 ms delay, 100 ms on, 100 ms off, 100 ms on; repeat
            // index -1 plays it once.
            long[] pattern = {100, 100, 100, 100};
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, -1);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // 메시지를 받으면 작동
        // 이 메소드가 작동할 때는 웹뷰의 내용을 수정할 수 있다.
        Map<String, String> notification = message.getData();

        Context context = getApplicationContext();

        if (notification != null) {
            String title = "";
            String body = "";
            String url = "";

            if (notification.containsKey("title")) {
                title = notification.get("title");
            }
            if (notification.containsKey("message")) {
                body = notification.get("message");
            }
            if (notification.containsKey("url")) {
                url = notification.get("url");
            }

			// prm= marks the query string to forward; for example url recv,42&prm=a=1 gives
			// prmIndex 8 and targetUrl <baseUrl>?a=1, while a url without prm= gives an empty
			// target.
			int prmIndex = url.indexOf("prm=");

            String targetUrl;
			if(prmIndex >= 0) {
                // ServerConfig is static and may not have been loaded yet, so it is loaded on
                // demand before baseUrl is read.
                if(TextUtils.isEmpty(ServerConfig.baseUrl)) {
                    ServerConfig.load(FcmReceiverService.this);
                }
                targetUrl = String.format("%s?%s", ServerConfig.baseUrl, url.substring(prmIndex + 4));
			} else {
                targetUrl = "";
            }

            // recv, anywhere in url marks a chat message; any other message goes straight to
            // showNotification.
            if (url.indexOf("recv,") > -1) {
                boolean notifyUser = true;

                // The chat check runs only when MainActivity's web view exists and the page stored
                // in last_url lies under ServerConfig.chatPath.
                if (MainActivity.getWebView() != null) {
                    SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                    String lastUrl = sharedPreferences.getString("last_url", "");
                    if (lastUrl.indexOf(ServerConfig.chatPath) > -1) {
                        int srcStartIndex = url.indexOf(",");
                        if(srcStartIndex < 0) return;

                        // The id lies between the first comma and the character before prm=; in
                        // the example above that is substring(5, 7), giving 42.
                        String chatId = prmIndex >= 0 ? url.substring(srcStartIndex + 1, prmIndex - 1) : url.substring(srcStartIndex + 1);
                        if(chatId.equals(ServerConfig.currentChatId)) {
                            // 수신한 메시지가 현재 웹뷰에서 보고 있는 대화의 것이면 다음 내용을 불러온다.
                            MainActivity.evaluateOnMainThread("javascript:fetchNextApp();", null);

                            // 액티비티가 foreground에 있을 경우에 유저에게 노티를 주지 않는다.
                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            boolean foreground = false;
                            // The app counts as foreground only if the screen is on and this app's
                            // process has IMPORTANCE_FOREGROUND; with the screen off the user is
                            // still notified.
                            if(pm.isScreenOn()) {
                                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                                @SuppressWarnings("deprecation")
                                List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                                for(ActivityManager.RunningAppProcessInfo info : procList){
                                    if(info.processName.equals(context.getPackageName())){
                                        if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                                            foreground = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if(foreground) {
                                notifyUser = false;
                            }
                        }
                    } else {
                        // Leaving the chat page clears the remembered chat id, so a later message
                        // cannot match an old one.
                        ServerConfig.currentChatId = "";
                    }
                }

                // A chat message with no body, or one suppressed above, ends here without a
                // notification.
                if(TextUtils.isEmpty(body) || !notifyUser) return;
            }

            showNotification(context, title, body, targetUrl);
        }
    }
}
