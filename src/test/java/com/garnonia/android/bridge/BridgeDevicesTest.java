/*
 * Robolectric tests that drive the bridge's device jobs through a WebShell. Each test opens a
 * shell, in some tests after logging in through MainActivity, and calls a bridge method by name.
 * It then checks the toast, the started activity, the stub AppServer's request log, or the JSON
 * argument that the page callback received. A fresh AppServer is started before each test and
 * closed after it. Results from child screens are handed back to the shell with receiveResult, the
 * same way Android would deliver them.
 */
package com.garnonia.android.bridge;

import static com.garnonia.android.WebShell.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;

import com.garnonia.android.FaceVerifyActivity;
import com.garnonia.android.MainActivity;
import com.garnonia.android.WebShell;
import com.garnonia.android.location.core.LocationService;
import com.garnonia.android.location.map.AMapActivity;
import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.network.HttpClientFactory;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.GenericRequest;
import com.garnonia.android.ocr.activity.OcrSelectActivity;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.StorageDirs;
import com.garnonia.stubs.appserver.AppServer;
import com.garnonia.stubs.speech.SpeechServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** J5 device jobs of the bridge: recording, voice input, steps, location and map, scanner, face check, OCR. */
@RunWith(RobolectricTestRunner.class)
public class BridgeDevicesTest {

