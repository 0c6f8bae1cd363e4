/*
 * Robolectric tests of the web shell's bridge calls that touch device data and files: contacts and
 * calendar, album and camera photos with a crop step, gallery uploads, base64 images saved to the
 * archive folder, file download and viewing, and the share board. Before each test the AppServer
 * starts, WebArchiveManager's static folders and FileProvider's path cache are cleared, external
 * storage is mounted around the app's own files, and a WebShell is opened. Each test sends a call,
 * plays the other app or server by answering the started intent or by pointing saas.api.base
 * elsewhere, and reads the page's answer from the webClient script through await.
 */
package com.garnonia.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;

import com.garnonia.android.WebShell;
import com.garnonia.android.archive.WebArchiveManager;
import com.garnonia.android.contacts.ContactsQueryTest;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.StorageDirs;
import com.garnonia.android.util.upload.ImageUploader;
import com.garnonia.stubs.appserver.AppServer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/** J5 bridge jobs on data and files: contacts, calendar, photos, upload, saved images, files, share. */
@RunWith(RobolectricTestRunner.class)
public class BridgeDataFilesTest {

    /** The calendar provider: events (one tonight with two reminders, one this morning without an all-day flag, one of yesterday). */
    public static class CalendarProvider extends ContactsQueryTest.PhoneProvider {
        /**
         * Answers every query: a path containing reminders gets two rows for event 1, at 15 and 5
         * minutes; any other path gets the three events.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Times hang off 23:59:59 today in local time, so what counts as today holds whenever
            // the test runs.
            Calendar tonight = Calendar.getInstance();
            tonight.set(Calendar.HOUR_OF_DAY, 23);
            tonight.set(Calendar.MINUTE, 59);
            tonight.set(Calendar.SECOND, 59);
            long t = tonight.getTimeInMillis();
            if (uri.getPath().contains("reminders")) {
                MatrixCursor c = new MatrixCursor(new String[]{"event_id", "minutes", "method"});
                c.addRow(new Object[]{"1", "15", "1"});
                c.addRow(new Object[]{"1", "5", "1"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "organizer", "description", "dtstart",
                    "eventLocation", "dtend", "eventTimezone", "eventEndTimezone", "duration", "allDay", "eventStatus",
                    "rrule", "rdate"});
            // Event 1 fills the last minute of today, t minus 60000 ms to t, with a weekly rule.
            c.addRow(new Object[]{1, "周会", "me", "weekly", t - 60000, "room", t, "UTC", "UTC", null, "0", "1",
                    "FREQ=WEEKLY;BYDAY=MO", null});
            // Event 2 lies exactly one day earlier, from t minus 86400000 ms to a minute after
            // that, so yesterday.
            c.addRow(new Object[]{2, "old", "me", "", t - 86400000, "", t - 86400000 + 60000, "UTC", "UTC", null, "0",
                    "1", null, null});
            // Event 3 starts at t minus 86399000 ms, which is 00:00:00 today, ends 59 seconds
            // later and has allDay null; the getEvent test expects it left out.
            c.addRow(new Object[]{3, "early", "me", "", t - 86399000, "", t - 86340000, "UTC", "UTC", null, null, "1", null, null});
            return c;
        }
    }

    private AppServer server;
    private WebShell shell;
    /**
     * Application shadow used to grant or deny permissions and to read started activities and
     * popups.
     */
    private ShadowApplication app;

    @Before
    public void open() throws Exception {
        server = AppServer.start();
        // The archive folders and FileProvider roots are kept in statics; each test has its own storage.
        for (String f : new String[]{"instance", "archiveDir", "webArchiveDir", "headerPicFile", "tempHeaderPicFile"}) {
            // Each named static field of WebArchiveManager is set to null by reflection.
            ReflectionHelpers.setStaticField(WebArchiveManager.class, f, null);
        }
        // Clears FileProvider's static sCache map so path roots kept from an earlier test are not
        // reused.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the app's external files lie in the external storage.
        File appFiles = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The external files dir lies at root/Android/data/package/files, so four levels up is
        // taken as the storage root, made canonical so paths compare in one form.
        ShadowEnvironment.setExternalStorageDirectory(new File(appFiles, "../../../..").getCanonicalFile().toPath());
        shell = WebShell.open();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Opening the shell may already have started activities; clearing them leaves each test's
        // queue empty.
        app.clearNextStartedActivities();
    }

    @After
    public void close() {
        server.close();
    }

