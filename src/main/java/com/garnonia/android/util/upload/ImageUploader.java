/*
 * Lets the user pick images from the gallery, compresses each one into an upload directory and
 * posts it to the upload URL, reporting progress to an UploadListener. Callers set the activity,
 * HTTP client, listener and maximum count, call openGallery, and forward onActivityResult. The
 * chosen paths go to uploadFiles, which starts one ImageProcessTask per image. Each finished task
 * records the processed path in the shared UploadTracker and sends a FileUploadRequest, whose
 * UploadCallback marks the result and calls notifyProgress. When every file has a result, the
 * listener gets the summary JSON and cancel resets the tasks, tracker and uploading flag for the
 * next batch.
 */
package com.garnonia.android.util.upload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.FileUploadRequest;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;
import com.garnonia.android.util.StorageDirs;
import com.garnonia.android.image.BitmapUtils;
import com.garnonia.android.image.ImageParams;
import com.garnonia.android.image.ImageProcessTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片上传工具类
 */

public class ImageUploader {
    /**
     * Processing tasks of the current batch, kept so cancel can stop them.
     */
    private ArrayList<AsyncTask> tasks = new ArrayList<>();
    private ArrayList<Call> pendingCalls = new ArrayList<>();

    private int maxCount;
    private int fileCount;
    /**
     * True from the start of a batch until all results are in or cancel runs; uploadFiles refuses
     * a new batch while it is set.
     */
    private boolean uploading;
    private OkHttpClient provider;
    private Activity activity;
    /**
     * Replaced for each batch and set to null by cancel; upload callbacks that arrive after that
     * find it null and are dropped.
     */
    private UploadTracker tracker;
    private UploadListener listener;

    /**
     * Asks for compression at quality 100 from the source URI into the target path, with the
     * result saved to that file. The target is the source itself when no upload directory exists.
     */
    private ImageParams buildRequest(File source, File target) {
        ImageParams request = new ImageParams();
        request.setPath(target.getPath());
        request.setContext(activity);
        request.setUri(Uri.fromFile(source));
        request.setQuality(100);
        request.setOperation(BitmapUtils.ACTION_COMPRESS_TO_BASE64);
        request.saveToFile = true;
        return request;
    }

    /**
     * Names the copy from the current time plus the original extension, e.g. "IMG_1.jpg" becomes
     * "<nanos>.jpg", so copies made within one millisecond still differ. With pos > 0, a name like
     * ".nomedia" or one with no dot gets no suffix.
     */
    private File getTargetFile(File origin) {
        String tempDirPath = ensureUploadDir();
        if (TextUtils.isEmpty(tempDirPath)) {
            return origin;
        }
        String fileName = origin.getName();
        int pos = fileName.lastIndexOf(".");
        String suffix = pos > 0 ? fileName.substring(pos) : "";
        long time = System.nanoTime();
        return new File(tempDirPath, time + suffix);
    }

    /**
     * The callback is keyed by targetFile.getPath(), the same string recordFile stores, so
     * markResult can find the record.
     */
    private void startUpload(File targetFile, String type) {

        FileUploadRequest request = new FileUploadRequest();

        request.setFileName(targetFile.getName())
                .setFile(targetFile)
                .setContentType(type)
                .setCallback(new UploadCallback(targetFile.getPath()));

        request.setUrl(ApiUrls.uploadFileUrl());
        request.setClient(provider);
        request.execute();
    }

    /**
     * Runs when processing finishes. The path is recorded before the request is sent, so the
     * callback can find it. If the processed file does not exist, its upload fails and counts as
     * failed.
     */
    private void uploadFile(File targetFile, String type, ImageParams request) {
        //记录压缩好的文件
        tracker.recordFile(targetFile.getPath());
        //开始上传
        startUpload(targetFile, type);
    }

    /**
     * A call with no paths, no HTTP client, or while a batch is running only logs, and the
     * listener hears nothing. The expected count is set to the number of paths before any task
     * starts, so isAllDone compares against the full batch from the first result on.
     */
    private void uploadFiles(String[] paths, String type) {
        if (paths != null && paths.length != 0 && provider != null && !uploading) {
            //标识上传状态
            fileCount = paths.length;
            uploading = true;
            if (listener != null) {
                listener.onStartUpload();
            }
            tracker = new UploadTracker();
            tracker.setCount(fileCount);
            for (String path : paths) {
                File sourceFile = new File(path);
                //获取目标文件，如果获取失败，targetFile将等于sourceFile
                final File targetFile = getTargetFile(sourceFile);
                //构建图片处理请求
                final ImageParams imageParams = buildRequest(sourceFile, targetFile);
                // Each task captures its own targetFile, which later becomes the tracker key for
                // that image.
                ImageProcessTask task = new ImageProcessTask(processed -> uploadFile(targetFile, type, processed));
                tasks.add(task);
                task.execute(imageParams);

            }
        } else {
            Logger.log("can not upload,please check params");
        }
    }

