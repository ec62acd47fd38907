package com.elladex.web;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri a picker returned into a file path the upload code can read.
 */
public final class FilePathResolver {

    private FilePathResolver() {
    }

    /**
     * Path of intent.getData(): a file Uri's path; for a content Uri its MediaStore DATA column,
     * or else a copy of its content in the cache directory.
     * @param ctx any context
     * @param intent the picker's result
     * @return the path, or "" when there is none
     */
    public static String getFilePath(Context ctx, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return "";
        }

        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return path == null ? "" : path;
        }

        if ("content".equals(uri.getScheme())) {
            String path = queryDataColumn(ctx, uri);
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
            return copyToCache(ctx, uri);
        }

        return "";
    }

    /** The MediaStore DATA column of a content Uri, or null. */
    private static String queryDataColumn(Context ctx, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // no DATA column: the content is copied instead
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Copies the content to a file in the cache directory; its path, or "" on failure. */
    private static String copyToCache(Context ctx, Uri uri) {
        String name = uri.getLastPathSegment();
        name = TextUtils.isEmpty(name) ? "upload" : name.replaceAll("[^0-9A-Za-z._-]", "_");
        File file = new File(ctx.getCacheDir(), name);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) {
                return "";
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {}
        }
    }
}
