package com.garnonia.android.util.upload;

/**
 * 上传记录类
 * 记录图片文件路径及上传返回结果
 */

public class UploadRecord {

    /**
     * The path also serves as the record's key in UploadTracker.
     */
    private String path;

    /**
     * success is set for every reported result; uploaded holds whether the server accepted it.
     */
    private boolean success;

    private boolean uploaded;

    //上传返回结果
    private String result;

    public void setPath(String path) {
        this.path = path;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public String getResult() {
        return result;
    }
}
