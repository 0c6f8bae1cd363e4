/*
 * Tests FaceVerifyActivity from camera frames to the result it sets for its caller. Setup
 * registers a front camera and mounts external storage; launch grants chosen permissions and
 * starts the activity through startActivityForResult, so it gets the same intent and extras as a
 * real caller. preview creates the surface, feeds one synthetic NV21 frame through the shadow
 * camera, and polls the tracker until detection ends. The tests then check the stub server's
 * request count for the verify path, the toast, and whether the activity finished with RESULT_OK.
 */
package com.garnonia.android.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.garnonia.android.FaceVerifyActivity;
import com.garnonia.android.saas.R;
import com.garnonia.stubs.appserver.AppServer;
import com.jalralio.facedetect.QualityError;
import com.jalralio.view.FaceSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J6: the face check screen, from camera frames to the result MainWebActivity reads. Native
 * graphics, so that pixel buffers hold the alpha byte last, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceVerifyTest {
    /**
     * Path whose requests the stub server counts to tell whether a face was sent for verification.
     */
    private static final String VERIFY = "login/appLogin/faceRecognitionVerification";
    private AppServer server;

    @Before
    public void setUp() {
        server = AppServer.start();
        // The cropped face is also saved under external storage, which then lies in the temp dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Camera 0 is front-facing with orientation 270, so the activity has a front camera to
        // open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Started the way MainWebActivity starts it, for request 3002. */
    private FaceVerifyActivity launch(String... granted) {
        // Only the listed permissions are granted; leaving out CAMERA exercises the denial path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // A plain activity makes the request 3002 call, and its captured intent builds
        // FaceVerifyActivity with the same extras.
        Activity web = Robolectric.buildActivity(Activity.class).setup().get();
        web.startActivityForResult(new Intent(web, FaceVerifyActivity.class)
                .putExtra("loginName", "13800000000").putExtra("cookie", "rememberMe=abc")
                .putExtra("params", "").putExtra("activityComeFrom", 1005), 3002);
        Intent intent = shadowOf(web).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FaceVerifyActivity.class, intent).setup().get();
    }

    /** A 640x480 NV21 frame: dark ground, with an oval when face is set, striped when sharp, else flat. */
    private static byte[] frame(boolean face, boolean sharp) {
        // 640 * 480 * 3 / 2 = 460800 bytes: a 307200-byte luma plane followed by 153600 bytes of
        // interleaved chroma.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            int x = i % 640, y = i / 640;
            // The oval is centred at (320, 240) with half-axes of 130 and 100 pixels.
            boolean inOval = face && Math.pow((x - 320) / 130.0, 2) + Math.pow((y - 240) / 100.0, 2) < 1;
            // Chroma bytes are 128, background luma is 20, and a flat face is 85; a sharp face
            // switches between 60 and 110 every two rows (rows 0-1 are 60, rows 2-3 are 110),
            // giving the edges a blur check can measure.
            nv21[i] = (byte) (i >= 640 * 480 ? 128 : !inOval ? 20 : !sharp ? 85 : (y / 2) % 2 == 0 ? 60 : 110);
        }
        return nv21;
    }

    /** Creates the surface, hands the camera one preview frame, waits for the detection to end. */
    private static void preview(FaceVerifyActivity activity, byte[] frame) throws InterruptedException {
        FaceSurfaceView surface = activity.findViewById(R.id.face_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every holder callback gets surfaceCreated, then a 480x640 surface change, before a frame
        // is delivered.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        // Reaches the tracker, its camera and its detecting flag by field name, so renaming those
        // fields breaks these tests.
        Object tracker = ReflectionHelpers.getField(activity, "tracker");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(tracker, "cameraManager"), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        // Polls at most 300 times, 50 ms apart (about 15 seconds), while detection is still
        // running and the activity has not finished, idling the main looper so posted results run.
        for (int i = 0; i < 300 && !activity.isFinishing()
                && (boolean) ReflectionHelpers.getField(tracker, "detecting"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void faceInFrameIsVerifiedWithTheServer() throws Exception {
        FaceVerifyActivity activity = launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preview(activity, frame(true, true));
        // A sharp face leads to exactly one verify request, and the activity finishes with
        // RESULT_OK.
        assertEquals(1, server.requestCount(VERIFY));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void blurredFaceIsNotSentAndTheNextSharpOneIs() throws Exception {
        FaceVerifyActivity activity = launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preview(activity, frame(true, false));
        assertEquals(0, server.requestCount(VERIFY));
        // A blurred face is not sent; the blur message is toasted and the screen stays open for
        // the next frame.
        assertEquals(QualityError.detectorTooBlur.getMessage(), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        preview(activity, frame(true, true));
        assertEquals(1, server.requestCount(VERIFY));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void uniformFrameFindsNoFaceAndAsksNothing() throws Exception {
        FaceVerifyActivity activity = launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A frame without the oval sends nothing and leaves the activity open.
        preview(activity, frame(false, false));
        assertEquals(0, server.requestCount(VERIFY));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedCameraToastsAndCloses() {
        FaceVerifyActivity activity = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the camera permission, the denial toast shows once the looper idles, and the
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.saas_permission_face_camera_not_allowed),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
