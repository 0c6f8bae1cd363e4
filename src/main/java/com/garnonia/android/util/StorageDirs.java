/*
 * Static helpers: an MD5 hex digest, a toast that shows only over a live activity, and a lookup
 * that creates a subdirectory under a saas folder on external storage.
 */
package com.garnonia.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.e.toast.CustomToast;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StorageDirs {


    /**
     * Returns 32 lowercase hex chars, or null for null or empty input. Each byte is masked to
     * 0..255 and one-digit values get a leading zero, so 0x0A becomes "0a". getBytes uses the
     * platform default charset.
     */
    public static String md5(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                MessageDigest instance = MessageDigest.getInstance("MD5");
                byte[] digest = instance.digest(str.getBytes());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    int value = digest[i] & 255;
                    if (Integer.toHexString(value).length() == 1) {
                        sb.append('0');
                    }
                    sb.append(Integer.toHexString(value));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void showToast(Context context, int resId){
        if(context != null)
            showToast(context, context.getString(resId));
    }

    /**
     * Non-activity contexts, finishing activities and empty messages are skipped without any
     * notice.
     */
    public static void showToast(Context context, String msg){
        if(context instanceof Activity && !((Activity) context).isFinishing() && !TextUtils.isEmpty(msg))
            CustomToast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns <external storage>/saas/<childDir>, creating it if it is missing. Returns null when
     * external storage is not mounted.
     */
    public static String getSaasDir(String childDir){
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            String masterPath = Environment.getExternalStorageDirectory()
                    + "/"
                    + "saas/";
            File path = new File(masterPath, childDir);
            if (!path.exists())
                path.mkdirs();
            return path.getPath();
        }
        return null;
    }
}
