/*
 * A SurfaceView that registers itself as its holder's callback when constructed. It forwards the
 * three surface events to a single SurfaceEventListener, which holds the camera handling.
 * surfaceDestroyed is passed on as onPause.
 */
package com.jalralio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览的SurfaceView，把SurfaceHolder的回调转给SurfaceEventListener
 */
public class FaceSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceEventListener listener;

    /**
     * Every constructor chains to the three-argument one, so the callback is registered however
     * the view is created.
     */
    public FaceSurfaceView(Context context) {
        this(context, null);
    }

    public FaceSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    public void setCameraViewCallback(SurfaceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Events that arrive before setCameraViewCallback are dropped, so a listener set later
        // never sees an earlier surfaceCreated.
        if (listener != null) {
            listener.onSurfaceCreated(holder);
        }
    }

    /**
     * A change of format or size leaves the previous surface content invalid, so the listener
     * restarts the preview on it.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (listener != null) {
            listener.onSurfaceChanged(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (listener != null) {
            listener.onPause();
        }
    }
}
