/*
 * Receives detector prompts, numeric error codes, and buffered frames with their faces.
 */
package com.jalralio.facedetect;

import android.graphics.Bitmap;

public interface DetectCallback {
    void onMessage(String message);///提示消息
    void onError(int errorCode);///错误码
    void onFacesDetected(Bitmap[] bitmaps, FaceInfo[] faces);///缓存帧及人脸结果
}
