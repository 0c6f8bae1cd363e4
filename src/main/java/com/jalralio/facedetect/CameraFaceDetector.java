/*
 * Runs face detection on live camera preview frames. A surface listener restarts the preview and
 * installs a frame callback. Each accepted frame becomes a Bitmap, and an AsyncTask runs the face
 * engine on it in the background. Frames that yield a face result are copied into a buffer until
 * maxFrames are held, and the next result after that is reported through DetectCallback. Flags
 * busy, detecting and stopped gate the pipeline. Because stopped starts true, resetState or
 * clearFrameState must run before any frame is processed. Once busy is set, every later report is
 * dropped until one of those methods clears it.
 */
package com.jalralio.facedetect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;

import com.jalralio.util.CameraManager;
import com.jalralio.util.ImageUtils;
import com.jalralio.view.FaceSurfaceView;
import com.jalralio.view.SurfaceEventListener;

import java.util.concurrent.TimeUnit;

/**
 * 相机帧检测器，含有相机管理类
 */
public class CameraFaceDetector {
    /**
     * Latest converted frame. processFrame writes it, and the detect task reads, copies or
     * recycles it.
     */
    private Bitmap lastFrame;

    /**
     * Capacity of frameBuffers, at least 1 after the constructor clamps it.
     */
    private final int maxFrames;///最大帧数

    /**
     * Number of filled slots in frameBuffers, from 0 to maxFrames; it is the next slot to write.
     */
    private int frameCount;///目前帧数

    /**
     * 缓存的帧
     */
    private Bitmap[] frameBuffers;
    private static String bufferedFrameKey = "buffered_frame";

    private DetectCallback callback;	private DetectTask detectTask;

    private Activity activity;
    private FrameTimer frameTimer;
    private FaceSurfaceView surfaceView;///一个有着SurfaceHolder.Callback的surfaceview
    private CameraManager cameraManager = null;///管理相机
    private boolean busy;

    private boolean detecting = false;
    private boolean stopped = true;
    private boolean mirror = false;///是否镜像
    /**
     * Set to 1000 hours, or 3,600,000,000 ms, measured from the first frame after a reset.
     */
    private final long timeoutMillis;

    /**
     * 创建相机人脸检测器，处理检测的状态转换及回调
     *
     */
    public CameraFaceDetector(Activity activity, FaceSurfaceView cameraView,
                              boolean mirror, int maxFrames, DetectCallback callback) {
        // Only the view and the callback are checked; activity is passed on to the engine as
        // given.
        if (cameraView == null || callback == null) {
            throw new IllegalArgumentException();
        }
        this.surfaceView = cameraView;
        this.surfaceView.setCameraViewCallback(new SurfaceCallback());///放入成员，设置一个回调！监听surfaceholder
        this.activity = activity;
        // A request of 0 or -5 frames becomes 1.
        this.maxFrames = Math.max(1, maxFrames);
        this.frameBuffers = new Bitmap[this.maxFrames];
        this.timeoutMillis = TimeUnit.HOURS.toMillis(1000);
        this.callback = callback;
        setMirror(mirror);
        frameTimer = new FrameTimer();///一个计时器，内有包装的系统时间
        initCameraManager();///创建一个相机管理者

    }

    /**
     * Sets busy on the first error, so later codes are dropped until resetState or
     * clearFrameState.
     */
    private void reportCode(int code) {
        if (busy) return;
        busy = true;
        callback.onError(code);
    }


    /**
     * A requested mirror always stays true; a false request stays false only with the front
     * camera.
     */
    private void setMirror(boolean mirror) {
        // 未指定镜像且摄像头标识不为1时开启镜像
        this.mirror = !mirror && CameraManager.getCameraFacing() != Camera.CameraInfo.CAMERA_FACING_FRONT ? !mirror : mirror;
    }
    /**
     * Marks the time of the first frame after a reset; start ignores later calls until reset sets
     * the mark back to 0.
     */
    private class FrameTimer {///包装系统时间为long
        long startTimeMillis;

        void start() {
            if (startTimeMillis == 0) {
                startTimeMillis = System.currentTimeMillis();
            }
        }

        boolean hasElapsed(long timeoutMillis) {
            long current = System.currentTimeMillis();
            return current - startTimeMillis >= timeoutMillis;
        }

        void reset(){
            startTimeMillis = 0;
        }
    }


    /**
     * Keeps the camera in step with the surface lifecycle.
     */
    private class SurfaceCallback implements SurfaceEventListener {///一个外部监听，监听SurfaceView的SurfaceHolder回调
        @Override
        public void onPause() {
            cameraManager.releaseCamera();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // The holder must reach the camera manager before the later restartPreview can show
            // frames on it.
            cameraManager.setSurfaceHolder(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder) {
            // FaceSurfaceView calls this on surfaceChanged, which follows every surfaceCreated: the
            // preview is restarted and the frame callback installed on the new surface.
            cameraManager.restartPreview();
            startPreview();
        }
    }

    /**
     * 检查当前帧是否有效。
     * 如果所有条件满足，将帧转换为图片并启动检测任务
     */
    private void processFrame(byte[] yuvImage) {
        // 非法帧
        if (yuvImage == null||yuvImage.length==0||!isValidFrame(yuvImage)||detecting||stopped){
            return;
        }

        // Uses the inverse of mirror and fixed arguments 640, 480 and 90; a null result drops the
        // frame.
        lastFrame =
                      ImageUtils.yuvToBitmap(yuvImage, 640, 480, !mirror, 90);
        if (lastFrame != null) {
            // A new task is needed per frame, since an AsyncTask instance runs only once.
            detectTask = new DetectTask();
            detectTask.execute(yuvImage);
        }
    }


