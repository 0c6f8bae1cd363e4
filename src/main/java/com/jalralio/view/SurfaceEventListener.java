/*
 * The contract between FaceSurfaceView and the camera code: the view calls these three methods as
 * its surface is created, changed and destroyed.
 */
package com.jalralio.view;

import android.view.SurfaceHolder;

/**
 * 相机预览Surface的事件监听
 */
public interface SurfaceEventListener {
    void onPause();///Surface不再可用，应释放相机

    void onSurfaceCreated(SurfaceHolder holder);///Surface已创建

    void onSurfaceChanged(SurfaceHolder holder);///原有Surface内容失效（格式或尺寸改变），需重启预览
}
