package app.referrer;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.content.PermissionChecker;

import app.text.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class ReferrerTracker {

    Context appContext;
    final String ownPackageName;

    static String computeSign(ReferrerTracker tracker) {
        Context context = tracker.appContext;
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();

        int permissionStatus = PermissionChecker.PERMISSION_DENIED;
        if (context.checkPermission("android.permission.READ_PHONE_STATE", myPid, myUid) != PackageManager.PERMISSION_DENIED) {
            String op = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? AppOpsManager.permissionToOp("android.permission.READ_PHONE_STATE") : null;
            if (op == null) {
                permissionStatus = PermissionChecker.PERMISSION_GRANTED;
            } else {
                if (packageName == null) {
                    String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
                    if (packagesForUid != null && packagesForUid.length > 0) {
                        packageName = packagesForUid[0];
                    }
                }
                if (packageName != null) {
                    int opResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName)
                            : AppOpsManager.MODE_IGNORED;
                    permissionStatus = opResult != AppOpsManager.MODE_ALLOWED
                            ? PermissionChecker.PERMISSION_DENIED_APP_OP : PermissionChecker.PERMISSION_GRANTED;
                }
            }
        }

        // Subscriber ID, or ANDROID_ID when it is unavailable
        String sign = "";
        String deviceId = null;
        if (permissionStatus == PermissionChecker.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) tracker.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getSubscriberId();
            } catch (SecurityException e) {
                // Doing nothing
            }
        }
        if(deviceId == null || deviceId.length() == 0 ) {
            deviceId = Settings.Secure.getString(tracker.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if(deviceId != null && deviceId.length() != 0) {
            String lastSha1 = ReferrerTracker.sha1Hex((new StringBuffer(deviceId).reverse().toString()).substring(0, 3));
            for (int i = 0; i < 10; i++) {
                sign = ReferrerTracker.sha1Hex(sign + lastSha1 + deviceId);
            }
        }
        return sign;
    }

    protected ReferrerTracker(Context context) {
        appContext = context.getApplicationContext();
        ownPackageName = context.getPackageName();
    }

    private static String decodeBase64(String value) {
        byte[] decodedBytes = Base64.decode(value, Base64.NO_PADDING);
        return new String(decodedBytes);
    }

    private static String encodeQueryComponent(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1Hex(String value) {
        StringBuffer buffer = new StringBuffer();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(value.getBytes());

            byte[] digest = messageDigest.digest();
            for (int index = 0; index < digest.length; index++) {
                buffer.append(String.format("%02x", digest[index]));
            }
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
        }
        return buffer.toString();
    }

    static void markSent(ReferrerTracker tracker) {
        SharedPreferences.Editor editor = tracker.appContext.getSharedPreferences(decodeBase64("Y3Jvc3NjcGk"), Context.MODE_PRIVATE).edit();
        editor.putBoolean("sent", true);
        editor.commit();
    }

    protected final Boolean isSent() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(decodeBase64("Y3Jvc3NjcGk"), Context.MODE_PRIVATE);
        return Boolean.valueOf(sharedPreferences.getBoolean(decodeBase64("c2VudA"), false));
    }

    protected final void send(Map<String, String> params) {
        String url = decodeBase64("aHR0cA") + "://" + decodeBase64("dHJhY2s") + "." + decodeBase64("Y3Jvc3Mtc3lzdGVtLmNvbQ") + "/" + decodeBase64("YWR0") + "." + decodeBase64("cGhw");

        String strParams = "";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            strParams = StringUtils.newStringBuilder(strParams).append((strParams.length() > 0) ? "&" : "?").append(encodeQueryComponent(entry.getKey())).append("=").append(encodeQueryComponent(entry.getValue())).toString();
        }

        new TrackingTask(this).execute(new String[]{StringUtils.concat(url, strParams)});
    }
}
