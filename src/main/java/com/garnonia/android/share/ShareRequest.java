/*
 * Holds share content parsed from a JSON string and turns it into ShareParams for one platform.
 * parseJson fills the fields, and getShareType maps the string type "1", "2" or "3" to an int.
 * share delivers text and webpage params at once through ShareCallback.onShare. Image shares first
 * decode the Base64 imageStr to a file on an ImageProcessTask and call onShare when that task
 * completes. reset cancels an unfinished task and clears the content fields.
 */
package com.garnonia.android.share;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import cn.jiguang.share.android.api.ShareParams;

import com.garnonia.android.util.Logger;
import com.garnonia.android.image.BitmapUtils;
import com.garnonia.android.image.ImageParams;
import com.garnonia.android.image.ImageProcessTask;

import org.json.JSONObject;

public class ShareRequest {

    final String KEY_SHARE_TYPE = "shareType", KEY_TEXT = "text", KEY_TITLE = "title", KEY_URL = "url",
            KEY_IMAGE_URL = "imageUrl", KEY_IMAGE_STR = "imageStr";
    public final String TYPE_TEXT = "1", TYPE_IMAGE = "2", TYPE_WEBPAGE = "3";
    public final int TYPE_UNKNOWN = -999;
    String shareType, text, title, url,
            imageUrl, imageStr, subtitle, description;

    Bitmap bitmap;
    ImageProcessTask imageTask;


    /**
     * Runs when the image task finishes. It copies the saved file's path into the params that
     * share created before the task started, then passes them to the callback.
     */
    private static void shareWithImage(ShareParams params, ShareCallback callbak,
                                       String platform, ImageParams img) {
        params.setImagePath(img.getPath());
        callbak.onShare(platform, params);
    }

    /**
     * 获取分享的类型
     *
     */
    public int getShareType() {
        if (TYPE_TEXT.equals(shareType)) {
            return 1;
        } else if (TYPE_IMAGE.equals(shareType)) {
            return 2;
        } else if (TYPE_WEBPAGE.equals(shareType)) {
            return 3;
        }
        // Any other value, including a missing shareType, yields -999. share then sends params
        // with that type and no content.
        return TYPE_UNKNOWN;
    }

    /**
     * Keys that are absent keep whatever value the field already had. A parse failure is caught
     * and only logged, and any fields already set stay in place.
     */
    public void parseJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has(KEY_SHARE_TYPE)) {
                shareType = jsonObject.getString(KEY_SHARE_TYPE);
            }
            if (jsonObject.has(KEY_TEXT)) {
                text = jsonObject.getString(KEY_TEXT);
            }
            if (jsonObject.has(KEY_TITLE)) {
                title = jsonObject.getString(KEY_TITLE);
            }
            if (jsonObject.has(KEY_IMAGE_STR)) {
                imageStr = jsonObject.getString(KEY_IMAGE_STR);
            }
            if (jsonObject.has(KEY_IMAGE_URL)) {
                imageUrl = jsonObject.getString(KEY_IMAGE_URL);
            }
            if (jsonObject.has(KEY_URL)) {
                url = jsonObject.getString(KEY_URL);
            }
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }
    }

    public void share(String platform, ShareCallback callback) {
        // Results are delivered only through the callback, so without one nothing is built.
        if (callback == null) {
            return;
        }
        int shareType = getShareType();
        ShareParams shareParams = new ShareParams();
        shareParams.setShareType(shareType);

        if (shareType == 1) {
            shareParams.setText(getText());
        } else if (shareType == 2) {
            ImageParams params = new ImageParams();
            params.saveToFile = true;//保存到文件
            params.setOperation(BitmapUtils.ACTION_DECODE_BASE64_AND_SAVE);
            params.setImgString(imageStr);
            // The lambda captures shareParams, callback and platform, so the same params object is
            // completed later by the task.
            imageTask = new ImageProcessTask(
                    output -> shareWithImage(shareParams, callback, platform, output));
            // The loading signal is sent before execute, so the caller can show progress before
            // the task can finish.
            callback.onLoadingChanged(platform, true);
            imageTask.execute(params);
            // Returning here keeps onShare from firing twice: image shares reach it only from the
            // task.
            return;
        } else if (shareType == 3) {
            shareParams.setTitle(title);
            shareParams.setText(text);
            shareParams.setUrl(url);
        }
        callback.onShare(platform, shareParams);
    }

    public String getText() {
        return text;
    }

    /**
     * The task reference is dropped only if the task was unfinished. shareType and url are not
     * cleared, so getShareType returns the same value after a reset.
     */
    public void reset() {
        if (imageTask != null && imageTask.getStatus() != AsyncTask.Status.FINISHED) {
            imageTask.cancel(true);
            imageTask = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        imageStr = null;
        imageUrl = null;
        subtitle = null;
        description = null;
        title = null;
        text = null;
    }

    public interface ShareCallback {
        void onShare(String platform, ShareParams params);

        void onLoadingChanged(String platform, boolean running);
    }

}
