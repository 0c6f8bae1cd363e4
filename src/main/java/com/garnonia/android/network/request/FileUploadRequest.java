/*
 * Uploads a file together with the request parameters as a multipart form. No address is set here,
 * so the caller must call setUrl before execute. The file part is added only when file, name and
 * content type are all set; otherwise only the parameters are sent.
 */
package com.garnonia.android.network.request;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.garnonia.android.util.Logger;
import com.garnonia.android.response.BaseResponse;

import java.io.File;

public class FileUploadRequest extends BaseRequest {


    private String fileName;
    private String contentType;
    private File file;

    public FileUploadRequest setFile(File file) {
        this.file = file;
        return this;
    }

    @Override
    protected Object parseResponse(String s) {
        return toUploadResponse(s);
    }

    @Override
    protected void sendPost(String url) {

        MultipartBody.Builder builder = new MultipartBody.Builder();

        builder.setType(MultipartBody.FORM);
        // params has the raw map type here, so keys and values are cast back to String.
        for (Object key : params.keySet()) {
            builder.addFormDataPart((String) key, (String) params.get(key));
        }

        // 单独存放文件参数
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(contentType) && file != null) {
            RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), file);
            builder.addFormDataPart("file", fileName, fileBody);
        } else {
            Logger.log("Invalid file");
        }

        MultipartBody multipartBody = builder.build();

        // The headers map is not applied on this path; the multipart body supplies its own content
        // type with the boundary.
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        client.newCall(request).enqueue(new ResponseCallback());

    }

    public FileUploadRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public FileUploadRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Always returns a new object, so a reply body never leads to onError.
     */
    protected BaseResponse toUploadResponse(String s) {
        BaseResponse response = new BaseResponse();
        response.parse(s);
        return response;
    }
}
