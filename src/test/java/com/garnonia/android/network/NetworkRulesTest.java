/*
 * Checks the app's request classes against local servers started once for the whole class: login
 * and the saved token, failures reported through onError, a multipart upload, and a signed
 * card-recognition call. Each request reports to an Outcome. The test thread waits by idling the
 * main looper until a callback sets done, so callbacks posted to the main thread can run.
 */
package com.garnonia.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnonia.android.TokenStore;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.FileUploadRequest;
import com.garnonia.android.network.request.GenericRequest;
import com.garnonia.android.network.request.LoginRequest;
import com.garnonia.android.ocr.cardrec.CardRecCallback;
import com.garnonia.android.ocr.cardrec.CardRecRequest;
import com.garnonia.android.ocr.cardrec.CardRecResponse;
import com.garnonia.android.ocr.cardrec.IdCardInfo;
import com.garnonia.android.ocr.config.ApiConfig;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.stubs.appserver.AppServer;
import com.garnonia.stubs.cardrec.CardRecServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/** The request rules the jobs rest on, through the app's own request classes against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    /**
     * Shared by all tests and closed after the last one; app also records the parameters each path
     * received.
     */
    private static AppServer app;
    private static CardRecServer cardRec;

    @BeforeClass
    public static void startServers() {
        app = AppServer.start();
        cardRec = CardRecServer.start();
    }

    @AfterClass
    public static void stopServers() {
        app.close();
        cardRec.close();
    }

    /** Outcome of one request: the parsed answer, or the error message and code. */
    static class Outcome<D> implements BaseRequest.ResultCallback<D>, CardRecCallback<D> {
        /**
         * Implements both callback shapes, so one class collects results from BaseRequest and from
         * card recognition; data stays null on error, and message and code stay null on success.
         */
        D data;
        String message;
        /**
         * Boxed so a test can tell no error (null) from code 0, which the one-argument onError
         * records.
         */
        Integer code;
        boolean done;

        public void onSuccess(D d) {
            data = d;
            done = true;
        }

        /**
         * Card-recognition success, recorded the same way as onSuccess.
         */
        public void onResult(D d) {
            onSuccess(d);
        }

        public void onError(String msg, int errorCode) {
            message = msg;
            code = errorCode;
            done = true;
        }

        public void onError(String msg) {
            onError(msg, 0);
        }

        /**
         * Polls for up to 10 s: each pass runs the main looper's pending tasks and then sleeps 10
         * ms, so an answer posted to the main thread is delivered here; the test fails if none
         * came.
         */
        Outcome<D> await() {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            assertTrue("no answer in time", done);
            return this;
        }
    }

    @SuppressWarnings("unchecked")
    private static Outcome<BaseResponse> run(BaseRequest request) {
        Outcome<BaseResponse> outcome = new Outcome<>();
        request.setCallback(outcome);
        request.execute();
        return outcome.await();
    }

    @Test
    public void loginSavesTheRememberMeTokenOnlyForTheRightPassword() {
        // Clears any token first so hasToken reflects only this test's logins.
        TokenStore.getInstance().clearToken();
        LoginRequest wrong = new LoginRequest();
        wrong.addParam("username", "13800000000");
        wrong.addParam("password", "wrong-password");
        // A wrong password is a parsed answer, not an error: data is set with isSuccess false and
        // a non-empty message, and no token is stored.
        BaseResponse refused = run(wrong).data;
        assertFalse(refused.isSuccess());
        assertFalse(refused.getMessage().isEmpty());
        assertFalse(TokenStore.getInstance().hasToken());

        LoginRequest right = new LoginRequest();
        right.addParam("username", "13800000000");
        right.addParam("password", "Test1234");
        BaseResponse accepted = run(right).data;
        assertTrue(accepted.isSuccess());
        assertNotNull(accepted.getSessionId());
        // Only the right password stores a token, expected to be longer than 50 characters.
        assertTrue(TokenStore.getInstance().loadToken().length() > 50);
    }

    @Test
    public void badAddressAndUnreadableAnswerEndInOnError() throws Exception {
        // An unparseable URL is expected to reach onError with code 44 inside execute itself,
        // since nothing waits or idles before the check.
        GenericRequest notUrl = new GenericRequest();
        notUrl.setUrl("not a url");
        Outcome<BaseResponse> invalid = new Outcome<>();
        notUrl.setCallback(invalid);
        notUrl.execute();
        // Reported at once, before anything could be sent.
        assertEquals(Integer.valueOf(44), invalid.code);

        // Local socket on a free port (0) with a backlog of one; it reads the request once and
        // writes a line that is not an HTTP status line.
        try (ServerSocket garbage = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = garbage.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("not an http answer\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }).start();
            GenericRequest unreadable = new GenericRequest();
            unreadable.setUrl("http://127.0.0.1:" + garbage.getLocalPort() + "/SAAS/sms/checkVcode");
            // An answer that cannot be read as HTTP is expected to end in onError with code -1 and
            // no data.
            Outcome<BaseResponse> failed = run(unreadable);
            assertNull(failed.data);
            assertEquals(Integer.valueOf(-1), failed.code);
        }
    }

    @Test
    public void uploadSendsTheFileAndTheFormFieldsAsMultipart() throws Exception {
        File file = File.createTempFile("upload", ".jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        // The setters chain by returning the request; five known bytes let the size stored on the
        // server be checked.
        FileUploadRequest upload = new FileUploadRequest().setFileName("photo.jpg").setFile(file).setContentType("image/jpeg");
        upload.addParam("param", "avatar");
        upload.setUrl(ApiUrls.uploadFileUrl());
        BaseResponse answer = run(upload).data;

        assertTrue(answer.isSuccess());
        JSONObject stored = new JSONArray(answer.getReturnData().toString()).getJSONObject(0);
        assertEquals(5, stored.getInt("size"));
        // Form fields as the server recorded them for this path: the file part's name under
        // file.filename, the added param, and clientType, which the request adds without the test
        // setting it.
        Map<String, String> fields = app.lastParams("file/uploadFile");
        assertEquals("photo.jpg", fields.get("file.filename"));
        assertEquals("avatar", fields.get("param"));
        assertEquals("ANDROID", fields.get("clientType"));
    }

    @Test
    public void cardRecognitionIsSignedWithTheAppKey() throws Exception {
        // Loads ApiConfig from the application before signing; the image is an 8x5 black PNG sent
        // as Base64.
        ApiConfig.loadMetadata(RuntimeEnvironment.getApplication());
        BufferedImage card = new BufferedImage(8, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(card, "png", png);
        String image = Base64.getEncoder().encodeToString(png.toByteArray());

        CardRecRequest request = new CardRecRequest();
        request.setCardType(2);
        request.setImageBase64(image);
        Outcome<CardRecResponse> signed = new Outcome<>();
        request.setCallback(signed);
        request.execute();
        CardRecResponse response = signed.await().data;
        assertTrue(response.isSuccess());
        assertEquals("张三", new IdCardInfo(response.getFields()).getName());

        // With a wrong appKey the same request must end in an error with no data; finally restores
        // the key so later tests reading ApiConfig get the right one.
        String key = ApiConfig.appKey;
        ApiConfig.appKey = "wrong-key";
        try {
            Outcome<CardRecResponse> refused = new Outcome<>();
            request.setCallback(refused);
            request.execute();
            assertNull(refused.await().data);
        } finally {
            ApiConfig.appKey = key;
        }
    }
}
