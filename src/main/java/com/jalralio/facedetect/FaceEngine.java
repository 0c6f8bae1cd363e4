/*
 * Wraps native face detection, landmark and pose models, turning a Bitmap into FaceInfo results
 * with optional quality checks. detectFaces requires storage permission and lazily creates the
 * detector using the current config. It copies the bitmap to RGBA bytes, detects rectangles, keeps
 * all faces or only the largest, and runs buildFaceInfo on each. buildFaceInfo applies the enabled
 * checks in the order brightness, distance, blur, pose. It stops at the first failure, which it
 * records as a QualityError, leaving the face invalid. release drops the detector and the
 * recognizer, and the next detectFaces builds a new detector.
 */
package com.jalralio.facedetect;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;

import com.seetatech.facerecognizer510jni.JalralioFaceRecognizer;
import com.seetatech.pointdetector500jni.JalralioPointDetector;
import com.jalralio.util.AssetCopier;
import com.jalralio.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import vipl.ict.cn.facedetector500.VIPLFaceDetectorUtils;

public class FaceEngine {
    private Map<String, float[]> cache=new HashMap<String,float[]>();///缓存
    /**
     * Until setConfig is called, enabled is false, so every face is marked valid without checks.
     */
    private  DetectConfig config = new DetectConfig();///检测配置
    public VIPLFaceDetectorUtils faceDetector;//人脸检测器
    private JalralioPointDetector pointDetector;//特征点检测器
    private JalralioFaceRecognizer recognizer;//人脸识别器

    // 模型文件路径
    public static String sdcardPath = "/sdcard";
    public static String jalralioDir = "/seetaface/";
    private static FaceEngine instance;
    /**
     * These paths are built once at class load, so later changes to sdcardPath or jalralioDir do
     * not reach them.
     */
    public static String poseModelPath = FaceEngine.sdcardPath + FaceEngine.jalralioDir + "VIPLPoseEstimation1.1.0.ext.dat";
    public static String modelDirPath = FaceEngine.sdcardPath + FaceEngine.jalralioDir;
    /**
     * A bare file name, passed to InitFaceDetector together with modelDirPath.
     */
    public static String faceModelPath = "VIPLFaceDetector5.0.0.dat";
    public static String pointModelPath = FaceEngine.sdcardPath + FaceEngine.jalralioDir + "VIPLPointDetector5.0.pts5.dat";
    public static String recognizerModelPath = FaceEngine.sdcardPath + FaceEngine.jalralioDir + "VIPLFaceRecognizer5.0.RN101.ext_fast.dat";

    private FaceEngine(){

    }///私有构造，通过getInstance获取


    public static FaceEngine getInstance() {
        synchronized (FaceEngine.class) {
            if (instance == null)
                instance = new FaceEngine();/// 判断有没有创建过这个，创建过还用
            return instance;
        }
    }///提供给外部获取这个单例engine的方法。



    /**
     * Only write access to external storage is checked.
     */
    public boolean hasStoragePermission(Context context) {
        int writeStoragePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStoragePermissionCheck != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }///检查这应用拥有扩展存储读写权限

    public float[] toFloatArray(int[] values){///int转float，给landmarks
        float [] out=new float [values.length];
        for(int i=0;i<values.length;i++){
            out[i]=(float)values[i];
        }
        return out;
    }

    /**
     * The cast truncates toward zero; for example, 12.9 becomes 12 and -1.5 becomes -1.
     */
    public int[] toIntArray(float[] values){
        int[] out=new int[values.length];
        for(int i=0;i<values.length;i++) {
            out[i]=(int)values[i];
        }
        return out;
    }

    /**
     * 检测人脸，输出Pose角度，模糊度，亮度。
     */
    public FaceInfo[] detectFaces(Context context, Bitmap bmp) {
        // Any context will do. Without permission, null is returned, the same as for no face.
        if (!hasStoragePermission(context))///检查存储权限，不通过直接ret null
            return null;
        // The minimum face size is read only here, so a config set after the first detection does
        // not change it.
        if (faceDetector == null) {
            faceDetector = new VIPLFaceDetectorUtils();
            faceDetector.InitFaceDetector(faceModelPath, modelDirPath);
            if (config.getMinFaceSize() > 20)///大于默认20，设置新的人脸范围
                faceDetector.SetMinFace(config.getMinFaceSize());
            faceDetector.Initialize( poseModelPath, 128);//初始化 v1.1.0.ext.dat 128
        }
        // The permission check and detector setup both run before this null check.
        if(bmp==null)
            return  null;
        // One-element array handed to FaceDetect; its contents are not read afterwards.
        int temp[] = new int[]{-1};
        // The ARGB_8888 copy makes copyPixelsToBuffer give 4 bytes per pixel in R, G, B, A order.
        bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);///复制为ARGB_8888图片
        ByteBuffer buffer = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(buffer);
        byte[] pixels = buffer.array();
        // Flat result with four ints per face; the third and fourth are used as width and height.
        int[] faces=faceDetector.FaceDetect(pixels, bmp.getWidth(), bmp.getHeight(), temp);///调detect生成faces
        FaceInfo[] arrinfo=null;
        // No face comes back as an empty rectangle; a first face at the left or top edge counts,
        // one reaching past it cannot be cropped for the checks, and the result is null.
        if (faces[0] < 0 || faces[1] < 0 || faces[2] <= 0 || faces[3] <= 0)///第一个人脸位置无效
            return arrinfo;
        //尝试多人脸 如果开启多人脸检测则返回多个人脸数组
        if(config.multiFace){///如果开启多人脸检测！
            // Leftover ints are ignored; for example, 9 ints give 2 faces.
            arrinfo=new FaceInfo[faces.length/4];
            for(int i=0;i<arrinfo.length;i++){///每张脸占faces数组中的4个值
                int []rect={faces[i*4 + 0], faces[i*4 + 1],
                        faces[i*4 + 2], faces[i*4 + 3]};
                arrinfo[i]=buildFaceInfo(pixels,bmp,rect,detectLandmarks(pixels, bmp, rect));

            }
            return arrinfo;
        }

