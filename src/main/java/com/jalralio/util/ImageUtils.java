/*
 * Helpers for camera frames. yuvToBitmap converts an NV21 preview frame to an ARGB bitmap pixel by
 * pixel, and cropBitmap copies a rectangle out of a bitmap into a new one.
 */
package com.jalralio.util;

import android.graphics.Bitmap;

/**
 * 图像转换工具：相机NV21帧转Bitmap，裁剪
 */
public class ImageUtils {

    /**
     * Converts an NV21 frame to an ARGB_8888 bitmap, turned clockwise by rotation (0, 90, 180 or
     * 270 degrees) and then, when mirror is set, flipped left to right.
     */
    public static Bitmap yuvToBitmap(byte[] nv21, int w, int h, boolean mirror, int rotation) {
        // An NV21 frame holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; a shorter
        // array gives null. For 640x480 the minimum is 460800 bytes.
        if (nv21 == null || nv21.length < w * h * 3 / 2) {
            return null;
        }
        boolean turned = rotation == 90 || rotation == 270;
        int dw = turned ? h : w;
        int dh = turned ? w : h;
        int[] colors = new int[w * h];
        int uvStart = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = nv21[y * w + x] & 0xFF;
                // One V,U pair serves each 2x2 block: the chroma row is y/2, x is rounded down to
                // even, and V comes before U. Example: with w 640, pixel (3, 5) reads index 307200
                // + 2*640 + 2 = 308482.
                int uv = uvStart + (y >> 1) * w + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));
                int dx;
                int dy;
                switch (rotation) {
                    case 90:
                        // At 90 degrees, source row y becomes output column h-1-y and source
                        // column x becomes output row x, so the source's top-left pixel lands at
                        // the top right.
                        dx = h - 1 - y;
                        dy = x;
                        break;
                    case 180:
                        dx = w - 1 - x;
                        dy = h - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = w - 1 - x;
                        break;
                    default:
                        dx = x;
                        dy = y;
                        break;
                }
                if (mirror) {
                    // Mirroring flips the already rotated column across the output width dw.
                    dx = dw - 1 - dx;
                }
                colors[dy * dw + dx] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(colors, dw, dh, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    /**
     * @param rect x, y, width, height
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int[] rect) {
        // rect must lie inside the bitmap, or getPixels throws.
        int[] colors = new int[rect[2] * rect[3]];
        bitmap.getPixels(colors, 0, rect[2], rect[0], rect[1], rect[2], rect[3]);
        return Bitmap.createBitmap(colors, rect[2], rect[3], Bitmap.Config.ARGB_8888);
    }
}
