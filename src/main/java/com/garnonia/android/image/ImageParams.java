/*
 * Carries one image job's inputs and results between a caller and ImageProcessTask: the operation
 * code picks the work, the task reads the source (Uri, resource id, Base64 text or held bitmap),
 * sizes, crop offsets, quality and save switches, then writes back the Base64 string, bitmap,
 * folder, path and Uri. parseJson fills name, Base64 text and format from a JSON string, and
 * getInfo reports the path. Bitmap ownership hinges on keepBitmap: setBitmap stores a bitmap only
 * when it is true and otherwise recycles it at once, and clear recycles a held bitmap and drops
 * the references.
 */
package com.garnonia.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.text.TextUtils;

import com.garnonia.android.util.Logger;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 图片处理参数类, 包含图片压缩、图片保存路径、加载的原始路径等等
 *
 */
public class ImageParams {

    private Uri uri;
    private int resourceId;
    private Context context;
    /**
     * Target size for decoding in the compress and decode operations, and the crop size for the
     * bitmap-to-Base64 operation.
     */
    private int height;
    private int width;
    /**
     * Top-left corner of the crop taken by the bitmap-to-Base64 operation.
     */
    private int x;
    private int y;
    /**
     * Flags used when compressToBase64 encodes its result to Base64.
     */
    private int base64Flags;
    private String folderPath;
    private String path;
    private String imgString;
    private String imgName;
    private String imgFormat;
    private Bitmap bitmap;
    /**
     * 是否保持, 为 true 时 bitmap 需要外部手动 recycle
     */
    public boolean keepBitmap = false;
    /**
     * 是否保存到指定路径里面
     */
    public boolean saveToFile = false;
    /**
     * 是否保持压缩到指定的图片大小
     */
    public boolean compressToLimit = true;
    /**
     * 保存到本地的图片质量, [1,100]
     */
    private int quality;

    private int operation;
    /**
     * Keys read by parseJson and written by getInfo.
     */
    private final String imgStringKey = "imgString";
    private final String imgNameKey = "imgName";
    private final String imgFormatKey = "imgFormat";
    private final String pathKey = "path";

    /**
     * Quality -1 makes getQuality report 100 until a value from 1 to 99 is set.
     */
    public ImageParams() {
        this.base64Flags = Base64.DEFAULT;
        this.quality = -1;
        this.operation = BitmapUtils.ACTION_COMPRESS_TO_BASE64;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBase64Flags(int base64Flags) {
        this.base64Flags = base64Flags;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Set keepBitmap before calling: when it is false the given bitmap is recycled at once and not
     * stored, so getBitmap still returns any earlier kept bitmap; null is ignored.
     */
    public void setBitmap(Bitmap bitmap) {
        if (null != bitmap) {
            if (keepBitmap) {
                this.bitmap = bitmap;
            } else {
                bitmap.recycle();
            }
        }
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setImgString(String imgString) {
        this.imgString = imgString;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getImgString() {
        return imgString;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getBase64Flags() {
        return base64Flags;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Only keys present overwrite fields, so absent ones keep earlier values; malformed JSON is
     * logged and any field read before the error stays set.
     */
    public void parseJson(String fromJson) {
        Logger.log("fromJson = " + fromJson);
        try {
            JSONObject imgJo = new JSONObject(fromJson);
            if (imgJo.has(imgNameKey)) {
                imgName = imgJo.getString(imgNameKey);
            }

            if (imgJo.has(imgStringKey)) {
                imgString = imgJo.getString(imgStringKey);
            }

            if (imgJo.has(imgFormatKey)) {
                imgFormat = imgJo.getString(imgFormatKey);
            }
        } catch (Exception e) {
            Logger.log("fromJson json=" + fromJson + "  error=" + e.getMessage());
        }
    }

    /**
     * Only 1 to 99 passes through; e.g. 80 gives 80, while -1, 0, 100 or 150 give 100.
     */
    public int getQuality() {
        if (quality > 0 && quality < 100) {
            return quality;
        }
        return 100; //默认是 100
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setX(int x) {
        this.x = x;
    }

    public Uri getUri() {
        return uri;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Context getContext() {
        return context;
    }

    public int getOperation() {
        return operation;
    }

    public String getImgFormat() {
        return imgFormat;
    }

    public String getImgName() {
        return imgName;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Case-insensitive, so "PNG" selects PNG; any other value, including empty or "webp", falls
     * back to JPEG.
     */
    public Bitmap.CompressFormat getCompressFormat() {
        boolean isPng = !TextUtils.isEmpty(imgFormat)
                && "png".equals(imgFormat.toLowerCase(Locale.getDefault()));
        if (isPng) {
            return Bitmap.CompressFormat.PNG;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * With a null path the object comes back empty, since JSONObject.put removes a key given null.
     */
    public JSONObject getInfo() {
        JSONObject resp = null;
        try {
            resp = new JSONObject();
            resp.put(pathKey, path);
        } catch (Exception e) {
            Logger.log("getInfo fail " + e.getMessage());
        }
        return resp;
    }

    /**
     * Sizes, offsets, quality, flags, operation and the save switches are left as they are.
     */
    public void clear() {
        if (null != bitmap) {
            bitmap.recycle();
        }
        imgString = null;
        context = null;
        uri = null;
        folderPath = null;
        path = null;
        imgName = null;
        imgFormat = null;
    }
}
