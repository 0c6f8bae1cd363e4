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
     * reported is set for every reported result; uploaded holds whether the server accepted it.
     */
    private boolean reported;

    private boolean uploaded;

    //上传返回结果
    private String result;

    public void setPath(String path) {
        this.path = path;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public boolean isReported() {
        return reported;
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
