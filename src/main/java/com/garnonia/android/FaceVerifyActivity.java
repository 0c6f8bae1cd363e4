package com.garnonia.android;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garnonia.android.image.BitmapUtils;
import com.garnonia.android.image.ImageParams;
import com.garnonia.android.network.HttpClientFactory;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.FaceVerifyRequest;
import com.garnonia.android.permission.PermissionInfo;
import com.garnonia.android.response.UserResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;
import com.jalralio.facedetect.CameraFaceDetector;
import com.jalralio.facedetect.DetectCallback;
import com.jalralio.facedetect.DetectConfig;
import com.jalralio.facedetect.FaceDetectorFacade;
import com.jalralio.facedetect.FaceInfo;
import com.jalralio.view.FaceSurfaceView;

/**
 * Hosts the face tracker on a surface sized to the camera's aspect ratio. It receives the
 * tracker's timeout, failure and success callbacks through the DetectCallback interface.
 */
public class FaceVerifyActivity extends BaseActivity implements DetectCallback {
    protected RelativeLayout container;
    protected FaceSurfaceView surfaceView;
    protected FrameLayout rootLayout;
    protected CameraFaceDetector tracker;
    protected int picNum = 1;

    private void initViews() {
        surfaceView = findViewById(R.id.face_surface);
        container = (RelativeLayout) findViewById(R.id.rl_face_layout_container);
        // createOverlayView() is called twice, so a subclass that builds a new view on each call
        // adds a different instance from the one that was null-checked.
        if (createOverlayView() != null) {
            container.addView(createOverlayView());
        }
    }

    private void initSurface() {
        // Uses the full display size rather than the container's size, so the surface is sized
        // before layout has run.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point point = new Point();
        Display display = manager.getDefaultDisplay();
        display.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        int surfaceWidth;
        int surfaceHeight;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        // Size the surface to a 3:4 (or 4:3) ratio covering the screen and center the overflow
        if (screenWidth < screenHeight) {
            // Portrait case: the screen is taller than 4:3, so the width is widened to height*0.75
            // and the sides overflow. For example, 1080x2340 gives a width of 1755 and a left
            // margin of -337.
            if (screenWidth / 0.75 < screenHeight) {
                surfaceWidth = (int) (screenHeight * 0.75 + 0.5);
                surfaceHeight = screenHeight;
                params.leftMargin = -(surfaceWidth - screenWidth) / 2;
                params.topMargin = 0;
            } else {
                surfaceWidth = screenWidth;
                surfaceHeight = (int) (screenWidth / 0.75 + 0.5);
                params.leftMargin = 0;
                params.topMargin = -(surfaceHeight - screenHeight) / 2;
            }

        } else {
            // Landscape mirrors the portrait branch with the sides swapped, so the surface always
            // covers the screen with no letterboxing.
            if (screenHeight / 0.75 < screenWidth) {
                surfaceWidth = screenWidth;
                surfaceHeight = (int) (screenWidth * 0.75 + 0.5);
                params.leftMargin = 0;
                params.topMargin = -(surfaceHeight - screenHeight) / 2;
            } else {
                surfaceWidth = (int) (screenHeight / 0.75 + 0.5);
                surfaceHeight = screenHeight;
                params.leftMargin = -(surfaceWidth - screenWidth) / 2;
                params.topMargin = 0;
            }
        }
        params.width = surfaceWidth;
        params.height = surfaceHeight;
        Logger.debug("surfaceW =" + surfaceWidth + " surfaceH=" + surfaceHeight);
        Logger.debug(" screenW=" + screenWidth + " screenH=" + screenHeight);
        surfaceView.setLayoutParams(params);
        // The tracker is built after the layout params are set, so it sees the final surface size.
        // picNum must already be read from the intent at this point.
        tracker = new CameraFaceDetector(this, surfaceView, false, picNum, this);
    }


    /**
     * releaseBuffers() is called before stopCamera(), and any exception is only logged, so
     * destroy never fails. If initSurface never ran, tracker is null and the resulting exception
     * is caught here.
     */
    private void releaseTracker() {
        try {
            tracker.releaseBuffers();
            tracker.stopCamera();
        } catch (Exception e) {
            Logger.debug("release:" + e.toString());
        }
    }