    /** The first non-null value, idling the main looper while background work finishes. */
    static <T> T await(Callable<T> value) throws Exception {
        // Polls every 20 ms for up to 20 seconds; a Callable that returns 1 or null turns a
        // condition into a value.
        long end = System.currentTimeMillis() + 20000;
        T v;
        while ((v = value.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no value in time", v);
        return v;
    }

    private JSONObject webClientArg(String method) throws Exception {
        // lastWebClientArg stays null until a script calls that method, so await waits for the
        // page's answer and parses it as JSON.
        return new JSONObject(await(() -> shell.lastWebClientArg(method)));
    }

    private static byte[] image(int size, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank square of the given side compressed at quality 90; the tests tell images apart
        // by width.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    private static void write(File file, int size) throws Exception {
        Files.write(file.toPath(), image(size, Bitmap.CompressFormat.JPEG));
    }

    private String toast(int id) {
        return shell.activity.getString(id);
    }

    @Test
    public void addressBookGivesContactsWithPinyinOrToastWhenDenied() throws Exception {
        // Registers the phone provider under the contacts authority; with permission granted the
        // answer lists the contact with pinyin, initials, sort key and phones as a JSON array.
        Robolectric.buildContentProvider(ContactsQueryTest.PhoneProvider.class).create(ContactsContract.AUTHORITY);
        app.grantPermissions(Manifest.permission.READ_CONTACTS);
        shell.call("getAddressBook");
        JSONObject answer = webClientArg("adrWebHandle");
        assertEquals("Y", answer.getString("resultFlag"));
        JSONObject item = answer.getJSONArray("returnData").getJSONObject(0);
        assertEquals("张三 zhangsan zs z [\"13800000001\",\"13800000002\"]", item.get("name") + " " + item.get("pinyin")
                + " " + item.get("pinyinShort") + " " + item.get("sortKey") + " " + item.get("phone"));

        // Once denied, the same call gives the contacts-not-allowed toast.
        app.denyPermissions(Manifest.permission.READ_CONTACTS);
        shell.call("getAddressBook");
        assertEquals(toast(R.string.saas_permission_contacts_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventsOfTodayComeWithRemindersOrToastWhenDenied() throws Exception {
        // The calendar provider is registered under its authority; of the three events only event
        // 1 comes back, with rules 2 and alarms 15.
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        app.grantPermissions(Manifest.permission.READ_CALENDAR);
        shell.call("getEvent");
        JSONObject answer = webClientArg("eventWebHandle");
        assertEquals("Y", answer.getString("resultFlag"));
        JSONArray events = answer.getJSONArray("returnData");
        assertEquals(1, events.length());
        JSONObject ev = events.getJSONObject(0);
        assertEquals("1 周会 2 15", ev.get("eventID") + " " + ev.get("title") + " " + ev.get("rules") + " " + ev.get("alarms"));

        app.denyPermissions(Manifest.permission.READ_CALENDAR);
        shell.call("getEvent");
        assertEquals(toast(R.string.saas_permission_calendar_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    /** Plays the crop app: checks its input, writes a 300 px square, answers OK; the page gets it. */
    private void crop(Uri expectedInput) throws Exception {
        // The shell's next startForResult must be request 1002 on the expected input; a 300 px
        // JPEG is written to the crop's output Uri as the crop app would write it, RESULT_OK is
        // answered, and the page must receive a base64 image 300 px wide.
        ShadowActivity activity = shadowOf(shell.activity);
        IntentForResult crop = activity.getNextStartedActivityForResult();
        assertEquals(1002, crop.requestCode);
        assertEquals(expectedInput, crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(out.getPath()), 300);
        activity.receiveResult(crop.intent, Activity.RESULT_OK, null);
        JSONObject answer = webClientArg("refreshHeadPhoto");
        assertEquals("Y", answer.getString("resultFlag"));
        byte[] img = Base64.decode(answer.getString("returnData"), 0);
        assertEquals(300, BitmapFactory.decodeByteArray(img, 0, img.length).getWidth());
    }

    @Test
    public void albumAndCameraPhotosAreCroppedToBase64HeadPhoto() throws Exception {
        ShadowActivity activity = shadowOf(shell.activity);
        File picked = new File(shell.activity.getCacheDir(), "picked.jpg");
        // A 600 px file plays the album's pick; request 1001 is answered with its file Uri, which
        // then has to be the crop's input.
        write(picked, 600);
        shell.call("getPicByAlbum");
        IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(1001, pick.requestCode);
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(Uri.fromFile(picked));

        // The camera path needs both permissions; request 1000 carries the output Uri the photo is
        // meant for.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shell.call("getPicByCamera");
        IntentForResult capture = activity.getNextStartedActivityForResult();
        assertEquals(1000, capture.requestCode);
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 500 px photo is written to WebArchiveManager's temp header file, and the crop must
        // then receive the capture's output Uri as its input.
        write(WebArchiveManager.getInstance().getTempHeaderPicFile(), 500);
        activity.receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop(photo);

        // With the camera denied, the call gives the camera-not-allowed toast.
        app.denyPermissions(Manifest.permission.CAMERA);
        shell.call("getPicByCamera");
        assertEquals(toast(R.string.saas_permission_header_photo_camera_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    private static String png64() {
        // A 40 px PNG as base64 with no line breaks.
        return Base64.encodeToString(image(40, Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
    }

    /** A gallery's answer: two content Uris (200 and 320 px JPEGs) that only the ContentResolver reads. */
    private Intent pickedFromGallery() {
        // The streams exist only in the shadow resolver, so the app has to read them through
        // getContentResolver.
        ShadowContentResolver resolver = shadowOf(shell.activity.getContentResolver());
        Intent result = new Intent();
        for (int i = 0; i < 2; i++) {
            // Two Uris ending in 41 and 42 with JPEGs 200 and 320 px wide (200 + 120 × i); the
            // first starts the ClipData and the second is added to it.
            Uri uri = Uri.parse("content://media/external/images/media/" + (41 + i));
            resolver.registerInputStream(uri, new ByteArrayInputStream(image(200 + 120 * i, Bitmap.CompressFormat.JPEG)));
            if (i == 0) result.setClipData(ClipData.newRawUri("", uri));
            else result.getClipData().addItem(new ClipData.Item(uri));
        }
        return result;
    }

    @Test
    public void pickedImagesAreUploadedAndServerRefusalFails() throws Exception {
        ShadowActivity activity = shadowOf(shell.activity);
        // uploadFile with photos and 2 opens a GET_CONTENT pick that allows multiple images and
        // caps the pick at 2.
        shell.call("uploadFile", "photos", 2);
        IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(2, pick.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        activity.receiveResult(pick.intent, Activity.RESULT_OK, pickedFromGallery());
        JSONObject answer = webClientArg("uploadedFile");
        assertEquals("Y", answer.getString("resultFlag"));
        JSONArray files = answer.getJSONArray("returnData");
        assertEquals(2, files.length());
        assertEquals(2, server.requestCount("file/uploadFile"));
        assertEquals("images/*", server.lastParams("file/uploadFile").get("file.type"));
        Set<Integer> widths = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            byte[] got = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "file/download/"
                    + files.getJSONObject(i).getString("fileId")).build()).execute().body().bytes();
            widths.add(BitmapFactory.decodeByteArray(got, 0, got.length).getWidth());
        }
        assertEquals(new TreeSet<>(Arrays.asList(200, 320)), widths);

        // The script is emptied so no earlier answer can pass; with the base at refusing/, both
        // uploads fail, and once two requests are counted and the dialog closes, no uploadedFile
        // answer has reached the page.
        clearScript();
        System.setProperty("saas.api.base", server.baseUrl() + "refusing/");
        shell.call("uploadFile", "photos", 2);
        pick = activity.getNextStartedActivityForResult();
        activity.receiveResult(pick.intent, Activity.RESULT_OK, pickedFromGallery());
        await(() -> server.requestCount("refusing/file/uploadFile") == 2 && !ShadowDialog.getLatestDialog().isShowing() ? 1 : null);
        assertNull(shell.lastWebClientArg("uploadedFile"));

        // A server that accepts the files but lists none ends the batch as failed.
        HttpServer empty = WebShell.answering("{\"resultFlag\":\"Y\",\"returnData\":\"[]\"}");
        // The progress dialog shows as soon as the pick is answered and closes when the batch
        // ends, still with no answer to the page.
        shell.call("uploadFile", "photos", 2);
        pick = activity.getNextStartedActivityForResult();
        activity.receiveResult(pick.intent, Activity.RESULT_OK, pickedFromGallery());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> !ShadowDialog.getLatestDialog().isShowing() ? 1 : null);
        assertNull(shell.lastWebClientArg("uploadedFile"));
        // Stops the local server with no delay for exchanges still running.
        empty.stop(0);
    }

    @Test
    public void pickedImagesAreUploadedWithoutExternalStorage() throws Exception {
        // With external storage unmounted, the two picked images still upload and return two
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowActivity activity = shadowOf(shell.activity);
        shell.call("uploadFile", "photos", 2);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, pickedFromGallery());
        assertEquals(2, webClientArg("uploadedFile").getJSONArray("returnData").length());
    }

    @Test
    public void pickedFileThatIsNoImageEndsTheBatch() throws Exception {
        // Robolectric decodes any bytes to a bitmap by default; switching that off makes data that
        // is no image fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri picked = Uri.parse("content://media/external/images/media/50");
        shadowOf(shell.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("no image".getBytes()));
        ShadowActivity activity = shadowOf(shell.activity);
        shell.call("uploadFile", "photos", 1);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Once the dialog closes, the uploader in mUploadImage reports that it is no longer
        // uploading.
        await(() -> !ShadowDialog.getLatestDialog().isShowing() ? 1 : null);
        assertFalse(ReflectionHelpers.<ImageUploader>getField(shell.activity, "mUploadImage").isUploading());
    }

    @Test
    public void base64ImageIsSavedInArchiveOrRefused() throws Exception {
        // With the write permission, a base64 PNG named saved is written as saved.png in the web
        // archive folder and decodes 40 px wide.
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shell.call("saveImgByString", new JSONObject().put("imgString", png64()).put("imgName", "saved")
                .put("imgFormat", "png").toString());
        JSONObject answer = webClientArg("saveImgDone");
        assertEquals("Y", answer.getString("resultFlag"));
        File saved = new File(answer.getJSONObject("returnData").getString("path"));
        assertEquals(new File(WebArchiveManager.getInstance().getWebArchivePath(), "saved.png"), saved);
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        clearScript();
        // Text that is not base64 answers N.
        shell.call("saveImgByString", new JSONObject().put("imgString", "not base64!").put("imgName", "bad").toString());
        assertEquals("N", webClientArg("saveImgDone").getString("resultFlag"));

        // Base64 of bytes that are no image (no bitmap, as on a device): nothing is written, N.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // After this N, saved.png still decodes 40 px wide, so the refused image did not overwrite
        // the file of the same name.
        clearScript();
        shell.call("saveImgByString", new JSONObject().put("imgString", Base64.encodeToString("no image".getBytes(), 0))
                .put("imgName", "saved").put("imgFormat", "png").toString());
        assertEquals("N", webClientArg("saveImgDone").getString("resultFlag"));
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    private void clearScript() {
        // Evaluating an empty script empties lastScript, so lastWebClientArg stays null until a
        // new answer arrives.
        shell.webView.evaluateJavascript("", null);
    }

    private int existInfo(JSONObject info) throws Exception {
        // The value is itself a JSON string; the test reads isDownLoad as 0 before any download, 1
        // while one runs and 2 once it has succeeded.
        JSONObject value = new JSONObject(shell.call("getFileExistInfo", info.toString()).getString("value"));
        return value.getJSONObject("returnData").getInt("isDownLoad");
    }

    @Test
    public void filesAreDownloadedReportedAndShown() throws Exception {
        // Uploads a small PDF straight to the server with OkHttp, outside the app, to get a file
        // id.
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "file/uploadFile")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.pdf",
                        RequestBody.create(MediaType.parse("application/pdf"), "%PDF-1.4".getBytes())).build())
                .build()).execute().body().string();
        String id = new JSONArray(new JSONObject(body).getString("returnData")).getJSONObject(0).getString("fileId");
        JSONObject info = new JSONObject().put("mFileId", id).put("updateDate", "2024-05-06 07:08:09").put("mFileType", "pdf");
        assertEquals(0, existInfo(info));

        // A socket that never accepts: the download hangs, and meanwhile the file reports 1.
        // Closing the socket at the end of the block fails the download with N, the file id and
        // downloadFlag 1.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("saas.api.base", "http://127.0.0.1:" + silent.getLocalPort() + "/SAAS/");
            shell.call("downloadFile", "file/download/" + id, info.toString());
            assertEquals(1, existInfo(info));
        }
        JSONObject failed = webClientArg("getDownloadInfo");
        assertEquals("N " + id + " 1", failed.get("resultFlag") + " " + failed.getJSONObject("returnData").get("fileId")
                + " " + failed.getJSONObject("returnData").get("downloadFlag"));

        // A body cut off by the network leaves no file behind that would later pass for the download.
        clearScript();
        // This socket promises 100 bytes in Content-Length but sends 4 and closes, so the body is
        // cut short and the download reports N.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("saas.api.base", "http://127.0.0.1:" + cut.getLocalPort() + "/SAAS/");
            shell.call("downloadFile", "file/download/" + id, info.toString());
            try (Socket s = cut.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads and drops the request up to the blank line that ends its headers before
                // replying.
                while (!request.readLine().isEmpty()) { }
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n%PDF".getBytes());
            }
            assertEquals("N", webClientArg("getDownloadInfo").get("resultFlag"));
        }
        // Waits until the state leaves 1, then requires 0: the partial file is not taken for a
        // finished download.
        await(() -> existInfo(info) == 1 ? null : 1);
        assertEquals(0, existInfo(info));

        clearScript();
        // Back on the real server the download answers Y for the id, and the state becomes 2.
        System.setProperty("saas.api.base", server.baseUrl());
        shell.call("downloadFile", "file/download/" + id, info.toString());
        JSONObject done = webClientArg("getDownloadInfo");
        assertEquals("Y " + id, done.get("resultFlag") + " " + done.getJSONObject("returnData").get("fileId"));
        assertEquals(2, existInfo(info));

        // Robolectric's MimeTypeMap knows no extension until one is added; with pdf mapped,
        // showFile starts ACTION_VIEW with that type on a file named after the id and an
        // underscore.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shell.call("showFile", info.toString(), "{}");
        Intent view = shadowOf(shell.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getLastPathSegment().startsWith(id + "_"));
        // The extension zz9 has no mapping, so showFile gives the unsupported-format toast.
        shell.call("showFile", info.put("mFileType", "zz9").toString(), "{}");
        assertEquals(toast(R.string.saas_file_format_not_support), ShadowToast.getTextOfLatestToast());

        // A file id with a parent-directory part gets a null value, and downloadFile for it sends
        // no request, counted before and after the call.
        JSONObject evil = new JSONObject().put("mFileId", "../evil").put("mFileType", "pdf");
        assertTrue(shell.call("getFileExistInfo", evil.toString()).isNull("value"));
        int requests = server.requestCount("file/download/" + id);
        shell.call("downloadFile", "file/download/" + id, evil.toString());
        assertEquals(requests, server.requestCount("file/download/" + id));
    }

    @Test
    public void sharesOpenBoardAndHandOnToShareSheet() throws Exception {
        // Type 1 with text shows the board; a board button starts a chooser titled for that
        // target, whose inner intent carries the text.
        shell.call("share", new JSONObject().put("shareType", "1").put("text", "hello").toString());
        PopupWindow board = app.getLatestPopupWindow();
        assertTrue(board.isShowing());
        board.getContentView().findViewById(R.id.l_wechat).performClick();
        Intent chooser = app.getNextStartedActivity();
        assertEquals("Wechat", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Type 3 puts the title in EXTRA_SUBJECT and joins text and URL with a newline; the same
        // window shows again.
        shell.call("share", new JSONObject().put("shareType", "3").put("title", "T").put("text", "see")
                .put("url", "https://example.com/a").toString());
        assertTrue(board.isShowing());
        board.getContentView().findViewById(R.id.l_qq).performClick();
        chooser = app.getNextStartedActivity();
        assertEquals("QQ", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("see\nhttps://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT));

        // Type 2 with an image first asks for the write permission under request 107 and keeps the
        // board hidden; it shows only after the grant comes back through
        // onRequestPermissionsResult.
        shell.call("share", new JSONObject().put("shareType", "2").put("imageStr", png64()).toString());
        assertEquals(107, shadowOf(shell.activity).getLastRequestedPermission().requestCode);
        assertFalse(board.isShowing());
        // Takes the intent that the permission request left in the started queue, so the chooser
        // is the next one read.
        app.getNextStartedActivity();
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shell.activity.onRequestPermissionsResult(107, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(board.isShowing());
        board.getContentView().findViewById(R.id.l_wechat).performClick();
        // A volume key while the picture is prepared leaves the share going.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The picture is prepared in the background, so await polls for the chooser; the dialog is
        // then closed, and EXTRA_STREAM names a file in StorageDirs' image folder that decodes 40
        // px wide.
        send = await(() -> app.getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(40, BitmapFactory.decodeFile(StorageDirs.getSaasDir("image") + "/" + image.getLastPathSegment()).getWidth());
    }
}
