/*
 * Holds the switches for face quality checks and multi-face mode, and flattens them into an
 * Android Parcel so they can pass between components. Fields are public and are also set through
 * setters. The parcel constructor must read in exactly the order writeToParcel writes: six
 * booleans as bytes, then minFaceSize as an int.
 */
package com.jalralio.facedetect;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectConfig implements Parcelable{
    /**
     * When false, the engine skips every other check and marks each face valid.
     */
    public boolean enabled;///是否检查

    public boolean checkBlur = false;///检查模糊

    public boolean checkBrightness = false;///检查亮度

    /**
     * Has no setter; it is set through the field or the parcel.
     */
    public boolean checkDistance = false;///检查距离

    public boolean checkPose = false;///检查位姿

    public boolean multiFace = false;///多脸检测

    /**
     * The engine applies this only when above 20, and only when it first creates its detector.
     */
    public int minFaceSize = 20;///最小人脸检测大小

    public int getMinFaceSize() {
        return minFaceSize;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCheckBlur(boolean checkBlur) {
        this.checkBlur = checkBlur;
    }

    public void setCheckBrightness(boolean checkBrightness) {
        this.checkBrightness = checkBrightness;
    }

    public void setCheckPose(boolean checkPose) {
        this.checkPose = checkPose;
    }


    public DetectConfig(boolean multiFace) {///多脸识别与否
        this.multiFace = multiFace;
    }

    /**
     * Each nonzero byte reads back as true.
     */
    protected DetectConfig(Parcel in) {///基本类型都是直接传过来
        enabled = in.readByte() != 0;
        checkBlur = in.readByte() != 0;
        checkBrightness = in.readByte() != 0;
        checkDistance = in.readByte() != 0;
        checkPose = in.readByte() != 0;
        multiFace = in.readByte() != 0;
        minFaceSize = in.readInt();
    }

    /**
     * Leaves enabled and multiFace false, so the engine returns only the largest face, without
     * checks.
     */
    public DetectConfig() {}


    public static final Creator<DetectConfig> CREATOR = new Creator<DetectConfig>() {
        @Override
        public DetectConfig createFromParcel(Parcel in) {
            return new DetectConfig(in);
        }

        @Override
        public DetectConfig[] newArray(int size) {
            return new DetectConfig[size];
        }
    };///包装成android可传输的类型

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (checkBlur ? 1 : 0));
        dest.writeByte((byte) (checkBrightness ? 1 : 0));
        dest.writeByte((byte) (checkDistance ? 1 : 0));
        dest.writeByte((byte) (checkPose ? 1 : 0));
        dest.writeByte((byte) (multiFace ? 1 : 0));
        dest.writeInt(minFaceSize);

    }
}
