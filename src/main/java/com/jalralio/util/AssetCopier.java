/*
 * Copies one named file from the app's assets into FaceEngine.modelDirPath, creating that folder
 * when needed. A file of the same name already there is overwritten.
 */
package com.jalralio.util;

import android.content.Context;
import android.util.Log;

import com.jalralio.facedetect.FaceEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把assets中的模型文件拷贝到FaceEngine的模型目录
 */
public class AssetCopier {
    private static final String TAG = "AssetCopier";

    /**
     * A missing asset or a failed write is logged and skipped; the engine then runs without
     * that model file.
     */
    public static void copyAsset(String name, Context context) {
        // The asset is opened before the target, so a missing asset leaves the model folder
        // untouched.
        InputStream in;
        try {
            in = context.getAssets().open(name);
        } catch (IOException e) {
            Log.w(TAG, "asset not found: " + name);
            return;
        }
        File dir = new File(FaceEngine.modelDirPath);
        // Both streams close on every exit. An openTarget failure lands in the same catch as a
        // read or write error.
        try (InputStream input = in; OutputStream out = openTarget(dir, name)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.w(TAG, "copy failed: " + name + " " + e.getMessage());
        }
    }

    private static OutputStream openTarget(File dir, String name) throws IOException {
        // An existing folder is used as it is. A failed mkdirs becomes an IOException, so
        // copyAsset logs it and skips the file.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new FileOutputStream(new File(dir, name));
    }
}