    /**
     * Reports total and reported counts after each result, e.g. 1 of 3. Once reported equals
     * total, the summary is built before cancel runs, because cancel clears the tracker's records
     * and sets it to null.
     */
    private void notifyProgress() {
        if (listener != null) {
            listener.onUploading(tracker.getCount(), tracker.countReported());
        }
        if (tracker.isAllDone()) {
            uploading = false;
            if (listener != null) {
                listener.onUploadFinished(tracker.isAllFailed(), tracker.buildResultJson());
            }
            cancel();
        }
    }

    /**
     * mkdir creates only the last directory. If its parent is missing, or external storage is not
     * mounted, this returns null and getTargetFile falls back to the source file itself.
     */
    private String ensureUploadDir() {
        String dirPath = StorageDirs.getSaasDir("uploadImage");
        if (dirPath == null) {
            return null;
        }
        File workDir = new File(dirPath);
        if (!workDir.exists()) {
            if (workDir.mkdir()) {
                return workDir.getAbsolutePath();
            }
            return null;
        }
        return workDir.getAbsolutePath();
    }

    public ImageUploader setMaxCount(int count) {
        // Zero or negative values become 1, e.g. setMaxCount(0) lets the gallery pick a single
        // image.
        maxCount = count > 0 ? count : 1;
        return this;
    }

    public ImageUploader setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public ImageUploader setProvider(OkHttpClient provider) {
        this.provider = provider;
        return this;
    }

    public ImageUploader setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 进入相册选择图片
     */
    public void openGallery() {
            // Results come back to the activity with request code PictureConfig.CHOOSE_REQUEST;
            // the activity must pass them to onActivityResult so the upload starts.
            PictureSelector.create(activity)
                    .openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_white_style)//主题样式
                    .maxSelectNum(maxCount)
                    .minSelectNum(1)
                    .imageSpanCount(4)// 每行显示个数
                    .selectionMode(PictureConfig.MULTIPLE)// 多选
                    .previewImage(true)// 是否可预览图片
                    .isCamera(true)// 是否显示拍照按钮
                    .isZoomAnim(true)// 图片列表点击 缩放效果
                    .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * 结果回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful choose request is handled; other request codes and cancelled picks are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // 图片选择结果回调
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    // 使用原图path上传
                    ArrayList<String> paths = new ArrayList<>();
                    for (LocalMedia media : selectList) {
                        Log.i("图片-----》", media.getPath());
                        paths.add(media.getPath());
                    }
                    uploadFiles(paths.toArray(new String[paths.size()]), "images/*");
                    break;
            }
        }
    }

    public boolean isUploading() {
        return uploading;
    }

    /**
     * Stops unfinished processing tasks and executed calls, then drops the tracker, so any upload
     * callback still on its way returns without recording. It runs both when a batch finishes and
     * when a caller asks.
     */
    public void cancel() {
        for (AsyncTask task : tasks) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
        for (Call call : pendingCalls) {
            if (!call.isCanceled() && call.isExecuted()) {
                call.cancel();
            }
        }
        pendingCalls.clear();
        tasks.clear();
        if (tracker != null) {
            tracker.clear();
            tracker = null;
        }
        uploading = false;
        Logger.log("cancel upload file ");
    }

    private class UploadCallback implements BaseRequest.ResultCallback<BaseResponse> {

        private String path;

        public UploadCallback(String path) {
            this.path = path;
        }


        @Override
        public void onSuccess(BaseResponse response) {
            // A null tracker means the batch was cancelled or has already finished, so this late
            // result is ignored.
            if (tracker == null) {
                return;
            }
            if (response.isSuccess()) {
                // If parsing fails, including an empty array making jsonObject null, the file
                // counts as failed.
                try {
                    Logger.log(response.getReturnData().toString());
                    // The return data is expected to be an array whose first object is kept as the
                    // file's result. For example, a one-element array [{...}] stores that object's
                    // text, which buildResultJson later parses back.
                    JSONArray jsonArray = new JSONArray(response.getReturnData().toString());
                    JSONObject jsonObject = jsonArray.optJSONObject(0);
                    tracker.markResult(path, true, jsonObject.toString());
                } catch (Exception e) {
                    Logger.log(e.getMessage());
                    tracker.markResult(path, false, response.getMessage());
                }
            } else {
                tracker.markResult(path, false, response.getMessage());
            }
            notifyProgress();
        }

        @Override
        public void onError(String msg, int statusCode) {
            // Transport errors count as a failed file and still advance progress, so a batch with
            // errors can still finish.
            if (tracker != null) {
                tracker.markResult(path, false, msg);
                notifyProgress();
            }
        }
    }
}
