// Stand-in for the JShare social-share service (cn.jiguang.share.android.api.JShareInterface):
// no WeChat/QQ SDKs here, so share hands the content to the Android system share sheet
// (ACTION_SEND chooser) and reports the hand-over to the listener.
package cn.jiguang.share.android.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

public class JShareInterface {
    private static final int ACTION_SHARE = 9;
    private static final int SHARE_TYPE_TEXT = 1, SHARE_TYPE_IMAGE = 2, SHARE_TYPE_WEBPAGE = 3;
    private static final int ERROR_NOT_INITIALIZED = 40001, ERROR_BAD_PARAMS = 40002,
            ERROR_NO_TARGET = 40003;

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void share(String platformName, ShareParams params, PlatActionListener listener) {
        Platform platform = new Platform(platformName);
        if (appContext == null) {
            fail(listener, platform, ERROR_NOT_INITIALIZED, new IllegalStateException("JShareInterface not initialized"));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        try {
            if (params.shareType == SHARE_TYPE_TEXT) {
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, params.text);
            } else if (params.shareType == SHARE_TYPE_IMAGE) {
                // The app's own FileProvider (same authority as BaseActivity's) exposes the saved image.
                Uri image = FileProvider.getUriForFile(appContext,
                        appContext.getPackageName() + ".my.package.name.provider", new File(params.imagePath));
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, image);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if (params.shareType == SHARE_TYPE_WEBPAGE) {
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, params.title);
                send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(params.text)
                        ? params.url : params.text + "\n" + params.url);
            } else {
                throw new IllegalArgumentException("unsupported share type " + params.shareType);
            }
        } catch (RuntimeException e) {
            fail(listener, platform, ERROR_BAD_PARAMS, e);
            return;
        }
        Intent chooser = Intent.createChooser(send, platformName);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            appContext.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            fail(listener, platform, ERROR_NO_TARGET, e);
            return;
        }
        // Completion is reported as soon as the chooser starts, whatever the user then picks, and
        // onCancel is never called. JShare itself reports completion, error or cancellation only
        // after the chosen platform answers.
        if (listener != null) {
            listener.onComplete(platform, ACTION_SHARE, new HashMap<>());
        }
    }

    private static void fail(PlatActionListener listener, Platform platform, int code, Throwable error) {
        if (listener != null) {
            listener.onError(platform, ACTION_SHARE, code, error);
        }
    }
}
