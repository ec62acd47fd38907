package com.elladex.web;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Posts a multipart/form-data request over HttpURLConnection: every data entry except "path" and
 * "fileTagName" as a UTF-8 text field, and the file at data "path" (when non-empty) under the field
 * named by data "fileTagName" (default "file"). The user agent is ServerConfig.userAgent. Used by
 * SendDataTask and MultipartUploadTask; call post() off the main thread.
 */
class MultipartWriter {

    private static final String LINE_END = "\r\n";

    // コンテキスト
    private final Context context;

    /** HTTP status of the last post, -1 when there was none */
    int status = -1;

    /** Reply body of the last post ("" when there was none) */
    String body = "";

    /** コンストラクタ */
    MultipartWriter(Context context) {
        this.context = context;
    }

    /**
     * Posts data to url. A failed exchange (no answer, or a status other than 2xx) is written to
     * err.log.
     * @return the HTTP status, or -1 on failure
     */
    int post(String url, Map<String, String> data) {

        status = -1;
        body = "";

        String filePath = data.get("path");
        String fileField = data.get("fileTagName");
        if (TextUtils.isEmpty(fileField)) {
            fileField = "file";
        }
        boolean withFile = !TextUtils.isEmpty(filePath);

        HttpURLConnection conn = null;
        try {
            String boundary = "----MultipartBoundary" + System.currentTimeMillis();
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            for (Map.Entry<String, String> entry : data.entrySet()) {
                String name = entry.getKey();
                // The file part carries the file field; the page's own value for it is left out
                if (name.equals("path") || name.equals("fileTagName") || (withFile && name.equals(fileField))) {
                    continue;
                }
                write(out, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + quote(name) + "\"" + LINE_END + LINE_END
                        + (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
            }

            if (withFile) {
                File file = new File(filePath);
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null) {
                    type = "application/octet-stream";
                }
                write(out, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + quote(fileField)
                        + "\"; filename=\"" + quote(file.getName()) + "\"" + LINE_END
                        + "Content-Type: " + type + LINE_END + LINE_END);
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                write(out, LINE_END);
            }
            write(out, "--" + boundary + "--" + LINE_END);

            byte[] bytes = out.toByteArray();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("User-Agent", ServerConfig.userAgent);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(bytes.length);

            OutputStream os = conn.getOutputStream();
            try {
                os.write(bytes);
            } finally {
                os.close();
            }

            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    copy(in, reply);
                } finally {
                    in.close();
                }
            }
            status = code;
            body = reply.toString("UTF-8");

            if (code < 200 || code >= 300) {
                logError(url, data, code + " " + body);
            }
        } catch (Exception e) {
            status = -1;
            logError(url, data, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return status;
    }

    /** Writes a failed exchange to err.log. */
    private void logError(String url, Map<String, String> data, String response) {
        new ErrorLogger(context).writeErrorLog(String.valueOf(url), String.valueOf(data), response, System.currentTimeMillis());
    }

    /** Escapes a quoted header value. */
    private static String quote(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
