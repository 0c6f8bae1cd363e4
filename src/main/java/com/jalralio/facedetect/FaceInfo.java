/*
 * Holds one face's result: rectangle, landmarks, pose, brightness, blur, validity and the first
 * quality failure. It also has name, id, score, feature and bitmap fields, which have no setters
 * here. It is Parcelable, and the Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so a new field must be added to both in step.
 */
package com.jalralio.facedetect;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 人脸信息，针对单个人脸
 */
public class FaceInfo implements Parcelable {
    boolean valid;///是否有效

    private String name;///名

    /**
     * Four zeros until setPose; the engine reads yaw, pitch and roll from indexes 1 to 3.
     */
    float[] pose = new float[] { 0, 0, 0, 0 };///位姿数组

    /**
     * Four ints; the engine uses the third and fourth as width and height.
     */
    int[] rect = new int[] { 0, 0, 0, 0 };///矩形

    Bitmap bitmap;///图片

    float score;

    int faceId;///face 编号

    /**
     * Null unless a quality check fails.
     */
    QualityError quality; ///人脸问题

    float[] landmarks; ///定位点

    float[] feature; ///特征

    float blur; ///模糊度

    float brightness; ///亮度
    public FaceInfo() {
    }

    public QualityError getQuality() {
        return quality;
    }

    public void setBlur(float blur) {
        this.blur = blur;
    }

    public void setQuality(QualityError quality){
        this.quality = quality;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }

    /**
     * Stores the given array itself, so later changes by the caller show here.
     */
    public void setRect(int[] rect) {
        this.rect = rect;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setPose(float[] poseEstimation) {
        pose = poseEstimation;
    }


    public int[] getRect() {
        return rect;
    }

    public boolean isValid() {
        return valid;
    }///是否通过质量检查


    /**
     * The quality is not written, so after a round trip it is null.
     */
    protected FaceInfo(Parcel in) {
        name = in.readString();
        faceId = in.readInt();
        rect = in.createIntArray();
        landmarks = in.createFloatArray();
        feature = in.createFloatArray();
        blur = in.readFloat();
        brightness = in.readFloat();
        score = in.readFloat();
        valid = in.readByte() != 0;
        pose = in.createFloatArray();
        // Bitmap's class loader is used to rebuild the parcelled bitmap.
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }


    public static final Creator<FaceInfo> CREATOR = new Creator<FaceInfo>() {
        @Override
        public FaceInfo createFromParcel(Parcel in) {
            return new FaceInfo(in);
        }

        @Override
        public FaceInfo[] newArray(int size) {
            return new FaceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(faceId);
        dest.writeIntArray(rect);
        dest.writeFloatArray(landmarks);
        dest.writeFloatArray(feature);
        dest.writeFloat(blur);
        dest.writeFloat(brightness);
        dest.writeFloat(score);
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeFloatArray(pose);
        dest.writeParcelable(bitmap, flags);
    }///将基本数据放入
}