        // 单人脸检测：选择面积最大的人脸
        arrinfo=new FaceInfo[1];
        int []rec=largestFace(faces);///找出最大人面
        arrinfo[0]=buildFaceInfo(pixels,bmp,rec,detectLandmarks(pixels, bmp, rec));
        return arrinfo;


    }
    /**
     * The point detector is created on first use and kept afterwards; release does not touch it.
     */
    private float[] detectLandmarks(byte[] pixels, Bitmap bmp, int[] faceRect) {
        if (pointDetector == null) {
            pointDetector = new JalralioPointDetector();
            pointDetector.InitPointDetector(FaceEngine.pointModelPath);
        }///设置标记点探测器 VIPLPointDetector5.0.pts5.dat

        int[] landmarks = pointDetector.DetectLandmarks(pixels, bmp.getWidth(), bmp.getHeight(), faceRect);
        return toFloatArray(landmarks);
    }

    /**
     * Index 0 of the pose array is not read.
     */
    private boolean isPoseValid(float [] pose){///判断pose是否valid
        float yaw = pose[1];
        float pitch = pose[2];
        float roll = pose[3];

        return !(Math.abs(roll) > FaceDetectorFacade.maxRoll || Math.abs(yaw) > FaceDetectorFacade.maxYaw
                || Math.abs(pitch) > FaceDetectorFacade.maxPitch);///判断位姿角度大小
    }

    //找出最大人脸 每4个值为一个人脸矩形
    private int[] largestFace(int[] mulFaces) {
        // Ties keep the earlier face, and all-zero areas return face 0. For example, rectangles of
        // 10 by 10 and 20 by 10 have areas 100 and 200, so the second one wins. An input shorter
        // than 4 ints throws inside the try and yields four zeros.
        int[] tmpFaces = new int[4];
        try {
            int faceCounts = mulFaces.length / 4;
            int largestIndex = 0;
            long  maxArea = 0;
            long area;
            for (int i = 0; i < faceCounts; i++) {
                area = mulFaces[i * 4 + 2] * mulFaces[i * 4 + 3];
                if (area > maxArea) {
                    largestIndex = i;
                    maxArea = area;
                }
            }
            for (int i = 0; i < 4; i++) {
                tmpFaces[i] = mulFaces[largestIndex * 4 + i];
            }
        } catch (Exception e) {
            return new int[4];
        }
        return tmpFaces;
    }

    /**
     * For example, 40 by 90 gives 60.
     */
    private float areaRoot(int w,int h){
        return (float)Math.sqrt(w*h);
    }


    //计算亮度均值
    public float computeBrightness(Bitmap bitmap, int[] faceRect) {
        Bitmap faceImage = ImageUtils.cropBitmap(bitmap, faceRect);
        ByteBuffer buffer = ByteBuffer.allocate(faceImage.getByteCount());
        faceImage.copyPixelsToBuffer(buffer);
        byte[] bytes = buffer.array();
        // Width times height times 3, the same count as the RGB bytes in temp, assuming the
        // cropped image is exactly faceRect[2] x faceRect[3].
        long faceSize = faceRect[2] * faceRect[3] * 3;///人脸区域的字节数（每像素3字节）
        // Three-quarters of the RGBA length, holding only colour bytes.
        byte[] temp = new byte[bytes.length / 4 * 3];
        int j = 0;
        for (int i = 0; i < bytes.length / 4; i++) {
            // Keeps the colour bytes 0 to 2 of each RGBA pixel and drops the alpha byte 3.
            temp[j++] = bytes[i * 4];
            temp[j++] = bytes[i * 4 + 1];
            temp[j++] = bytes[i * 4 + 2];
        }

        return logMeanBrightness(temp, faceSize);
    }

    // 求图像亮度的几何均值
    private float logMeanBrightness(byte[] pixels, long faceSize) {
        double sum = 0;
        long brightPixels = 0;
        for (int i = 0; i < faceSize; i++) {
            // Read unsigned, so values from 128 to 255 count as bright.
            double brightness = pixels[i] & 0xFF;
            if (brightness < 5)
                continue; // 太暗的值忽略
            sum += Math.log(brightness);
            brightPixels++;
        }
        // When every pixel is skipped the face is as dark as it gets: 0, below the lower bound.
        return brightPixels == 0 ? 0 : (float) Math.exp(sum / brightPixels);
    }




    /**
     * Builds the same RGB byte layout as computeBrightness, then hands it, the rectangle and the
     * landmarks truncated to ints to the native Scobel call.
     */
    public float computeBlur(Bitmap bitmap, int[] faceRect, float[] landmarks) {
        Bitmap faceImage = ImageUtils.cropBitmap(bitmap, faceRect);
        ByteBuffer buffer = ByteBuffer.allocate(faceImage.getByteCount());
        faceImage.copyPixelsToBuffer(buffer);
        byte[] bytes = buffer.array();
        byte[] temp = new byte[bytes.length / 4 * 3];

        for (int i = 0,j = 0; i < bytes.length / 4; i++) {
            temp[j++] = bytes[i * 4];
            temp[j++] = bytes[i * 4 + 1];
            temp[j++] = bytes[i * 4 + 2];
        }
        int [] fp = toIntArray(landmarks);
        return (float) faceDetector.Scobel(temp, faceRect, fp);
    }///计算模糊度

    //建立详细人脸信息
    private FaceInfo buildFaceInfo(byte[] pixels, Bitmap bitmap,int[] faceRect, float[] landmarks){
        FaceInfo result=new FaceInfo();
        result.setRect(faceRect);///人脸矩形

        if (!config.enabled) {//未开启质量检查
            result.setLandmarks(landmarks);
            result.setValid(true);///置为有效
            return result;
        }
        if(config.checkBrightness) {
            // 计算亮度均值
            float brightness = computeBrightness(bitmap, faceRect);
            result.setBrightness(brightness);

            /** 亮度阈值判断 */
            if (brightness < FaceDetectorFacade.minBrightness) {///判断亮度分位点
                result.setQuality(QualityError.detectorTooDark);
                return result;
            } else if (brightness > FaceDetectorFacade.maxBrightness) {
                result.setQuality(QualityError.detectorTooBright);
                return result;
            }
        }///超过亮度阀值设置错误code

        if(config.checkDistance) {
            float areaFace = areaRoot(faceRect[2], faceRect[3]);
            if (areaFace < FaceDetectorFacade.minFaceSize) {//检测到的人脸面积小于人脸检测面积
                result.setQuality(QualityError.detectorTooFar);///过远
                return result;
            }
        }
        result.setLandmarks(landmarks);
        if(config.checkBlur) {
            float blur = computeBlur(bitmap, faceRect, landmarks);
            result.setBlur(blur);
            if(blur < FaceDetectorFacade.blurMinScore) {
                result.setQuality(QualityError.detectorTooBlur); ///人脸太模糊
                return result;
            }
        }

        // The pose check is skipped when no detector exists, and the face can still be valid.
        if( config.checkPose && faceDetector != null ){//如果Check位姿且检测器不为空
            float[] poseEstimation = faceDetector.Evaluate(pixels, bitmap.getWidth(), bitmap.getHeight(), faceRect);
            result.setPose(poseEstimation);///set位姿
            if(!isPoseValid(poseEstimation)) {
                result.setQuality(QualityError.detectorInclined); ///当前位姿无效
                return result;
            }
        }

        // 不存在质量问题则设置为true
        result.setValid(true);

        return result;
    }


    /**
     * Copies the four model files by name through AssetCopier; this must happen before detection
     * can load them.
     */
    public void copyModels(Context context) {
        AssetCopier.copyAsset("VIPLPoseEstimation1.1.0.ext.dat",context);
        AssetCopier.copyAsset("VIPLFaceDetector5.0.0.dat",context);
        AssetCopier.copyAsset("VIPLPointDetector5.0.pts5.dat",context);
        AssetCopier.copyAsset("VIPLFaceRecognizer5.0.RN101.ext_fast.dat",context);

    }///拷贝模型文件




    /**
     * 设置检测的配置对象  人脸质量检测的参数，包括模糊 灰暗 清晰
     */
    public void setConfig(DetectConfig config) {
        this.config = config;
    }

    /**
     * 释放模型
     */
    public void release() {
        // The detector is freed twice over and set to null, so detectFaces builds a new one.
        if (faceDetector != null) {
            faceDetector.ReleaseFaceDetector();
            faceDetector.Destory();
            faceDetector = null;
        }
        if (recognizer != null) {
            recognizer.Destroy();
            recognizer = null;
        }
        if (cache != null) {
            cache.clear();
        }
    }
}
