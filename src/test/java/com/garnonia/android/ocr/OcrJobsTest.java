package com.garnonia.android.ocr;

import static com.garnonia.android.WebShell.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garnonia.android.WebShell;
import com.garnonia.android.archive.WebArchiveManager;
import com.garnonia.android.network.HttpClientFactory;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.LoginRequest;
import com.garnonia.android.ocr.activity.OcrResultActivity;
import com.garnonia.android.ocr.activity.OcrSelectActivity;
import com.garnonia.android.ocr.activity.OcrToolResultActivity;
import com.garnonia.android.response.LoginResponse;
import com.garnonia.android.saas.R;
import com.garnonia.stubs.appserver.AppServer;
import com.garnonia.stubs.cardrec.CardRecServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** J8: the OCR screens as the web shell's startOcr opens them, against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OcrJobsTest {

    /**
     * Unlike NetworkRulesTest, the servers here are fresh for each test.
     */
    private AppServer app;
    private CardRecServer cardRec;

    @Before
    public void startServers() {
        app = AppServer.start();
        cardRec = CardRecServer.start();
        // Clears any session client left by an earlier test's logIn.
        // applyWithoutSessionToastsAndCloses depends on this.
        WebArchiveManager.getInstance().setHttpClient(null);
    }

    @After
    public void stopServers() {
        app.close();
        cardRec.close();
    }


    /** Logs in as the sample user; the session then travels as the web page's cookie does. */
    private void logIn() throws InterruptedException {
        // One-element array so the callback can hand the session back to waitFor's condition.
        String[] session = new String[1];
        LoginRequest login = new LoginRequest();
        login.addParam("username", "13800000000");
        login.addParam("password", "Test1234");
        login.setCallback(new BaseRequest.ResultCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                session[0] = response.getSessionId();
            }

            @Override
            public void onError(String msg, int errorCode) {
            }
        });
        login.execute();
        waitFor(() -> session[0] != null);
        // Later requests carry the session as the cookie "jsid=<session id>".
        WebArchiveManager.getInstance().setHttpClient(HttpClientFactory.createClient("jsid=" + session[0]));
    }

    /** Chooses a type on the selection screen, picks an image from the album, returns the next screen's intent. */
    private Intent pick(int typeRow) throws Exception {
        OcrSelectActivity select = Robolectric.buildActivity(OcrSelectActivity.class).setup().get();
        select.findViewById(R.id.rel_selected).performClick();
        select.findViewById(typeRow).performClick();
        // The album button starts an ACTION_PICK for result. A 64x40 PNG in the cache dir is
        // returned as the picked image.
        select.findViewById(R.id.btn_pic).performClick();
        ShadowActivity shadow = shadowOf(select);
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File image = new File(select.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", image);
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        return shadow.getNextStartedActivity();
    }

    private static String row(Activity a, int label, int content) {
        return ((TextView) a.findViewById(label)).getText() + "=" + ((TextView) a.findViewById(content)).getText();
    }

    @Test
    public void idAndBankCardsShowTheirRows() throws Exception {
        logIn();
        Intent next = pick(R.id.rel_id_select);
        // The ID row opens the result screen with ocrType 2, and the bank row with 17.
        assertEquals(2, next.getIntExtra("ocrType", -1));
        OcrResultActivity id = Robolectric.buildActivity(OcrResultActivity.class, next).setup().get();
        // Recognition completes asynchronously, so the test waits until the last expected row is
        // visible.
        waitFor(() -> id.findViewById(R.id.rel_content_6).getVisibility() == View.VISIBLE);
        assertEquals("Name=张三", row(id, R.id.txt_content_1_label, R.id.txt_content_1));
        assertEquals("ID number=110101199001010011", row(id, R.id.txt_content_2_label, R.id.txt_content_2));
        assertEquals("Address=示例省示例市示例路1号", row(id, R.id.txt_content_6_label, R.id.txt_content_6));

        next = pick(R.id.rel_bank_select);
        assertEquals(17, next.getIntExtra("ocrType", -1));
        OcrResultActivity bank = Robolectric.buildActivity(OcrResultActivity.class, next).setup().get();
        waitFor(() -> bank.findViewById(R.id.rel_content_2).getVisibility() == View.VISIBLE);
        assertEquals("Bank=示例银行", row(bank, R.id.txt_content_1_label, R.id.txt_content_1));
        assertEquals("Card number=6200000000000000000", row(bank, R.id.txt_content_2_label, R.id.txt_content_2));
        // A bank card fills two rows only, and the third stays hidden.
        assertEquals(View.GONE, bank.findViewById(R.id.rel_content_3).getVisibility());
    }

    @Test
    public void printedTextShowsTheRecognizedLines() throws Exception {
        // There is no logIn here, so printed-text recognition runs without a session.
        Intent next = pick(R.id.rel_print_select);
        assertEquals(OcrToolResultActivity.class.getName(), next.getComponent().getClassName());
        OcrToolResultActivity tool = Robolectric.buildActivity(OcrToolResultActivity.class, next).setup().get();
        TextView text = tool.findViewById(R.id.txt_content);
        waitFor(() -> text.getText().length() > 0);
        // "64 x 40" is the size of the image pick wrote.
        assertEquals("type 2\nimage 64 x 40", text.getText().toString());

        // A refusal that still carries lines is a failure: its lines are the toast, the screen closes.
        HttpServer refusing = WebShell.answering("{\"resultFlag\":\"N\",\"returnData\":[\"busy\"]}");
        OcrToolResultActivity refused = Robolectric.buildActivity(OcrToolResultActivity.class, next).setup().get();
        waitFor(refused::isFinishing);
        assertEquals("busy", ShadowToast.getTextOfLatestToast());
        refusing.stop(0);
    }

    @Test
    public void applyWithoutSessionToastsAndCloses() throws Exception {
        // There is no logIn here: the screen toasts, finishes, and leaves the first row hidden.
        Intent next = pick(R.id.rel_id_select);
        OcrResultActivity result = Robolectric.buildActivity(OcrResultActivity.class, next).setup().get();
        waitFor(result::isFinishing);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, result.findViewById(R.id.rel_content_1).getVisibility());
    }

    @Test
    public void cameraDeniedToasts() {
        OcrSelectActivity select = Robolectric.buildActivity(OcrSelectActivity.class).setup().get();
        select.findViewById(R.id.btn_camera).performClick();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The camera button asked with request code 99. Both permissions are reported denied, and
        // the toast follows once the looper runs.
        select.onRequestPermissionsResult(99, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(select.getString(R.string.saas_permission_header_photo_camera_not_allowed),
                ShadowToast.getTextOfLatestToast());
        assertEquals(99, shadowOf(select).getLastRequestedPermission().requestCode);
    }
}
