package app.referrer;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class TrackingTask extends AsyncTask {

    private ReferrerTracker tracker;

    protected TrackingTask(ReferrerTracker referrerTracker){
        tracker = referrerTracker;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        String[] strings = (String[]) params;
        HttpResponse response = null;
        if (strings[0] != null && strings[0].length() > 0) {

            String url = strings[0];
            String sign = ReferrerTracker.computeSign(tracker);

            DefaultHttpClient httpClient = null;
            try {
                try {
                    httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setHeader("Referer", sign);
                    response = httpClient.execute(httpGet);
                } catch (Exception exception) {
                    Log.e(tracker.ownPackageName, "[HTTP error] " + exception.toString());
                }
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }

            }
        }
        return response;
    }

    @Override
    protected final void onPostExecute(Object object) {
        HttpResponse response = (HttpResponse) object;
        try {
            if (response == null) {
                Log.e(tracker.ownPackageName, "[Failed] No response");
            } else {
                int serverStatusCode = response.getStatusLine().getStatusCode();

                if (serverStatusCode == HttpStatus.SC_OK) {
                    ReferrerTracker.markSent(tracker);
                } else {
                    Log.e(tracker.ownPackageName, "[Failed] Status: " + serverStatusCode);
                }
            }
        } catch (Exception exception) {
            Log.e(tracker.ownPackageName, "[Failed] " + exception.toString());
        }
    }
}
