package com.garnonia.android.network.request;

import android.text.TextUtils;

import c.aa;
import c.ab;
import c.v;
import c.w;

import com.garnonia.android.util.Logger;
import com.garnonia.android.response.BaseResponse;

import java.io.File;

/**
 * Sends its parameters and one file as a multipart form instead of a url-encoded body.
 */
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

        w.a_2 builder = new w.a_2();

        // Parameters become plain form parts next to the file part.
        builder.a(w.e);
        for (Object key : params.keySet()) {
            builder.a((String) key, (String) params.get(key));
        }

        // 单独存放文件参数
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(contentType) && file != null) {
            ab fileBody = ab.a(v.a("audios/*"), file);
            builder.a("file", fileName, fileBody);
        } else {
            Logger.log("Invalid file");
        }

        w multipartBody = builder.a();

        // The headers map is not applied here, unlike the base sendPost.
        aa request = new aa.a_2()
                .a(url)
                .a(multipartBody)
                .a();

        client.a(request).a(new ResponseCallback());

    }

    public FileUploadRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public FileUploadRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    protected BaseResponse toUploadResponse(String s) {
        BaseResponse response = new BaseResponse();
        response.parse(s);
        return response;
    }
}