    /**
     * 异步任务
     */
    private class DetectTask extends AsyncTask<byte[],Void,FaceInfo[]> {///子线程人脸检测！

        @Override
        protected void onPreExecute() {
            // Runs before doInBackground, so processFrame rejects further frames while this one is
            // being detected.
            detecting = true;
        }

        @Override
        protected FaceInfo[] doInBackground(byte[] ...params) {
            return detectFaces(params);
        }

        @Override
        protected void onPostExecute(FaceInfo[] result) {
            handleResult(result);
        }// 在主线程执行


        /**
         * Reads lastFrame rather than the passed bytes. A result is buffered as an independent
         * mutable ARGB_8888 copy only while slots remain. A null result, meaning no face or no
         * storage permission, recycles lastFrame.
         */
        protected FaceInfo[] detectFaces(byte[]  ...yuvImage) {
            FaceInfo[] faces = FaceDetectorFacade.getInstance().detectFaces(activity, lastFrame);
            if (faces != null) {
                if (frameCount < maxFrames) {// 要求如果帧数满了 就不进行了。
                    // 将抓取的关键帧缓存
                    frameBuffers[frameCount++] = lastFrame.copy(Bitmap.Config.ARGB_8888, true);
                }else {
                    return  faces;
                }
            } else{
                if (lastFrame != null) {
                    lastFrame.recycle();
                    lastFrame = null;
                }
            }

            return  faces;

        }
        /**
         * Reports only when the buffer is exactly full. With maxFrames 3, the third successful
         * frame raises frameCount to 3 and is reported here. The first two only send an empty
         * message and let detection continue.
         */
        protected void handleResult(FaceInfo[] result) {
            if (frameCount == maxFrames) {
                if (result != null && result.length > 0) {
                    // Staying true keeps processFrame from starting new tasks after faces are
                    // reported.
                    detecting = true;
                    reportFaces(result);
                }else{
                    detecting = false;
                    reportEmptyResult();
                }
                recycleFrames();
            } else {
                detecting = false;
                reportEmptyResult();
            }
        }
    }

    /**
     * 回收所有缓存帧，帧计数归0
     */
    private void recycleFrames() {
        // Nulls each live slot and skips slots that are already recycled, then sets the count to
        // zero so filling starts again at slot 0.
        for (int i = 0; i < frameBuffers.length; i++) {
            if ((frameBuffers[i] != null) && !frameBuffers[i].isRecycled()) {
                frameBuffers[i].recycle();
                frameBuffers[i] = null;
            }
        }
        resetFrameCount();
    }

    /**
     * For example, a frame starting 0, 1, 0 is rejected, and one starting 0, 1, 2 is kept.
     */
    private boolean isValidFrame(byte[] byteImage) {///前三个字节都为0或1则视为无效帧
        int blackImage =0;
        for(int i=0;i<3;i++){
            if(byteImage[i]==0||byteImage[i]==1){
                blackImage++;
            }
        }
        return blackImage!=3;
    }

    private void resetFrameCount() {
        frameCount = 0;
    }


    private void initCameraManager() {
        if (cameraManager == null) {
            cameraManager = new CameraManager();///相机包装管理
        }
    }


    private void startPreview() {
        // Replaces any earlier callback each time the surface changes.
        cameraManager.setPreviewCallback(new Camera.PreviewCallback() {///设置预览callback，意味着获得预览数据！
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                    if (!busy) {///尚未回调结果时才处理
                        frameTimer.start();
                        if (frameTimer.hasElapsed(timeoutMillis)) {
                            // Error 90 goes out once the timeout has passed since the first frame.
                            reportCode(90);
                        } else {
                            synchronized(this){
                                processFrame(data);//处理预览数据
                            }
                        }
                    }
                }
        });
    }

    /**
     * Passes the buffer array itself, then marks busy so no later result reaches the callback.
     */
    private void reportFaces(FaceInfo[] faces){
        if (busy) return;
        busy = true;
        callback.onFacesDetected(frameBuffers,faces);
    }
    /**
     * Does not set busy, so it can fire once per processed frame.
     */
    private void reportEmptyResult() {
        if (busy) return;
        if (callback != null) {
            callback.onMessage("no msg");
        }
    }

    /**
     * 开启相机
     */
    public Camera openCamera() {
        // The manager gets the mirror flag before the camera is opened.
        if(mirror){
            cameraManager.setMirror(true);
        }else{
            cameraManager.setMirror(false);
        }
        return cameraManager.openCamera();
    }

    /**
     * 停止相机
     */
    public void stopCamera() {
        cameraManager.releaseCamera();
    }


    /**
     * 检测重置为初始状态
     */
    public void resetState() {
        frameTimer.reset();
        busy = false;
        recycleFrames();///回收帧
        detecting = false;
        stopped = false;
    }

    /**
     * Unlike resetState, it keeps the timer running and leaves the old bitmaps in their slots, to
     * be overwritten from slot 0.
     */
    public void clearFrameState(){
        busy = false;
        resetFrameCount();
        detecting = false;
        stopped = false;
    }


    /**
     * Closes the frame gate and recycles the bitmaps. The references stay in the array, and
     * recycleFrames later skips them as already recycled.
     */
    public void releaseBuffers() {
        stopped = true;
        if (frameBuffers != null) {
            for(Bitmap buffer : frameBuffers){
                if(buffer != null && !buffer.isRecycled()){
                    buffer.recycle();
                }

            }
        }

    }


}