    /**
     * openCamera() is called before resetState(). Errors are only logged, so a start that fails
     * leaves the screen open with no feedback.
     */
    private void startTracker() {
        try {
            tracker.openCamera();
            tracker.resetState();
        } catch (Exception e) {
            Logger.debug("start:" + e.toString());
        }
    }


    /**
     * Subclasses may return a view to lay over the camera preview. If this returns null, no
     * overlay is added.
     */
    protected View createOverlayView() {
        return null;
    }

    @Override
    public void onError(int errorCode) {
        Logger.debug("timeout---------");
        setResult(RESULT_CANCELED);
        finish();

    }

    @Override
    public void onMessage(String message) {
        Logger.debug("failure---------");
    }

    @Override
    public void onFacesDetected(Bitmap[] frameBuffers, FaceInfo[] faceInfos) {
        Logger.debug("success---------");
        // A face that fails a quality check is not sent: its message shows and the next frames
        // are tracked, with the timeout still running.
        if (!faceInfos[0].isValid()) {
            shortToast(faceInfos[0].getQuality().getMessage());
            tracker.clearFrameState();
            return;
        }
        // The tracker recycles its frames after this returns, so the face is cropped from a copy.
        int[] rect = faceInfos[0].getRect();
        ImageParams params = new ImageParams();
        params.keepBitmap = true;
        params.setBitmap(frameBuffers[0].copy(Bitmap.Config.ARGB_8888, false));
        params.setOperation(BitmapUtils.ACTION_BITMAP_TO_BASE64);
        params.setX(rect[0]);
        params.setY(rect[1]);
        params.setWidth(rect[2]);
        params.setHeight(rect[3]);
        getImg(params, this::verifyFace);
    }

    /**
     * Sends the cropped face with the login name, through the authorized client when a cookie was
     * passed; a successful answer gives RESULT_OK, anything else RESULT_CANCELED.
     */
    private void verifyFace(ImageParams face) {
        FaceVerifyRequest request = new FaceVerifyRequest();
        String cookie = mSafeIntent.getStringExtra("cookie");
        if (!TextUtils.isEmpty(cookie)) {
            request.setClient(HttpClientFactory.createClient(cookie));
        }
        request.addParam("loginName", mSafeIntent.getStringExtra("loginName"));
        request.addParam("faceImage", face.getImgString());
        request.setCallback(new BaseRequest.ResultCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                setResult(((UserResponse) data).isSuccess() ? RESULT_OK : RESULT_CANCELED);
                finish();
            }

            @Override
            public void onError(String msg, int errorCode) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        request.execute();
    }


    /**
     * Applies the detector settings to the shared instance from FaceDetectorFacade.getInstance()
     * and sets static fields. This
     * runs in onStart, so the settings are reapplied every time the activity becomes visible.
     */
    protected void configureTracker() {
        DetectConfig config = new DetectConfig(false);
        config.setEnabled(true);
        config.setCheckBlur(true);
        config.setCheckBrightness(true);
        config.setCheckPose(true);
        FaceDetectorFacade.getInstance().setConfig(config);
        FaceDetectorFacade.blurMinScore = 30;
        FaceDetectorFacade.minBrightness = 15;
        FaceDetectorFacade.maxBrightness = 150;
    }

    @Override
    protected void dealRequestPermission(boolean isAllow, int type) {
        super.dealRequestPermission(isAllow, type);
        // 98: camera permission request issued in onStart
        if (type == 98) {
            if (isAllow) {
                if (!MyApplication.isDebugEnabled()) {
                    initMode();
                }
                startTracker();
            } else {
                shortToast(getResources().getString(R.string.saas_permission_face_camera_not_allowed));
                // The activity closes when camera permission is denied, because the tracker cannot
                // run without it.
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_base_verify_face);
        rootLayout = findViewById(R.id.frame_root);
        // Defaults to 1 when the extra is absent. This must run before initSurface, which passes
        // picNum to the tracker.
        picNum = mSafeIntent.getIntExtra("picNum", 1);
        initViews();
        initSurface();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseTracker();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("onStart");
        configureTracker();
        // The tracker starts only after permission is granted in dealRequestPermission, and this
        // check runs again on every onStart.
        request(new PermissionInfo(null, 98));

    }

}
