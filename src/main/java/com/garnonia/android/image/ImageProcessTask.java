/*
 * Runs one image job off the main thread and hands the updated parameters to a Callback on the
 * main thread. doInBackground switches on the operation code: compress the image behind a Uri into
 * JPEG Base64, decode a Base64 string and optionally write it to a file, encode a crop of a bitmap
 * the parameters hold, or load a resource bitmap. File and Base64 decodes take two passes, bounds
 * first to pick a sample size through BitmapUtils, then pixels in RGB_565, and file decodes are
 * turned upright by EXIF orientation. Results go back into the same ImageParams, whose keepBitmap
 * decides whether bitmaps are kept or recycled.
 */
package com.garnonia.android.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.android.util.ContentPathResolver;
import com.garnonia.android.util.Logger;
import com.garnonia.android.util.StorageDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageProcessTask extends AsyncTask<ImageParams, Integer, ImageParams> {

    /**
     * May be null, in which case results are dropped.
     */
    private Callback callback;

    public interface Callback {
        void onComplete(ImageParams params);
    }


    public ImageProcessTask(Callback callBack) {
        super();
        this.callback = callBack;
    }

    /**
     * The Uri is turned into a file path first, so both the decode and the EXIF read work on that
     * path.
     */
    private Bitmap decodeBitmapFromUri(Context context, Uri uri, int screeWidth,
                                       int screeHeight) {
        Logger.log("uri =" + uri);
        String path = ContentPathResolver.getPath(context, uri);
        return decodeBitmapFromPath(path, screeWidth, screeHeight);

    }

    private Bitmap decodeBitmapFromPath(String path, int screeWidth,
                                        int screeHeight) {
        Logger.log("path = " + path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: with inJustDecodeBounds no pixels are allocated and only outWidth and
        // outHeight are filled, from which the sample size is computed.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, screeWidth, screeHeight);
        // Second pass decodes for real, shrinking each side by inSampleSize; RGB_565 stores 2
        // bytes per pixel and drops alpha.
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            int PictureDegree = readExifRotation(path);
            Logger.log("source -----------PictureDegree  = " + PictureDegree);
            // Rotation applies only to a decoded bitmap, e.g. a decoded 2000x1500 bitmap tagged 90
            // degrees becomes 1500x2000, with filtering on for a smooth result.
            if (PictureDegree != 0) {

                Matrix matrix = new Matrix();
                matrix.postRotate(PictureDegree);

                bitmap = Bitmap
                        .createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                matrix, true);
            }

        }
        return bitmap;
    }

    private Bitmap decodeBitmapFromBase64(String base64, int base64Flags, int screeWidth,
                                          int screeHeight) {
        // Throws IllegalArgumentException on malformed Base64; doInBackground catches it and
        // hands the parameters on without a path.
        byte[] imageByte = Base64.decode(base64, base64Flags);
        // Same two-pass decode as for files but from the byte array, and no EXIF rotation is
        // applied.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, screeWidth, screeHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);

    }


    /**
     * The caller's folder is used when given; without one the storage image directory is used.
     */
    private String resolveSaveDir(String dir) {
        String sdPaicImageDir = StorageDirs.getSaasDir("image");
        // Only null triggers the default; an empty string is kept as given.
        if (dir == null) {
            dir = sdPaicImageDir;
        }
        return dir;
    }

    /**
     * 发广播更新系统相册
     */
    private void scanMediaFile(Context context, Uri photoUri) {
        // Without a context the file is still written but not announced to the media scanner.
        if (context != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(photoUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * Encodes at quality 100 and closes the stream in finally either way; any exception gives
     * false and close errors are ignored.
     */
    private boolean saveBitmap(File filePath, Bitmap.CompressFormat compressFormat, Bitmap bitmap) {
        OutputStream outputStream = null;
        try {
            outputStream = new java.io.FileOutputStream(filePath);
            bitmap.compress(compressFormat, 100, outputStream);
            outputStream.flush();
            Logger.log("saveImgSuccess filePath = " + filePath.getPath());
            return true;
        } catch (Exception e) {
            Logger.log("base64ToBitmap " + e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
        return false;
    }

    /**
     * Writes the bytes already held by the in-memory stream, the last JPEG attempt from
     * compressToBase64, without re-encoding; any exception gives false.
     */
    private boolean saveStream(File filePath, ByteArrayOutputStream outputStream) {
        OutputStream os = null;
        try {
            os = new java.io.FileOutputStream(filePath);
            outputStream.writeTo(os);
            outputStream.flush();
            Logger.log("saveImgSuccess filePath = " + filePath.getPath());
            return true;
        } catch (Exception e) {
            Logger.log(e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
        return false;
    }

    /**
     * Maps only the three pure rotation tags; normal, mirrored or transposed orientations, an
     * empty path and unreadable files give 0.
     */
    private static int readExifRotation(String filePath) {
        boolean isImgFile = !TextUtils.isEmpty(filePath);
        if (!isImgFile) {
            return 0;
        }

        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int result = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (result == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (result == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (result == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }
        return rotation;
    }

    /**
     * Without a context the parameters come back untouched; with keepBitmap false the decoded
     * resource is recycled right away by setBitmap, so only keepBitmap true leaves a usable
     * bitmap.
     */
    private ImageParams loadResourceBitmap(ImageParams params) {
        Context context = params.getContext();
        if (null != context) {
            Bitmap bm = null;
            try {
                bm = BitmapFactory.decodeResource(context.getResources(), params.getResourceId());
                params.setBitmap(bm);
            } catch (Exception e) {
                Logger.log(e.getMessage());
            }
        }
        return params;
    }

    /**
     * Always decodes with default Base64 flags, ignoring getBase64Flags. The file is written only
     * when saveToFile is set, the name passes isPlainFileName and the bytes decode to a bitmap;
     * path and uri are set only when it was written. The decoded bitmap is then handed to
     * setBitmap, which recycles it unless keepBitmap is set.
     */
    private ImageParams decodeAndSave(ImageParams params) {

        Bitmap bitmap = decodeBitmapFromBase64(params.getImgString(), Base64.DEFAULT, params.getWidth(),
                params.getHeight());
        String folderPath = params.getFolderPath();
        if (params.saveToFile) {
            folderPath = resolveSaveDir(folderPath);
            String imgName = params.getImgName();
            String imgFormat = params.getImgFormat();
            if (TextUtils.isEmpty(imgName)) {
                // An absent name becomes the current time in milliseconds.
                imgName = String.valueOf(System.currentTimeMillis());
            }
            if (TextUtils.isEmpty(imgFormat)) {
                imgFormat = "jpg";
            }
            // E.g. name "avatar" and format "PNG" give avatar.PNG and getCompressFormat picks the
            // PNG encoder; any format other than png is encoded as JPEG whatever the extension
            // says.
            String mFileName = imgName + "." + imgFormat;
            folderPath = resolveSaveDir(folderPath);
            // Rejecting separators and dot names keeps the file directly inside folderPath.
            if (!isPlainFileName(mFileName)) {
                Logger.log("invalid image file name = " + mFileName);
            } else {
                File filePath = new File(folderPath, mFileName);

                // The && stops before writing when decoding failed, so path, uri and folderPath
                // stay unchanged.
                if (bitmap != null && saveBitmap(filePath, params.getCompressFormat(), bitmap)) {
                    params.setFolderPath(folderPath);
                    params.setPath(filePath.getPath());
                    Uri uri = Uri.fromFile(filePath);
                    params.setUri(uri);
                    scanMediaFile(params.getContext(), uri);
                }
            }
        }
        params.setBitmap(bitmap);

        return params;
    }

    /**
     * Accepts only a single path component, e.g. "a.jpg" passes while "dir/a.jpg", "..\a.jpg" and
     * ".." fail; the last check confirms File sees no parent part in the name.
     */
    private static boolean isPlainFileName(String fileName) {
        return !TextUtils.isEmpty(fileName)
                && !".".equals(fileName)
                && !"..".equals(fileName)
                && fileName.indexOf(File.separatorChar) < 0
                && fileName.indexOf('/') < 0
                && fileName.indexOf('\\') < 0
                && fileName.indexOf('\0') < 0
                && new File(fileName).getName().equals(fileName);
    }

    /**
     * Needs a context, otherwise params return unchanged. The image at the Uri is decoded at the
     * requested size, JPEG-encoded at getQuality, optionally squeezed under 300 KB, then
     * Base64-encoded with the caller's flags; the encoded bytes go to getPath only when saveToFile
     * is set and a path is given.
     */
    private ImageParams compressToBase64(ImageParams params) {
        Uri uri = params.getUri();
        Context context = params.getContext();
        if (null != context) {
            int quality = params.getQuality();
            int base64Flags = params.getBase64Flags();
            byte[] bytes = null;
            ByteArrayOutputStream baos = null;
            try {
                Bitmap bitmap = decodeBitmapFromUri(context, uri, params.getWidth(),
                        params.getHeight());
                if (!(null == bitmap)) {
                    baos = new ByteArrayOutputStream();
                    // Always JPEG here, regardless of imgFormat.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    bytes = baos.toByteArray();
                    Logger.log("compress = " + quality + " len = " + bytes.length + " width ="
                            + bitmap.getWidth() + "  height=" + bitmap.getHeight());
                }
                // Over 300 KB (307200 bytes), quality is stepped down from 60 by 5: 60, 55, 50 and
                // so on, until the result fits or quality 0 has been tried.
                if ((null != bytes) && params.compressToLimit) {
                    // 超过 300KB 时逐步降低质量重新压缩
                    int length = bytes.length;
                    int ratio = 60;
                    // At most 13 attempts; if quality 0 still exceeds the limit, that last result
                    // is kept.
                    while (length > 307200 && ratio >= 0) {
                        // reset discards the earlier attempt so baos holds only the newest
                        // encoding, which saveStream later writes.
                        baos.reset();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, ratio, baos);
                        bytes = baos.toByteArray();
                        ratio -= 5;
                        length = bytes.length;
                    }
                    Logger.log("compress = " + quality + " len = " + bytes.length);

                }
                // If nothing was decoded, bytes is still null, the encode throws and the catch
                // leaves imgString and bitmap as they were.
                String imgString = Base64.encodeToString(bytes, base64Flags);
                String filePath = params.getPath();
                // Unlike decodeAndSave, no default folder is chosen and nothing is sent to the
                // media scanner.
                if (!(TextUtils.isEmpty(filePath)) && params.saveToFile) {

                    File picFile = new File(filePath);
                    saveStream(picFile, baos);
                }
                // Kept or recycled according to keepBitmap.
                params.setBitmap(bitmap);
                params.setImgString(imgString);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.flush();
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return params;
        }
        return params;
    }

    /**
     * Reads the bitmap held by params, so it must have been set with keepBitmap true. It crops at
     * (x, y) with width and height as the crop size, stores the crop's PNG Base64 in imgString and
     * writes a JPEG copy into the faces directory under a millisecond-time name.
     */
    private ImageParams cropFaceToBase64(ImageParams params) {
        Bitmap bitmap = params.getBitmap();
        String faceImgName = String.valueOf(System.currentTimeMillis()) + ".jpg";

        String faceImgFolderName = "faces";

        File filePath = new File(StorageDirs.getSaasDir(faceImgFolderName), faceImgName);

        if (bitmap != null) {
            try {
                Logger.log(params.getX() + " " + params.getY() + " " + params.getWidth() + " "
                        + params.getHeight());
                Bitmap cropped = Bitmap
                        .createBitmap(bitmap, params.getX(), params.getY(), params.getWidth(),
                                params.getHeight());
                if (null != cropped) {
                    params.setImgString(BitmapUtils.bitmapToBase64(cropped));
                    saveBitmap(filePath, Bitmap.CompressFormat.JPEG, cropped);
                    // A crop of the whole bitmap is the source itself, which stays with params.
                    if (cropped != bitmap) {
                        cropped.recycle();
                    }
                    return params;
                }

            } catch (Exception e) {
                Logger.log("bitmapToString e = " + e.getMessage());
            }
            // Fallback after a failed crop, e.g. x 900 with width 200 on a 1000-pixel-wide bitmap
            // makes createBitmap throw: the whole bitmap is encoded and saved instead.
            params.setImgString(BitmapUtils.bitmapToBase64(bitmap));
            saveBitmap(filePath, Bitmap.CompressFormat.JPEG, bitmap);
            // Only this fallback recycles the source; after a successful crop it stays with
            // params.
            bitmap.recycle();
        }
        return params;
    }

    @Override
    protected ImageParams doInBackground(ImageParams... paramsArray) {
        // Only the first parameter object is processed; an unknown operation yields null, and
        // onPostExecute then skips the callback; after an exception the callback gets the
        // parameters as they stand.
        if (null != paramsArray && (paramsArray.length > 0)) {
            try {
                ImageParams params = paramsArray[0];
                // Without setOperation this is ACTION_COMPRESS_TO_BASE64, set by the ImageParams
                // constructor.
                switch (params.getOperation()) {
                    case BitmapUtils.ACTION_COMPRESS_TO_BASE64:
                        return compressToBase64(params);
                    case BitmapUtils.ACTION_DECODE_BASE64_AND_SAVE:
                        return decodeAndSave(params);
                    case BitmapUtils.ACTION_BITMAP_TO_BASE64:
                        return cropFaceToBase64(params);
                    case BitmapUtils.ACTION_LOAD_RESOURCE:
                        return loadResourceBitmap(params);
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.log("imgToString " + e.getMessage());
                return paramsArray[0];
            }
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground completes, and is skipped when the task was
     * cancelled.
     */
    @Override
    protected void onPostExecute(ImageParams result) {
        super.onPostExecute(result);
        if ((null != result) && (callback != null)) {
            callback.onComplete(result);
        }
    }

    /**
     * Gets whatever doInBackground returned, possibly null; the callback is not called, and clear
     * recycles any bitmap the parameters hold.
     */
    @Override
    protected void onCancelled(ImageParams params) {
        super.onCancelled(params);
        // 内存回收
        if (params != null) {
            params.clear();
        }
    }
}
