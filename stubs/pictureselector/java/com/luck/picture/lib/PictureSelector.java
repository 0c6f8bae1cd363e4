// Stand-in for the PictureSelector gallery library (com.luck.picture.lib.PictureSelector): the pick is
// handed on to the system image picker (ACTION_GET_CONTENT) and its result read back here; a picked
// content Uri is copied into the cache folder of the app, as the library hands on file paths.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    /** The application of the last activity given to create, whose resolver reads the picked items. */
    private static Context context;
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        // obtainMultipleResult reads through this context, so create must run before a result is
        // read. PictureSelector reads the list from the result intent alone.
        context = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity, mimeType);
    }

    /**
     * The chosen images of a picker result: all items of its clip data, else its data Uri. A file
     * Uri gives its file path, any other Uri the path of a copy of its bytes in the cache folder
     * (an item that can't be read is left out).
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                addMedia(result, uri);
            }
        } else {
            addMedia(result, data.getData());
        }
        return result;
    }

    private static void addMedia(List<LocalMedia> result, Uri uri) {
        if (uri == null) {
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            result.add(new LocalMedia(uri.getPath()));
            return;
        }
        File copy = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            copy = File.createTempFile("picked", null, context.getCacheDir());
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            result.add(new LocalMedia(copy.getPath()));
        } catch (IOException | RuntimeException e) {
            if (copy != null) {
                copy.delete();
            }
        }
    }
}
