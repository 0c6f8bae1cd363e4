/*
 * Loads a user's saved avatar image from the app cache directory on a background thread. The file
 * name comes from the avatar path GuideHelper stores for the username. The callback receives the
 * bitmap only when the file exists and decodes.
 */
package com.garnonia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.garnonia.android.MyApplication;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageLoader {

    public static interface AvatarCallback {
        void onAvatarLoaded(Bitmap avatar);
    }

    /**
     * A single worker runs loads one at a time in submission order. The callback is invoked on
     * that worker, not on the main thread.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    public static void loadAvatar(String username,final AvatarCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String fileId = GuideHelper.getAvatarPath(username);
                Logger.log("getGlobal avatar id="+fileId);
                // No stored path means no avatar, and the callback is not called at all.
                if(TextUtils.isEmpty(fileId))
                    return;

                Context context = MyApplication.getAppContext();
                File file = new File(context.getCacheDir(), fileId);
                Logger.log("getGlobal avatar file:"+file.getAbsolutePath()+",size:"+file.length());
                if(file.exists() && file.isFile()){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap avatar = BitmapFactory.decodeFile(file.getAbsolutePath(),
                            options);

                    // An undecodable file is deleted and its stored path removed, so later calls
                    // return at the empty check instead of decoding again.
                    if(avatar == null){
                        boolean deleted = file.delete();
                        Logger.log("decode image failed , delete file = " + file.getAbsolutePath() + ", " + deleted);
                        GuideHelper.saveAvatarPath(username, null);
                    }else {
                        Logger.log("getGlobal avatar to bitmap : " + avatar + ",type:"+options.outMimeType);
                        if(callback != null){
                            callback.onAvatarLoaded(avatar);
                        }
                    }
                }
            }
        });
    }
}
