/*
 * Manages a single Camera for the face preview. openCamera opens and configures it once.
 * setSurfaceHolder and setPreviewCallback may be called before or after it, because each is
 * applied as soon as the camera exists. Preview starts from whichever call supplies the second of
 * camera and holder. releaseCamera drops the camera, so the next openCamera starts over.
 */
package com.jalralio.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机管理：打开前置（没有则后置）摄像头，以640x480的NV21帧预览到SurfaceHolder
 */
public class CameraManager {
    private static final String TAG = "CameraManager";
    /**
     * CameraFaceDetector converts every frame as 640x480.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private Camera.PreviewCallback previewCallback;
    private boolean mirror;

    /**
     * @return CameraInfo.CAMERA_FACING_FRONT (1) when the device has a front camera, else
     * CAMERA_FACING_BACK (0)
     */
    public static int getCameraFacing() {
        // The front camera is chosen whenever any camera reports front facing.
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * Opens the camera once; the display orientation follows the camera's mounting for a
     * portrait screen, compensated for the mirrored preview when mirror is set.
     */
    public Camera openCamera() {
        if (camera != null) {
            return camera;
        }
        // The id is -1 only when no camera has the chosen facing. In that case Camera.open()
        // without an id is tried, with the fixed angle of 90.
        int id = findCamera(getCameraFacing());
        int orientation = 90;
        if (id >= 0) {
            camera = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            // With mirror set, the mounting angle is negated mod 360: 270 gives 90, 90 gives 270,
            // and 0 stays 0. Without mirror, the mounting angle is used directly.
            orientation = mirror ? (360 - info.orientation % 360) % 360 : info.orientation % 360;
        } else {
            camera = Camera.open();
        }
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(orientation);
        if (previewCallback != null) {
            camera.setPreviewCallback(previewCallback);
        }
        if (surfaceHolder != null) {
            startPreview();
        }
        return camera;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    public void restartPreview() {
        if (camera == null || surfaceHolder == null) {
            return;
        }
        // Does nothing until both camera and holder exist. Otherwise it stops the preview and
        // rebinds it to the current holder, as a surface change requires.
        camera.stopPreview();
        startPreview();
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        this.previewCallback = callback;
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "preview failed: " + e.getMessage());
        }
    }

    public void releaseCamera() {
        if (camera == null) {
            return;
        }
        // The callback is cleared before stopping and releasing, so no frame reaches it
        // afterwards. Setting camera to null lets openCamera open a new one.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
