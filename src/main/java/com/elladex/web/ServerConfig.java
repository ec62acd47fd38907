package com.elladex.web;

import android.content.Context;

import java.net.URI;

/**
 * The server's URLs, built from the base URL setting (R.string.base_url), the session values the
 * app shares between its classes, and the keys used for hashes and AES.
 */
public class ServerConfig {

    /** Host name of the base URL */
    public static String host = "";

    /** Base URL, ending with "/" */
    public static String baseUrl = "";

    /** API root: baseUrl + "api/" */
    public static String apiUrl = "";

    /** Licence (home) page */
    public static String urlLicense = "";

    /** Registration page */
    public static String urlRegister = "";

    /** Unique id page */
    public static String urlUnique = "";

    /** Settings page */
    public static String urlSettings = "";

    /** Notice page */
    public static String urlNotice = "";

    /** Update page */
    public static String urlUpdate = "";

    /** Profile picture upload */
    public static String urlProfilePic = "";

    /** Chat picture upload ("chat_pic:" stands for it) */
    public static String urlChatPic = "";

    /** Push token and referrer ping */
    public static String urlPing = "";

    /** Billing sync */
    public static String urlSync = "";

    /** Error log upload */
    public static String urlLog = "";

    /** Path of the chat pages */
    public static String chatPath = "/chat";

    /** User agent of the WebView and of the app's requests */
    public static String userAgent = "";

    /** Id of the chat being shown */
    public static String currentChatId = "";

    /** Whether the server accepted this device's unique id */
    public static boolean uniqueIdValid;

    /** Whether the server accepted this device's registration */
    public static boolean registrationValid;

    /** Key appended to hashed texts */
    public static byte[] key;

    /** AES key (16 bytes) */
    public static byte[] salt;

    /** AES initialisation vector (16 bytes) */
    public static byte[] iv;

    /**
     * Sets key, salt and iv.
     */
    public static void loadKeys() {
        key = new byte[] {
                0x45, 0x6c, 0x6c, 0x61, 0x64, 0x65, 0x78, 0x2d,
                0x4b, 0x33, 0x79, 0x2d, 0x37, 0x51, 0x32, 0x6d
        };
        salt = new byte[] {
                0x1f, 0x6b, (byte) 0xa2, 0x53, 0x0c, (byte) 0xe7, 0x48, (byte) 0x91,
                0x3d, 0x72, (byte) 0xbe, 0x05, 0x66, (byte) 0xd9, 0x2a, (byte) 0x8f
        };
        iv = new byte[] {
                0x71, 0x0e, (byte) 0xc4, 0x39, (byte) 0x9a, 0x27, 0x5d, (byte) 0xf0,
                0x13, (byte) 0x88, 0x4e, (byte) 0xb5, 0x62, 0x07, (byte) 0xdc, 0x34
        };
    }

    /**
     * Builds the URLs from R.string.base_url.
     * @param ctx any context
     */
    public static void initUrls(Context ctx) {
        String base = ctx.getString(R.string.base_url);
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        baseUrl = base;
        try {
            String h = new URI(base).getHost();
            host = h == null ? "" : h;
        } catch (Exception e) {
            host = "";
        }
        apiUrl = baseUrl + "api/";
        urlLicense = baseUrl + "license";
        urlRegister = baseUrl + "regist";
        urlUnique = baseUrl + "unique";
        urlSettings = baseUrl + "setting";
        urlNotice = baseUrl + "notice";
        urlUpdate = baseUrl + "update";
        urlProfilePic = apiUrl + "report";
        urlChatPic = apiUrl + "chat";
        urlPing = apiUrl + "ping";
        urlSync = apiUrl + "sync";
        urlLog = apiUrl + "log";
    }

    /**
     * Sets the keys and the URLs.
     * @param ctx any context
     */
    public static void load(Context ctx) {
        loadKeys();
        initUrls(ctx);
    }
}
