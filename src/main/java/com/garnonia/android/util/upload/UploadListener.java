/*
 * Callbacks through which ImageUploader reports a batch's start, progress and final result.
 */
package com.garnonia.android.util.upload;

public interface UploadListener {

    void onStartUpload();

    void onUploading(int total, int completed);

    void onUploadFinished(boolean allFailed, String result);
}