    /**
     * The Robolectric application: its shadow takes the permission grants, and its strings are the
     * expected toast and message texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void startServer() {
        // A new stub server per test, so request counts and saved data start empty; the recording
        // test closes it itself partway through to force an upload failure.
        server = AppServer.start();
        // Lets code under test that checks the external storage state see it as mounted, so the
        // audio file directory can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.close();
    }


    private void grant(String... permissions) {
        // Grants go to the application's shadow, so the shell's permission checks pass only from
        // this call on; calls made before it take the denied branch.
        shadowOf(app).grantPermissions(permissions);
    }

    /** The flag of the page's last call of method, or null when the last call was another one. */
    private static String flag(WebShell shell, String method) {
        try {
            String arg = shell.lastWebClientArg(method);
            // Callbacks carry a JSON object whose resultFlag is "Y" or "N"; a null argument means
            // the method's last call was not recorded, so the helper returns null rather than
            // failing.
            return arg == null ? null : new JSONObject(arg).getString("resultFlag");
        } catch (Exception e) {
            // Wrapped as an unchecked error so the helper can be used inside waitFor lambdas,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static JSONObject arg(WebShell shell, String method) throws Exception {
        return new JSONObject(shell.lastWebClientArg(method));
    }

    /** Logs the sample user in through the login screen and opens the web shell it starts. */
    private static WebShell loggedIn() throws Exception {
        // setup() runs the full lifecycle, so the login screen sends its request with these extras
        // to the stub server as it would on a device.
        MainActivity login = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("loginType", 1016)
                .putExtra("loginName", "13800000000").putExtra("loginPwd", "Test1234")).setup().get();
        // The next activity is started only after the login reply arrives, so the test waits for
        // it instead of reading it at once.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Opening the shell from the intent login started gives it the logged-in session cookie,
        // which the step and face tests depend on.
        return WebShell.open(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void recordStartsAfterPermissionAndStopUploadsItOrAnswersN() throws Exception {
        WebShell shell = WebShell.open();
        // Recording audio needs storage and audio permissions, and none is granted yet, so only
        // the toast appears.
        shell.call("startRecord", "denied");
        assertEquals(app.getString(R.string.saas_permission_audio_record_not_allowed), ShadowToast.getTextOfLatestToast());
        // With nothing recorded, stopRecord returns false and the page is told "N" with the
        // parse-failure message.
        assertFalse(shell.call("stopRecord").getBoolean("value"));
        assertEquals("N", flag(shell, "recordCallBack"));
        assertEquals(app.getString(R.string.saas_audio_record_parse_fail), arg(shell, "recordCallBack").getString("message"));

        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shell.call("startRecord", "voice");
        // Robolectric's MediaRecorder writes no file: put there what the microphone would have recorded.
        Files.write(new File(StorageDirs.getSaasDir("audio"), "tempAmr.m4a").toPath(), new byte[1234]);
        // The upload runs in the background, so stopRecord returns true at once and the "Y" answer
        // has to be waited for.
        assertTrue(shell.call("stopRecord").getBoolean("value"));
        waitFor(() -> "Y".equals(flag(shell, "recordCallBack")));
        JSONObject analysis = arg(shell, "recordCallBack").getJSONObject("returnData");
        // The size matches the 1234 bytes written above, and param echoes the argument given to
        // startRecord.
        assertEquals(1234, analysis.getInt("size"));
        assertEquals("voice", analysis.getString("param"));

        shell.call("startRecord", "again");
        // With the server closed, the upload of this third recording fails and the page gets "N".
        server.close();
        assertTrue(shell.call("stopRecord").getBoolean("value"));
        waitFor(() -> "N".equals(flag(shell, "recordCallBack")));
        // Exactly one upload reached the server: the second one, because the first call had no
        // permission and the third found the server closed.
        assertEquals(1, server.requestCount("finger/fingerGenie"));
    }

    /** A device's MediaRecorder: stop() right after start(), before any audio was written, throws. */
    @Implements(MediaRecorder.class)
    public static class QuickStopRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can reach the shadow instance that start() ran on, since the bridge
         * creates the recorder itself.
         */
        static ShadowMediaRecorder started;

        @Implementation
        @Override
        protected void start() {
            // The normal start runs first, so the recorder's state is started before the instance
            // is recorded.
            super.start();
            started = this;
        }

        @Implementation
        @Override
        protected void stop() {
            // Every stop fails, as it does on a device stopped before any audio was written.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = QuickStopRecorder.class)
    public void recordStoppedRightAfterStartFailsAndReleasesTheRecorder() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        WebShell shell = WebShell.open();
        shell.call("startRecord", "voice");
        // The failed stop makes stopRecord return false instead of throwing to the page.
        assertFalse(shell.call("stopRecord").getBoolean("value"));
        // The recorder ends up released even though stop threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, QuickStopRecorder.started.getState());
    }

    @Test
    public void voiceInputStreamsMicrophoneToSpeechServerAndSecondStartAnswersN() throws Exception {
        SpeechServer speech = SpeechServer.start();
        // Robolectric's audio source, at the pace of a 16 kHz 16-bit mono microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 16000 samples a second at 2 bytes each is 32000 bytes a second, or 32 bytes
                    // a millisecond; for example a 3200-byte read sleeps 100 ms.
                    Thread.sleep(size / 32);
                    return size;
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes, so the recorder thread can end without
                    // an exception.
                    return 0;
                }
            }
        });
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        WebShell shell = WebShell.open();
        try {
            shell.call("startWSRecorder");
            // The first answer may be either flag; the test waits for any answer and only then
            // asserts it is "Y".
            waitFor(() -> flag(shell, "koushu") != null);
            assertEquals("Y", flag(shell, "koushu"));
            String transcript = arg(shell, "koushu").getString("returnData");
            // The speech stub's reply reports a positive byte count and a duration with one
            // decimal, which shows audio actually streamed.
            assertTrue(transcript, transcript.matches("received [1-9]\\d* bytes of audio \\(\\d+\\.\\d s\\)"));

            shell.call("startWSRecorder");
            // A second start while the first is still running answers "N" at once, with no wait.
            assertEquals("N", flag(shell, "koushu"));
        } finally {
            // Stopping in finally keeps the recorder thread and socket from outliving the test
            // when an assertion fails.
            shell.call("stopWSRecorder");
            speech.close();
        }
    }

    @Test
    public void voiceInputWhoseMicrophoneFailsAnswersNAndClosesTheSocket() throws Exception {
        SpeechServer speech = SpeechServer.start();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read throws, as when the microphone disappears mid-stream.
                throw new IllegalStateException("microphone lost");
            }
        });
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        WebShell shell = WebShell.open();
        try {
            shell.call("startWSRecorder");
            waitFor(() -> flag(shell, "koushu") != null);
            assertEquals("N", flag(shell, "koushu"));
            // The bridge has to close its socket to the speech stub after the failure, which
            // brings the stub's open connection count back to zero.
            waitFor(() -> speech.connections() == 0);
        } finally {
            speech.close();
        }
    }

    @Test
    public void stepsAreCountedAndEveryTwentySavedForTheUserUntilStopped() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        // Without a step detector registered with the manager, there is no sensor for startStep to
        // listen to.
        shadowOf(sensors).addSensor(detector);
        WebShell shell = loggedIn();
        shell.call("startStep", true);
        // Starting registers exactly one listener.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        SensorEvent step = SensorEventBuilder.newBuilder(detector, new float[]{1}).build();
        for (int i = 0; i < 45; i++) {
            // 45 steps cross the save threshold twice, at 20 and at 40; the remaining 5 are
            // counted but not saved.
            shadowOf(sensors).sendSensorEventToListeners(step);
        }
        waitFor(() -> server.requestCount("markstep/saveMarkstep") == 2);
        // Each save sends the 20 new steps, not a running total.
        assertEquals("20", server.lastParams("markstep/saveMarkstep").get("stepsNum"));

        shell.call("startStep", false);
        // Stopping unregisters the listener, so no later step is counted.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // the page's session holds the 40 saved steps
        Object[] total = new Object[1];
        // The total is read with a save of zero steps sent under the shell's cookie, so the stub's
        // reply reports the session's stored count without changing it.
        GenericRequest ask = new GenericRequest();
        ask.setUrl(ApiUrls.saveMarkstepUrl());
        ask.setClient(HttpClientFactory.createClient(CookieManager.getInstance().getCookie(ApiUrls.productIndexUrl())));
        ask.addParam("stepsNum", "0");
        ask.setCallback(new BaseRequest.ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                total[0] = response.getReturnData();
            }

            @Override
            public void onError(String msg, int errorCode) {
                // Storing the error text also ends the wait, and the assertion then fails showing
                // that text.
                total[0] = msg;
            }
        });
        ask.execute();
        // A one-element array is used because the callback can only write to an effectively final
        // variable.
        waitFor(() -> total[0] != null);
        assertEquals("40", String.valueOf(total[0]));
    }

    @Test
    public void locationLaunchAnswersAddressOrToastAndMapResultReachesPage() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationService.getInstance().startLocation();
        LocationService.getInstance().stopLocation();
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        WebShell shell = WebShell.open();
        shell.call("locClientLaunch");
        // No fix has arrived yet, so launching shows the location-failure toast.
        assertEquals(app.getString(R.string.saas_amap_location_gps_fail), ShadowToast.getTextOfLatestToast());
        // The page's locWebHandle is still called, but with a null argument.
        assertTrue(shell.lastScript().contains("var arg0=null;\nvar returnValue = webClient.locWebHandle("));

        // Built now but delivered only after the map screen is open, so the map receives it as a
        // live update.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.98985);
        fix.setLongitude(116.47905);
        fix.setTime(System.currentTimeMillis());
        shell.call("locClientShow");
        // Without an argument, the map opens with dragging off.
        assertFalse(shadowOf(shell.activity).getNextStartedActivityForResult().intent.getBooleanExtra("draggable", true));
        shell.call("locClientShow", "modify");
        ShadowActivity.IntentForResult map = shadowOf(shell.activity).getNextStartedActivityForResult();
        // The "modify" argument opens the map with request code 1003 and dragging on.
        assertEquals(1003, map.requestCode);
        assertTrue(map.intent.getBooleanExtra("draggable", false));
        AMapActivity mapScreen = Robolectric.buildActivity(AMapActivity.class, map.intent).setup().get();
        shadowOf(locations).simulateLocation(fix);
        // Idling the main looper runs the location callback before the confirm button is pressed,
        // so the result holds this fix.
        shadowOf(Looper.getMainLooper()).idle();
        mapScreen.findViewById(R.id.btn_ensure).performClick();
        Intent picked = shadowOf(mapScreen).getResultIntent();
        shadowOf(shell.activity).receiveResult(map.intent, shadowOf(mapScreen).getResultCode(), picked);
        // The page receives the map's amapResult string unchanged.
        assertEquals(picked.getStringExtra("amapResult"), shell.lastWebClientArg("locWebHandle"));
        shell.call("locClientLaunch");
        // After a point has been picked, launching answers "Y" and returnData holds that place.
        assertEquals("Y", flag(shell, "locWebHandle"));
        assertEquals("方恒国际大厦", arg(shell, "locWebHandle").getJSONObject("returnData").getString("poiName"));
    }

    @Test
    public void qrScanOpensScannerAfterCameraPermissionAndPassesItsResult() throws Exception {
        WebShell shell = WebShell.open();
        shell.call("qrScan");
        // Scanning needs the camera permission; without it only a toast appears.
        assertEquals(app.getString(R.string.saas_permission_qr_scan_camera_not_allowed), ShadowToast.getTextOfLatestToast());
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shell.call("qrScan");
        ShadowActivity.IntentForResult scan = shadowOf(shell.activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is opened for a result and carries a zxingConfig extra.
        assertTrue(scan.intent.hasExtra("zxingConfig"));

        // what the camera sees: a QR code
        BitMatrix code = new QRCodeWriter().encode("https://example.com/q?id=7", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set modules become black pixels and all others white, filling the full 200×200
                // image.
                image.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = new File(app.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at full quality, so the pixels the scanner decodes are exactly the encoded
            // modules.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(scan.intent).setData(Uri.fromFile(file))).setup().get();
        // The scanner's own result code and intent are handed back to the shell as Android would
        // deliver them.
        shadowOf(shell.activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("Y", flag(shell, "qrScanResult"));
        assertEquals("https://example.com/q?id=7", arg(shell, "qrScanResult").getString("returnData"));

        shadowOf(shell.activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan with no data answers "N".
        assertEquals("N", flag(shell, "qrScanResult"));
    }

    @Test
    public void faceCheckOpensWithSavedLoginAndCookieAndResultReachesPage() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebShell shell = loggedIn();
        shell.call("gotoCheckFaceWith", "someone");
        // The face screen is launched through the main looper, so the looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult face = shadowOf(shell.activity).getNextStartedActivityForResult();
        assertEquals(FaceVerifyActivity.class.getName(), face.intent.getComponent().getClassName());
        // Request code 3002 is the one the shell matches when the face result comes back.
        assertEquals(3002, face.requestCode);
        assertEquals("13800000000", face.intent.getStringExtra("loginName"));
        // The login name is the one saved at login, and the session cookie is passed along so the
        // face screen shares the page's session.
        assertTrue(face.intent.getStringExtra("cookie").contains("jsid="));

        shadowOf(shell.activity).receiveResult(face.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Y", flag(shell, "goToAttendandce"));
        shadowOf(shell.activity).receiveResult(face.intent, Activity.RESULT_CANCELED, null);
        // A cancelled face check answers "N", the same callback as success.
        assertEquals("N", flag(shell, "goToAttendandce"));
    }

    @Test
    public void startOcrOpensTheTypeSelection() throws Exception {
        WebShell shell = WebShell.open();
        shell.call("startOcr");
        // Idled for the same reason as the face check: the type selection screen is started from
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OcrSelectActivity.class.getName(),
                shadowOf(shell.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
