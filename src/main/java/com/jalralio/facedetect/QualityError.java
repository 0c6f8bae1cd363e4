/*
 * Lists the quality failures the engine can assign to a face, each pairing a numeric code from 103
 * to 107 with a message for display.
 */
package com.jalralio.facedetect;

public enum QualityError {
    detectorTooBlur(103, "图片的人脸太模糊"),
    detectorInclined(104, "人脸不正"),
    detectorTooFar(105, "人脸离摄像机太远"),
    detectorTooDark(106, "图片过于灰暗"),
    detectorTooBright(107, "图片过于明亮");

    private int code;

    private String message;

    QualityError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
