package com.elladex.web;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Sends JSON to the server and gives back its JSON reply; also hashes and encrypts what the
 * billing code sends. A failed exchange is written to the error log and answered as {"ERR": code}.
 */
public class DataSender {

    /** Connect and read timeout in milliseconds */
    private static final int TIMEOUT = 10000;

    /** UTF-8 */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Context for resources and the error log */
    private final Context context;

    /**
     * @param context any context
     */
    public DataSender(Context context) {
        this.context = context;
    }

    /**
     * POSTs json to url and returns the reply.
     * @param json the body; null sends "{}"
     * @param url the target
     * @return the reply object on HTTP 200 with a JSON object body, else {"ERR": status or -1}
     */
    public JSONObject sendJson(JSONObject json, String url) {
        String body = json == null ? "{}" : json.toString();
        int status = -1;
        String responseText;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", ServerConfig.userAgent);

            OutputStream out = conn.getOutputStream();
            try {
                out.write(body.getBytes(UTF8));
            } finally {
                out.close();
            }

            status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            responseText = readAll(in);

            if (status == HttpURLConnection.HTTP_OK) {
                try {
                    return new JSONObject(responseText);
                } catch (JSONException e) {
                    // not a JSON object: logged below
                }
            }
        } catch (Exception e) {
            responseText = String.valueOf(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // A failed upload of the log itself is not logged again, or each try would double err.log
        if (!url.equals(ServerConfig.urlLog)) {
            new ErrorLogger(context).writeErrorLog(url, String.valueOf(json), responseText,
                    System.currentTimeMillis());
        }

        return errorReply(status);
    }

    /**
     * Sends json to the billing URL of a request code.
     * @param json the body
     * @param requestCode 0 sync, 1 purchase, 2 query, 4 membership
     * @return the reply, or {"ERR": -1} for an unknown code
     */
    public JSONObject sendByType(JSONObject json, int requestCode) {
        switch (requestCode) {
            case 0:
                return sendJson(json, ServerConfig.urlSync);
            case 1:
                return sendJson(json, ServerConfig.apiUrl + "purchase");
            case 2:
                return sendJson(json, ServerConfig.apiUrl + "query");
            case 4:
                return sendJson(json, ServerConfig.apiUrl + "membership");
            default:
                return errorReply(-1);
        }
    }

    /**
     * Lowercase hex digest (R.string.pref_hash_type) of productId + hash + ServerConfig.key.
     * @param ctx context for the hash type
     * @param productId the product id
     * @param hash the purchase hash
     * @return the hex digest, or "" when it cannot be computed
     */
    public String computeHash(Context ctx, String productId, String hash) {
        if (ServerConfig.key == null) {
            return "";
        }
        return DeviceIdProvider.hexDigest(ctx.getString(R.string.pref_hash_type),
                String.valueOf(productId) + String.valueOf(hash) + new String(ServerConfig.key, UTF8));
    }

    public String encode(String text) throws Exception {
        byte[] encrypted = new AesCipher(ServerConfig.salt, ServerConfig.iv).encrypt(text.getBytes(UTF8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /** {"ERR": code} */
    private static JSONObject errorReply(int code) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("ERR", code);
        } catch (JSONException e) {
            // cannot happen with a non-null key
        }
        return reply;
    }

    /** Reads a stream as UTF-8 text; null gives "". */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }
}
