/*
 * Holds the operation codes that ImageProcessTask switches on, the sample-size arithmetic used
 * between a bounds-only decode and the real decode, and a PNG-to-Base64 encoder.
 * calculateInSampleSize scales against a requested size when one is given and otherwise falls back
 * to computeSampleSize, which buckets by aspect ratio and long side.
 */
package com.garnonia.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.garnonia.android.util.Logger;

public class BitmapUtils {


    /**
     * 按 Uri 加载图片, 压缩后转为 base64
     */
    public final static int ACTION_COMPRESS_TO_BASE64 = 2;
    /**
     * 解码 base64 字符串后, 并保存到文件中
     */
    public final static int ACTION_DECODE_BASE64_AND_SAVE = 3;
    /**
     * Selects the crop of the bitmap already held by ImageParams, encoded to Base64.
     */
    public final static int ACTION_BITMAP_TO_BASE64 = 4;

    /**
     * 加载资源图片
     */
    public final static int ACTION_LOAD_RESOURCE = 5;

    static String fileNamePrefix = "";
    static String fileSuffix = ".jpg";
    static String fileDirectory = "";

    /**
     * Odd sides are rounded up to even first. For ratios above 0.5625, 1000x800 gives 1, 2000x1500
     * gives 2, 6000x4000 (and a long side of exactly 4990) gives 4.
     */
    public static int computeSampleSize(int width, int height) {
        if (width % 2 == 1) {
            width += 1;
        }

        if (height % 2 == 1) {
            height += 1;
        }

        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        float ratio = ((float) shortSide / longSide);
        if (ratio <= 1.0 && ratio > 0.5625) {
            if (longSide < 1664) {
                return 1;
            }
            if (longSide >= 1664 && longSide < 4990) {
                return 2;
            }
            if (longSide >= 4990 && longSide < 10240) {
                return 4;
            }
            // Only near-square images with a long side of 10240 or more reach here, e.g. 12800 /
            // 1280 gives 10.
            int wh = longSide / 1280;
            return wh == 0 ? 1 : wh;

        }
        // Ratios in (0.5, 0.5625]: e.g. 3000x1600 has ratio about 0.533 and gives 3000 / 1280 = 2,
        // and a long side under 1280 divides to 0, which becomes 1.
        if (ratio <= 0.5625 && ratio > 0.5) {
            int wh = longSide / 1280;
            return wh == 0 ? 1 : wh;
        }
        // Ratio 0.5 or less: the divisor grows as the image gets longer, e.g. 4000x1000 has ratio
        // 0.25, divisor 5120, and ceil(0.78) gives 1.
        return (int) Math.ceil(longSide / (1280.0 / ratio));
    }

    /**
     * Compares the long side with screeHeight and the short side with screeWidth, whatever the
     * orientation, and takes the smaller rounded ratio; e.g. 4000x3000 against 1080x1920 gives
     * min(round 2.08, round 2.78) = 2. Images within both limits stay at 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int screeWidth,
                                            int screeHeight) {
        int height = Math.max(options.outHeight, options.outWidth);
        int width = Math.min(options.outHeight, options.outWidth);
        Logger.log("optionWidth =" + width + "  optionHeight=" + height);
        int inSampleSize = 1;
        // A zero or negative size on either side means no target was given.
        if ((screeWidth > 0) && (screeHeight > 0)) {
            if ((height > screeHeight) || (width > screeWidth)) {
                int heightRatio = Math.round((float) height / screeHeight);
                int widthRatio = Math.round((float) width / screeWidth);
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
        } else {
            inSampleSize = computeSampleSize(width, height);
        }
        return inSampleSize;
    }

    /**
     * 将bitmap转化为base64 string返回
     *
     * @param bitmap 图片的bitmap
     * @return 图片的base64字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        // 将Bitmap转换成字符串
        java.io.ByteArrayOutputStream bStream = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
        byte[] bytes = bStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

}
