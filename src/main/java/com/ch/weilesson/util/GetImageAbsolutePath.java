package com.ch.weilesson.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class GetImageAbsolutePath {

    /**
     * The file path of a picked picture: a file uri gives its own path, a content uri is
     * looked up in its DATA column. Returns null when no path is found.
     */
    public static String getPath(Context context, Uri uri) {
        // Schemes are compared ignoring case. Any scheme other than file or content gives null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            // The cursor is closed on every path, including the early return. An empty result
            // gives null, and a missing DATA column throws.
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
