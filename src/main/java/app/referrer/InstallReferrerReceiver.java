package app.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InstallReferrerReceiver extends BroadcastReceiver {
    private String packageName;

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        packageName = ctx.getPackageName();
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            ReferrerTracker tracker = new ReferrerTracker(ctx);
            if (!tracker.isSent()) {
                Map<String, String> params = new LinkedHashMap<>();

                String referrer = intent.getStringExtra("referrer");
                if (referrer != null && referrer.length() > 0) {
                    int chunks = referrer.length() - referrer.replaceAll("_", "").length();
                    if (chunks != 1 && chunks != 2) {
                        Log.e(packageName, "[Failed] Wrong referrer");
                        return;
                    }

                    // Limit -1 keeps trailing empty parts, so there is one part per separator plus one
                    String[] referrerParts = referrer.split("_", -1);
                    params.put("pr", referrerParts[0]);
                    params.put("csid", referrerParts[1]);
                    params.put("sign", chunks == 2 ? referrerParts[2] : "CPI_Android");

                    tracker.send(params);
                }
            }
        }
    }
}
