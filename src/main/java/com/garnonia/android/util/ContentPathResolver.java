/*
 * Maps a file or content Uri to a local file path. For a content Uri it first tries the media
 * store's data column, and otherwise copies the content stream into the app's cache folder.
 */
package com.garnonia.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContentPathResolver {

    /**
     * The file path behind a file or content Uri. A content Uri without a readable data column is
     * copied to the cache folder and that copy's path is returned; null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries its path; any scheme other than file or content gives null.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // The data column's value is used only if it names an existing regular file. A missing
        // column, a null value or a query exception all fall through to the copy.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null && new File(path).isFile()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Logger.log("query path failed " + e.getMessage());
        }
        // The name includes the current time in milliseconds, so each call writes a new copy;
        // nothing here deletes copies that succeed.
        File copy = new File(context.getCacheDir(), "content_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Logger.log("copy content failed " + e.getMessage());
            // A failed copy removes the partly written file before returning null.
            copy.delete();
            return null;
        }
    }
}
