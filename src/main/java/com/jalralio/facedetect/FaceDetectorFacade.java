/*
 * Gives callers one entry point to the engine singleton, passing init, config, detection and
 * release through unchanged. It also holds the thresholds the engine reads when judging quality.
 * These are mutable statics, so a change applies to every later check in the process.
 */
package com.jalralio.facedetect;

import android.content.Context;
import android.graphics.Bitmap;

public class FaceDetectorFacade {

    /**
     * A blur score below this marks the face too blurry.
     */
    public static  float blurMinScore = 30;///最小模糊度分数

    public static  float fuzzyRatio = 0.85f;

    /**
     * Yaw, pitch and roll are compared in absolute value, and a value equal to the limit passes.
     */
    public static  float maxYaw = 25;///yaw范围25

    public static  float maxPitch = 25;///pitch范围25

    public static  float maxRoll = 30;///roll范围30

    public static  float minBrightness = 15;///亮度范围15-150

    public static  float maxBrightness = 150;

    /**
     * Compared with the square root of width times height; for example, 50 by 80 gives about 63.2
     * and passes.
     */
    public static  float minFaceSize = 60;///最小人脸范围60个像素

    public static  float scoreRatio = 0.55f;

    private static  FaceDetectorFacade instance;

    /**
     * Lazily creates the single instance under the class lock.
     */
    public static FaceDetectorFacade getInstance() {
        synchronized (FaceDetectorFacade.class) {
            if (instance == null)
                instance = new FaceDetectorFacade();
            return instance;
        }
    }///创建这个单例

    public void init(Context context) {
        FaceEngine.getInstance().copyModels(context);
    }///拷贝资产文件中的数据文件

    public void setConfig(DetectConfig config) {
        FaceEngine.getInstance().setConfig(config);
    }///设置一系列监测配置


    /**
     * 检测人脸
     */
    public FaceInfo[] detectFaces(Context context, Bitmap bitmap) {
        return FaceEngine.getInstance().detectFaces(context, bitmap);
    }

    /**
     * 释放模型
     */
    public void release() {
        FaceEngine.getInstance().release();
    }

}
