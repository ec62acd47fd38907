package androidx.core.app;

import java.net.URLDecoder;

/**
 * Query helpers for the links IntentLauncher opens (mailto: and YouTube search links).
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Returns the raw, still-encoded value of the first name=value pair after '?'.
     * @param url the link
     * @param name the parameter name
     * @return the value, or "" when the parameter is absent
     */
    public static String getQueryParameter(String url, String name) {
        if (url == null || name == null) {
            return "";
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return "";
        }
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return "";
    }

    /**
     * Decodes a URL-encoded text as UTF-8.
     * @param s the encoded text
     * @return the decoded text, or s itself when it cannot be decoded
     */
    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
