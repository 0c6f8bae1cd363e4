/*
 * Hosts the app's main web page in a WebView and links it to device features in both directions:
 * page scripts call the appClient object (AppClientBridge), and native code answers by calling the
 * page's webClient object through the mJsInterface proxy. Startup sets a session or remember-me
 * cookie for the server and loads the product index. After the first page that yields a cookie,
 * one cookie-bearing HTTP client is built and shared by the archive manager, the uploader and the
 * step helper. Bridge calls that need a permission pass a numeric code to request(...), which
 * dealRequestPermission later switches on, and screens started for a result answer in
 * onActivityResult by request code. Results reach the page as BaseResponse JSON strings, and flags
 * the page sets through the bridge steer back-key, keyboard and gesture-password handling.
 */
package com.garnonia.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import com.garnonia.android.archive.WebArchiveManager;
import com.garnonia.android.audio.AudioRecorder;
import com.garnonia.android.audio.OnlineRecognizer;
import com.garnonia.android.calendar.CalendarEventQueryTask;
import com.garnonia.android.contacts.ContactsQueryTask;
import com.garnonia.android.notify.message.MessageInfo;
import com.garnonia.android.notify.message.MessageManager;
import com.garnonia.android.permission.PermissionInfo;
import com.garnonia.android.gesture.GestureEditActivity;
import com.garnonia.android.gesture.GestureVerifyActivity;
import com.garnonia.android.jsbridge.JsBridge;
import com.garnonia.android.location.map.AMapActivity;
import com.garnonia.android.location.core.LocationService;
import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.network.HttpClientFactory;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.ocr.activity.OcrSelectActivity;
import com.garnonia.android.saas.R;
import com.garnonia.android.step.SensorEventHelper;
import com.garnonia.android.share.ShareBoard;
import com.garnonia.android.util.DeviceInfo;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.android.util.Logger;
import com.garnonia.android.image.BitmapUtils;
import com.garnonia.android.image.ImageParams;
import com.garnonia.android.util.upload.ImageUploader;
import com.garnonia.android.util.upload.UploadListener;
import com.garnonia.android.view.CommonDialog;
import com.garnonia.android.view.ConsoleDialog;
import com.garnonia.android.webview.WebViewJsInterface;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.File;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also takes the local recorder's finish callback, the online recognizer's callback, banner clicks
 * from MessageManager and upload progress; each result is passed on to the page through
 * mJsInterface.
 */
public class MainWebActivity extends WebActivity implements AudioRecorder.AudioRecordListener,
                OnlineRecognizer.OnlineCallback, MessageManager.MessageClickListener, UploadListener {

    /**
     * Proxy that JsBridge returns for the page's webClient object; calling its methods is how
     * native results reach the page. It is set in setupWebView, which is why the layout listener
     * checks it for null.
     */
    WebViewJsInterface mJsInterface;
    JsBridge mJsBridge;
    FrameLayout flWebView;
    RelativeLayout mRelRoot;
    View mMessageView;
    TextView mTxtPoint;
    ProgressBar mProgressBar;
    SensorEventHelper sensorEventHelper;
    ShareBoard shareBoard;
    /**
     * Both are built once in onCreate: exitDialog confirms leaving the activity, and
     * gesturePwdDialog asks for the account password before a gesture password is changed or
     * removed.
     */
    CommonDialog exitDialog, gesturePwdDialog;
    /**
     * Created at most once, from the first non-empty cookie seen after a page load, and null until
     * then.
     */
    OkHttpClient mAuthorizedHttpClient;
    /**
     * Target file URI of the last crop; the branch for request code 1002 reads the cropped picture
     * back from it.
     */
    Uri refreshHeaderPicUri;
    ImageUploader mUploadImage;
    AudioRecorder audioRecorder;
    OnlineRecognizer audioOnlineRecorder;
    LocationService globalLocationService;
    /**
     * Cookie for the server, read from the WebView on the first page finish that yields one; it is
     * also passed to the face-verify screen.
     */
    String mCookie;
    MessageManager messageManager;
    PushMessageReceiver messageReceiver;
    LocalBroadcastManager localBroadcastManager;
    ConsoleDialog consoleDialog;
    /**
     * Console errors and warnings gathered since the console dialog was last dismissed; the
     * dialog's dismiss listener empties this list.
     */
    List<ConsoleMessage> consoleMessages = new ArrayList<>();
    /**
     * The page sets mKeyBackInterception and mKeyBoardSwitch through nativeBackSwitch and
     * keyBoardListener: the exact string open turns a flag on and anything else turns it off.
     * flagRmGesture tells the gesture dialog whether a correct password removes the gesture or
     * opens the editor.
     */
    boolean mKeyBackInterception, mKeyBoardSwitch = false, flagRmGesture = false;
    /**
     * Parses the updateDate field of file descriptors into epoch milliseconds for cache file
     * names; text that does not match this pattern makes parseDateString fall back to 0.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Builds the views and helpers, then the bridge in setupWebView, which also starts loading the
     * first page. Location updates start here and stop in onDestroy, and the message receiver is
     * registered here and unregistered there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestBasePermission();
        setContentView(R.layout.activity_webview);
        setStatusBarColor(R.color.color_ffffff);
        flWebView = findViewById(R.id.fl_web_view);
        // mWebView comes from the base class; onDestroy removes it from this container again
        // before destroying it.
        flWebView.addView(mWebView);
        mRelRoot = findViewById(R.id.rel_root);
        mTxtPoint = findViewById(R.id.txt_point_xy);
        mMessageView = findViewById(R.id.l_message_view);
        mProgressBar = findViewById(R.id.progress_bar);
        messageManager = new MessageManager(mMessageView, this);
        messageReceiver = new PushMessageReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerMessageReceiver();
        shareBoard = new ShareBoard(this);
        setupWebView();
        // The uploader reports back through the UploadListener methods of this activity.
        // initializeOkHttpClient later gives it the authorized HTTP client.
        mUploadImage = new ImageUploader().setListener(this).setActivity(this);
        audioRecorder = new AudioRecorder(this);
        audioOnlineRecorder = new OnlineRecognizer(this);
        globalLocationService = LocationService.getInstance();
        // The shared location service starts now, so an address can already be cached when the
        // page calls locClientLaunch.
        globalLocationService.startLocation();
        sensorEventHelper = new SensorEventHelper();

        exitDialog = initExitDialog();
        gesturePwdDialog = initGesturePwdVerifyDialog();

        // Changes to this view's layout bounds are reported to the page as keyboard changes. A
        // report is sent only while the page has switched the listener on and only when the bottom
        // edge moved. For example, bottom 1200 with oldBottom 1900 tells the page the view's
        // bottom edge rose by 700 pixels.
        mTxtPoint.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Logger.debug("left=" + left + " top=" + top + " right=" + right + " bottom=" + bottom + " oldLeft=" + oldLeft +
                            " olfTop=" + oldTop + " oldRight=" + oldRight + " oldBottom=" + oldBottom);
            if (mKeyBoardSwitch && mJsInterface != null) {
                if (bottom != oldBottom) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("bottom", bottom);
                        object.put("oldBottom", oldBottom);
                        // Wrapped as a Y response with the two edges as its return data; a JSON or
                        // bridge failure is only logged.
                        String keyBoardBottom = BaseResponse.create("Y")
                                        .setReturnData(object).toJsonString();
                        Logger.debug("keyBoardBottom = " + keyBoardBottom);
                        mJsInterface.androidKeyboardChange(keyBoardBottom);
                    } catch (Exception e) {
                        Logger.debug("androidKeyboardChange " + e.getMessage());
                    }
                }
            }

        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Marks the app as in the foreground for GuideHelper; the mark is cleared in onDestroy, not in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("web2 resume");
        GuideHelper.setAppForeground(true);
    }

    /**
     * Closing the console dialog here also fires its dismiss listener, so the gathered console
     * messages are dropped whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("web2 pause");
        if (consoleDialog != null && consoleDialog.isShowing()) {
            consoleDialog.dismiss();
        }
    }

    /**
     * Tears down in a fixed order. The WebView is blanked with an empty page, detached, has its
     * cache and history cleared, and is then destroyed and the field nulled, so bridge code that
     * touches mWebView afterwards must check for null, as clearWebHistory does. The location
     * service, the message receiver, archive callbacks, the share board and both recorders are
     * released after that.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("MainWebActivity onDestroy");
        // Loading an empty document first replaces the current page before the view is detached
        // and destroyed.
        mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        flWebView.removeView(mWebView);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();
        mWebView = null;
        globalLocationService.stopLocation();
        GuideHelper.setAppForeground(false);
        unRegisterMessageReceiver();
        WebArchiveManager.getInstance().clearCallbacks();
        shareBoard.release();
        audioRecorder.release();
        audioOnlineRecorder.release();
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
                exitDialog = null;
            }
        }
        if (gesturePwdDialog != null) {
            if (gesturePwdDialog.isShowing()) {
                gesturePwdDialog.dismiss();
                gesturePwdDialog = null;
            }
        }
    }


    /**
     * With interception on, the page is asked through nativeBackWatch and decides; it answers with
     * nativeBackResponse(true) to let keyBackImpl run. Otherwise keyBackImpl runs at once. Either
     * way the back key counts as handled, so the default finish-on-back never happens; other keys
     * go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.debug("mKeyBackInterception=" + mKeyBackInterception);
            if (mKeyBackInterception) {
                mJsInterface.nativeBackWatch();
                return true;
            }
            return keyBackImpl();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Base-class hook for the progress dialog closing. A running upload is cancelled, so
     * dismissing the dialog during an upload stops it.
     */
    @Override
    protected void onProgressDialogDismiss() {
        if (mUploadImage != null && mUploadImage.isUploading()) {
            mUploadImage.cancel();
        }
    }

    /**
     * Confirmation before leaving: the positive button finishes this activity, and the negative
     * one only closes the dialog.
     */
    private CommonDialog initExitDialog() {
        return new CommonDialog.CommonDialogBuilder(mSelf).setMessage(getResources().getString(R.string.saas_exit_app_tip))
                        .setNegativeButton(R.string.saas_dialog_cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.saas_dialog_ensure, (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .create();
    }


    /**
     * Password prompt that guards gesture changes. A match with GuideHelper's stored password
     * either clears the gesture (removal) or opens GestureEditActivity with request code 998,
     * whose result onActivityResult handles. The field is emptied after every button press. The
     * dismiss listener resets flagRmGesture, and it runs after the positive handler has used the
     * flag, because dismiss is that handler's last step.
     */
    private CommonDialog initGesturePwdVerifyDialog() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(mSelf);
        View view = LayoutInflater.from(mSelf).inflate(R.layout.dialog_geture_pwd_verify, null);
        EditText edtPwd = view.findViewById(R.id.edt_pwd);
        return builder.setTitle(R.string.saas_please_input_pwd).setView(view)
                        .setNegativeButton(R.string.saas_dialog_cancel, (dialog, which) -> {
                            dialog.dismiss();
                            edtPwd.setText("");
                        })
                        .setPositiveButton(R.string.saas_dialog_ensure, (dialog, which) -> {
                            String pwd = edtPwd.getText().toString();
                            if (GuideHelper.getPassword().equals(pwd)) {
                                if (flagRmGesture) {
                                    GuideHelper.clearGesturePassword();
                                    // The page is told with the failure flag, the same value
                                    // hasGesture returns when no gesture is stored, so it sees the
                                    // gesture as gone.
                                    mJsInterface.getGesture(Constants.Status.failureFlag);
                                } else {
                                    Intent intent = new Intent(mSelf, GestureEditActivity.class);
                                    mSelf.startActivityForResult(intent, 998);
                                }
                            } else {
                                shortToast(R.string.saas_incorrect_password);
                            }
                            edtPwd.setText("");
                            dialog.dismiss();
                        }).setOnDismissListener(dialog -> {
                                        flagRmGesture = false;
                        })
                        .create();

    }

    /**
     * Installs both clients and then the bridge: mJsInterface calls the page's webClient object,
     * and AppClientBridge is exposed as appClient. The index page loads only when a cookie could
     * be set; without a session id the WebView stays blank and a toast is shown.
     */
    private void setupWebView() {
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mJsBridge = new JsBridge(mWebView);
        mJsInterface = mJsBridge.getProxy("webClient", WebViewJsInterface.class);
        mJsBridge.addObject("appClient", new AppClientBridge());
        String url = ApiUrls.productIndexUrl();
        if (setSessionIdToWebview(url)) {
            mWebView.loadUrl(url);
        } else {
            shortToast("No Session Id!");
        }
    }

    /**
     * On Lollipop and later, both removals run asynchronously and report through the callbacks.
     * Older versions take the single session-cookie removal call.
     */
    private void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(removed -> {
                Logger.info("removeAllCookies = " + removed);
            });
            CookieManager.getInstance().removeSessionCookies(removed -> {
                Logger.info("removeSessionCookies = " + removed);
            });
        } else {
            CookieManager.getInstance().removeSessionCookie();
        }
    }

    /**
     * Crops into the web archive's header picture file and remembers that file's URI in
     * refreshHeaderPicUri for the 1002 result.
     */
    private void cropPhoto(Uri uri) {
        refreshHeaderPicUri = Uri.parse("file://" + webArchiveManager.getHeaderPicFile().getAbsolutePath());
        cropPhoto(uri, refreshHeaderPicUri);
    }

    /**
     * Builds the client only once, and only from a non-empty cookie. An empty cookie leaves the
     * field null, so a later onPageFinished can try again. The same client instance goes to the
     * archive manager, the uploader and the step helper.
     */
    private void initializeOkHttpClient(String cookieStr) {
        if (mAuthorizedHttpClient == null) {
            if (!TextUtils.isEmpty(cookieStr)) {
                Logger.info("authorized Cookie set");
                mAuthorizedHttpClient = HttpClientFactory.createClient(cookieStr);
                WebArchiveManager.getInstance().setHttpClient(mAuthorizedHttpClient);
                mUploadImage.setProvider(mAuthorizedHttpClient);
                sensorEventHelper.setHttpClient(mAuthorizedHttpClient);
            }
        }
    }

    /**
     * Picks the cookie from the launching intent. With the boolean extra npl, the stored token is
     * sent as rememberMe=token; otherwise the session_id extra becomes jsid=id. Old cookies are
     * cleared first, and the new one is set on the server's base URL. It returns false only when
     * npl is false and session_id is missing or empty; the npl branch returns true whatever the
     * token holds.
     */
    private boolean setSessionIdToWebview(String url) {
        boolean npl = mSafeIntent.getBooleanExtra("npl", false);
        String key = "";
        StringBuilder sb = new StringBuilder();
        if (npl) {
            String token = TokenStore.getInstance().loadToken();
            key = "rememberMe";
            sb.append(key);
            sb.append("=");
            sb.append(token);
            clearCookies();
        } else {
            String sessionID = getIntent().getStringExtra("session_id");
            if (TextUtils.isEmpty(sessionID)) return false;

            key = "jsid";
            sb.append(key);
            sb.append("=");
            sb.append(sessionID);

            Logger.info("set session id");
            clearCookies();
            Logger.info("clear cookie result  = "
                            + TextUtils.isEmpty(CookieManager.getInstance().getCookie(ApiUrls.buildUrl(""))));
        }
        CookieManager.getInstance().setCookie(ApiUrls.buildUrl(""), sb.toString());
        return true;
    }

    /** A page of the application server: same scheme, host and port as its base address. */
    private static boolean isAppPage(String url) {
        // The comparison uses the scheme and the encoded authority. The authority includes any
        // port and user info, so the same host on another port, or reached over a different
        // scheme, counts as foreign.
        Uri page = Uri.parse(url), app = Uri.parse(ApiUrls.buildUrl(""));
        return TextUtils.equals(page.getScheme(), app.getScheme()) && TextUtils.equals(page.getEncodedAuthority(), app.getEncodedAuthority());
    }

    /**
     * Keeps navigation on the app's own pages, injects the bridge script after each of them loads,
     * drives the progress bar and dialog, and captures the cookie for the native HTTP client.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Logger.debug("onLoadResource url = " + url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Logger.debug("onPageCommitVisible url = " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("shouldOverrideUrlLoading url = " + url);
            // Only the app's own pages open here, as they get the bridge; other links go to the browser.
            if (!isAppPage(url)) {
                // A foreign link that no installed app can open is logged and dropped; returning
                // true still keeps the WebView from loading it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Logger.debug(e.getMessage());
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Logger.debug("onReceivedHttpError url = " + errorResponse.getEncoding());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.debug("onPageFinished url = " + url);
            // The script is injected again after every app-page load, because a new document
            // starts without it; foreign pages never receive it.
            if (isAppPage(url)) {
                mJsBridge.injectScript();
            }
            // The cookie is read only while none has been captured; once non-empty it is not read
            // again for later pages.
            if (TextUtils.isEmpty(mCookie)) {
                mCookie = CookieManager.getInstance().getCookie(url);
                Logger.debug("cookie loaded = " + !TextUtils.isEmpty(mCookie));
                initializeOkHttpClient(mCookie);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debug("onPageStarted url = " + url);
            // Both the progress dialog and the bar are shown here; onReceivedError and the page's
            // cancelLoadImg call hide them.
            showProgressDialog();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mProgressBar.setVisibility(View.GONE);
            dismissProgressDialog();
            Logger.debug("onReceivedError url = " + failingUrl);
        }
    }


    /**
     * Logs script alerts and prompts and passes them to the default handling. It also feeds the
     * console dialog and copies load progress into mProgressBar.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.info("onJsAlert");
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            Logger.info("onJsPrompt");
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * Opens the console dialog only for ERROR messages that carry a source id, and only while
         * the activity is not finishing. Warnings are gathered but never open the dialog on their
         * own.
         */
        private void showConsoleOnError(ConsoleMessage consoleMessage) {
            if (!isFinishing() && consoleMessage.sourceId() != null) {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    showConsoleMessageDialog();
                }
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Errors and warnings are stored before the dialog check, so the dialog already lists
            // the message that triggered it.
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR || consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                consoleMessages.add(consoleMessage);
            }
            showConsoleOnError(consoleMessage);
            Logger.info(consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Logger.debug("onProgressChanged newProgress = " + newProgress);
            // newProgress is a percentage from 0 to 100.
            mProgressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * The dialog is created on first use and reused after that. Each call shows the whole gathered
     * list, and dismissing the dialog clears it, so the next error starts a fresh list.
     */
    private void showConsoleMessageDialog() {
        if (consoleDialog == null) {
            consoleDialog = new ConsoleDialog(mSelf);
        }
        consoleDialog.setOnDismissListener(dialogInterface -> consoleMessages.clear());
        consoleDialog.showMessages(consoleMessages);
    }


    /**
     * Object exposed to page scripts as appClient; each method marked JsInterfaceMethod can be
     * called from the page. Methods that touch views or dialogs, or start activities, post their
     * work with runOnUiThread so it runs on the main thread. Methods that need a permission only
     * call request with a code; the real work happens in dealRequestPermission once the outcome is
     * known.
     */
    class AppClientBridge {

        @JsBridge.JsInterfaceMethod
        public void exitApp() {
            runOnUiThread(() -> {
                AppClientBridge.this.getActivity().finish();
            });
        }

        @JsBridge.JsInterfaceMethod
        public String getVersion() {
            Logger.info("call Java getVersion");
            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                return packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @JsBridge.JsInterfaceMethod
        public void getAddressBook() {
            request(new PermissionInfo(null, 100));
        }

        @JsBridge.JsInterfaceMethod
        public void getEvent() {
            request(new PermissionInfo(null, 101));
        }

        @JsBridge.JsInterfaceMethod
        public void copyToClipBoard(String msg) {
            ClipData clipData = ClipData.newPlainText("", msg);
            ClipboardManager clipboardManager = (ClipboardManager) MainWebActivity.this.getSystemService(CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(clipData);
            mJsInterface.copyDone();
        }

        @JsBridge.JsInterfaceMethod
        public String getAppParams() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mac", DeviceInfo.getDeviceId());
                jsonObject.put("versionName", MyApplication.getVersionName());
                jsonObject.put("registrationID", MyApplication.getRegistrationId());
                jsonObject.put("clientType", "ANDROID");
                jsonObject.put("brand", DeviceInfo.getBrand());
                jsonObject.put("model", DeviceInfo.getModel());
                jsonObject.put("package", MyApplication.getAppPackageName());
            } catch (Exception e) {
                Logger.debug(e.getMessage());
            }
            return jsonObject.toString();
        }

        @JsBridge.JsInterfaceMethod
        public boolean getH5Guide() {
            return GuideHelper.isH5Guided();
        }

        @JsBridge.JsInterfaceMethod
        public void setH5Guide() {
            GuideHelper.setH5Guided();
        }

        @JsBridge.JsInterfaceMethod
        public void logout() {
            Logger.info("call Java logout()");
            runOnUiThread(() -> {
                AppClientBridge.this.getActivity().mWebView.loadUrl(ApiUrls.buildUrl("logout"));
                Intent intent;
                if (GuideHelper.hasGesturePassword()) {
                    intent = new Intent(AppClientBridge.this.getActivity().mSelf, GestureVerifyActivity.class);
                } else {
                    intent = new Intent(AppClientBridge.this.getActivity().mSelf, MainActivity.class);
                    intent.putExtra("activityComeFrom", 1011);
                    intent.putExtra("loginType", 1013);
                }
                AppClientBridge.this.getActivity().startActivity(intent);
                TokenStore.getInstance().clearToken();
                AppClientBridge.this.getActivity().finish();
            });
        }

        @JsBridge.JsInterfaceMethod
        public void makeACall(String phoneNumber) {
            Logger.info("call Java makeACall");
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                if (intent.resolveActivity(AppClientBridge.this.getActivity().getPackageManager()) != null) {
                    AppClientBridge.this.getActivity().startActivity(intent);
                } else {
                    Logger.info("No Intent available to handle action");
                }
            });

        }

        @JsBridge.JsInterfaceMethod
        public void disableScreenShot(String params) {
            runOnUiThread(() -> {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    boolean disable = "yes".equals(jsonObject.getString("disable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public void uploadFile(String fileName, int maxNum) {
            mUploadImage.setMaxCount(maxNum).openGallery();
        }

        @JsBridge.JsInterfaceMethod
        public void startOcr() {
            runOnUiThread(() -> {
                Intent intent = new Intent(AppClientBridge.this.getActivity().mSelf, OcrSelectActivity.class);
                AppClientBridge.this.getActivity().startActivity(intent);
            });
        }

        @JsBridge.JsInterfaceMethod
        public void versionUpdate(String versionInfo) {
            runOnUiThread(() -> {
                try {
                    JSONObject jsonObject = new JSONObject(versionInfo);
                    String updateUrl = jsonObject.getString("updateUrl");
                    updateUrl = ApiUrls.buildApiUrl(updateUrl);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(updateUrl));
                    AppClientBridge.this.getActivity().startActivity(intent);
                } catch (Exception e) {
                    Logger.debug(e.getMessage());
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public void openOnBrowser(String meetingUrl) {
            Logger.info("openMeetingOnBrowser: " + meetingUrl);
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(meetingUrl));//Url 就是你要打开的网址
                    AppClientBridge.this.getActivity().startActivity(intent);
                } catch (Exception e) {
                    Logger.debug(e.getMessage());
                }

            });
        }

        @JsBridge.JsInterfaceMethod
        public void openNotificationSetting() {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", AppClientBridge.this.getActivity().mSelf.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", AppClientBridge.this.getActivity().mSelf.getPackageName());
            }
            AppClientBridge.this.getActivity().startActivity(intent);
        }

        @JsBridge.JsInterfaceMethod
        public void qrScan() {
            request(new PermissionInfo(null, 106));
        }

        @JsBridge.JsInterfaceMethod
        public void openZhiNiao(final String url) {
            Logger.info("zhi bird " + url);
            runOnUiThread(() -> {
                Intent intent = new Intent(AppClientBridge.this.getActivity().mSelf, ZhiNiaoWebViewActivity.class);
                intent.putExtra("url", url);
                AppClientBridge.this.getActivity().startActivity(intent);
            });
        }

        @JsBridge.JsInterfaceMethod
        public void share(String params) {
            runOnUiThread(() -> {
                shareBoard.setShareInfo(params);
                if (-1 == shareBoard.getShareCode()) {
                    shareBoard.show(mRelRoot);
                } else {
                    request(new PermissionInfo(null, shareBoard.getShareCode(), null, new Object[]{params}));
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public void showExitDialog(String params) {
            // Shown only when the dialog exists and is not already up, so repeated calls do not
            // open a second copy.
            runOnUiThread(() -> {
                if (AppClientBridge.this.getActivity().exitDialog != null && !AppClientBridge.this.getActivity().exitDialog.isShowing()) {
                    AppClientBridge.this.getActivity().exitDialog.show();
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public boolean stopRecord() {
            return audioRecorder.stop();
        }

        @JsBridge.JsInterfaceMethod
        public void startRecord(String params) {
            request(new PermissionInfo(null, 108, null, new Object[]{params}));
        }

        @JsBridge.JsInterfaceMethod
        public void startStep(boolean start) {
            if (start) {
                sensorEventHelper.start();
            } else {
                sensorEventHelper.stop();
            }
        }

        @JsBridge.JsInterfaceMethod
        public void gotoCheckFaceWith(String loginName) {
            Logger.info("call Java gotoCheckFaceWith()");
            request(new PermissionInfo(null, 98, null, new Object[]{loginName}));
        }

        @JsBridge.JsInterfaceMethod
        public void locClientLaunch() {
            request(new PermissionInfo(null, 103));
        }

        @JsBridge.JsInterfaceMethod
        public void locClientShow(Object... params) {
            request(new PermissionInfo(null, 104, null, params));
        }

        @JsBridge.JsInterfaceMethod
        public void clearWebHistory(String arg) {
            // The null check covers calls that arrive after onDestroy has nulled the WebView.
            runOnUiThread(() -> {
                if (AppClientBridge.this.getActivity().mWebView != null) {
                    AppClientBridge.this.getActivity().mWebView.clearHistory();
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public void saveImgByString(String params) {
            request(new PermissionInfo(null, 105, null, new Object[]{params}));
        }

        @JsBridge.JsInterfaceMethod
        public String hasGesture() {
            return GuideHelper.hasGesturePassword() ? Constants.Status.successFlag : Constants.Status.failureFlag;
        }

        @JsBridge.JsInterfaceMethod
        public void setGesture() {
            runOnUiThread(() -> {
                if (AppClientBridge.this.getActivity().gesturePwdDialog != null && !AppClientBridge.this.getActivity().gesturePwdDialog.isShowing()) {
                    AppClientBridge.this.getActivity().flagRmGesture = false;
                    AppClientBridge.this.getActivity().gesturePwdDialog.show();
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public void removeGesture() {
            runOnUiThread(() -> {
                if (AppClientBridge.this.getActivity().gesturePwdDialog != null && !AppClientBridge.this.getActivity().gesturePwdDialog.isShowing()) {
                    AppClientBridge.this.getActivity().flagRmGesture = true;
                    AppClientBridge.this.getActivity().gesturePwdDialog.show();
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public void resetPwd() {
            runOnUiThread(() -> {
                Intent intent = new Intent(AppClientBridge.this.getActivity().mSelf, SMSResetPasswordActivity.class);
                intent.putExtra("isResetPwd", 1018);
                AppClientBridge.this.getActivity().startActivity(intent);
            });
        }

        @JsBridge.JsInterfaceMethod
        public void nativeBackResponse(boolean canBackWeb2) {
            Logger.info("nativeBackResponse: " + canBackWeb2);
            runOnUiThread(() -> {
                if (canBackWeb2) {
                    AppClientBridge.this.getActivity().keyBackImpl();
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public void nativeBackSwitch(String status) {
            Logger.info("nativeBackSwitch: " + status);
            mKeyBackInterception = status.equals("open");
        }

        @JsBridge.JsInterfaceMethod
        public void keyBoardListener(String status) {
            Logger.info("keyBoardListener: " + status);
            mKeyBoardSwitch = status.equals("open");
        }

        @JsBridge.JsInterfaceMethod
        public String getFileExistInfo(final String params) {
            Logger.info("getFileExistInfo : " + params);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject == null) {
                return null;
            }

            String fileId = jsonObject.optString("mFileId");
            String fileName = fileId + '_' + parseDateString(jsonObject.optString("updateDate"));
            String fileType = jsonObject.optString("mFileType");
            // Names that carry a path, such as an mFileId containing a slash or a .. part, are
            // rejected before the archive is searched.
            if (!isPlainFileName(fileName)) {
                return null;
            }
            BaseResponse baseResponse = BaseResponse.empty();
            try {
                File file = webArchiveManager.findCachedFile(fileName);
                JSONObject responseJson = new JSONObject();
                if (file != null) {
                    responseJson.put("isDownLoad", 2);
                } else {
                    if (webArchiveManager.isDownloading(fileName)) {
                        responseJson.put("isDownLoad", 1);
                    } else {
                        responseJson.put("isDownLoad", 0);
                    }
                }
                baseResponse.setResultFlag("Y").setReturnData(responseJson);
            } catch (JSONException e) {
                e.printStackTrace();
                baseResponse.setResultFlag("N");
            }

            return baseResponse.toJsonString();
        }

        @JsBridge.JsInterfaceMethod
        public void downloadFile(final String relativePath, final String params) {
            Logger.info("downloadFile : " + params + " url = " + relativePath);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject == null) {
                return;
            }

            String fileId = jsonObject.optString("mFileId");
            String fileDate = jsonObject.optString("updateDate");
            String fileName = fileId + '_' + String.valueOf(parseDateString(fileDate));
            String fileType = jsonObject.optString("mFileType");
            if (!isPlainFileName(fileName)) {
                return;
            }
            webArchiveManager.fetch(URI.create(ApiUrls.buildUrl(relativePath)), fileName, jsonString -> {
                Logger.info("java download file callback ");
                BaseResponse baseResponse = BaseResponse.empty();
                try {
                    JSONObject contentJson = new JSONObject(jsonString);
                    boolean success = contentJson.getBoolean("success");
                    baseResponse.setResultFlag(success ? "Y" : "N");
                    JSONObject responseDataJson = new JSONObject();
                    responseDataJson.put("fileId", contentJson.getString("file_name").split("_")[0]);
                    responseDataJson.put("downloadFlag", success ? "0" : "1");
                    baseResponse.setReturnData(responseDataJson);
                    baseResponse.setMessage(success ? "" : AppClientBridge.this.getActivity().mSelf.getString(R.string.saas_file_download_fail));
                } catch (JSONException e) {
                    Logger.info("json error " + e.getMessage());
                }
                Logger.info("java file download result = " + baseResponse.toJsonString());
                AppClientBridge.this.getActivity().mJsInterface.getDownloadInfo(baseResponse.toJsonString());
            });
        }

        @JsBridge.JsInterfaceMethod
        public void showFile(final String fileInfo, final String params) {
            Logger.info("showFile : " + fileInfo);
            Logger.info("showWatermark: " + params);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(fileInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject == null) {
                return;
            }

            String fileId = jsonObject.optString("mFileId");
            String fileDate = jsonObject.optString("updateDate");
            String fileName = fileId + '_' + String.valueOf(parseDateString(fileDate));
            String fileType = jsonObject.optString("mFileType");
            if (!isPlainFileName(fileName)) {
                return;
            }
            File file = webArchiveManager.findCachedFile(fileName);
            if (file != null) {
                runOnUiThread(() -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String mimeType = mime.getMimeTypeFromExtension(fileType);
                    Logger.info("mime type " + mimeType);
                    if (!TextUtils.isEmpty(mimeType)) {
                        Uri uri = null;
                        // From Android N on, passing a file URI to another app throws, so the file
                        // is shared through the FileProvider authority FILE_PROVIDER_NAME with
                        // read permission granted. Older versions get the plain file URI.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            uri = FileProvider.getUriForFile(AppClientBridge.this.getActivity().mSelf,
                                            FILE_PROVIDER_NAME, file);
                            AppClientBridge.this.getActivity().grantUriPermission(AppClientBridge.this.getActivity()
                                            .mSelf.getApplicationContext().getPackageName(), uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        intent.setDataAndType(uri, mimeType);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            AppClientBridge.this.getActivity().startActivity(intent); //这里最好try一下，有可能会报错。 比如说你的MIME类型是打开邮箱，但是你手机里面没装邮箱客户端，就会报错。
                        } catch (ActivityNotFoundException e) {
                            AppClientBridge.this.getActivity().shortToast(AppClientBridge.this.getActivity().mSelf.getString(R.string.saas_file_format_not_support));
                        }
                    } else {
                        AppClientBridge.this.getActivity().shortToast(AppClientBridge.this.getActivity().mSelf.getString(R.string.saas_file_format_not_support));
                    }
                });
            }
        }

        @JsBridge.JsInterfaceMethod
        public void cancelLoadImg() {
            runOnUiThread(() -> {
                AppClientBridge.this.getActivity().mProgressBar.setVisibility(View.GONE);
                AppClientBridge.this.getActivity().dismissProgressDialog();
            });
        }

        @JsBridge.JsInterfaceMethod
        public void clearCache() {
            Logger.info("call Java clearCache()");
            runOnUiThread(() -> {
                AppClientBridge.this.getActivity().mWebView.clearCache(true);
            });
        }

        @JsBridge.JsInterfaceMethod
        public boolean isNotificationsEnabled() {
            boolean enabled = NotificationManagerCompat.from(AppClientBridge.this.getActivity().mSelf).areNotificationsEnabled();
            Logger.debug("isNotificationsEnabled = " + enabled);
            return enabled;
        }

        @JsBridge.JsInterfaceMethod
        public void getPicByAlbum() {
            getPicFromAlbum();
        }

        @JsBridge.JsInterfaceMethod
        public void getPicByCamera() {
            request(new PermissionInfo(null, 99));
        }

        @JsBridge.JsInterfaceMethod
        public void setAppStatusBarTextColor(final int type) {
            runOnUiThread(() -> {
                switch (type) {
                    case 1:
                        // 1: light status bar text
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
                        break;
                    case 2:
                        // 2: dark status bar text
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        break;

                    default:
                        break;
                }
            });
        }

        @JsBridge.JsInterfaceMethod
        public void setAppStatusBarColor(final String color) {
            runOnUiThread(() -> {
                try {
                    getActivity().setStatusBarColorInt(Color.parseColor(color));
                } catch (Exception e) {
                    Logger.debug(e.getMessage());
                }

            });
        }

        @JsBridge.JsInterfaceMethod
        public void startWSRecorder() {
            request(new PermissionInfo(null, 109));
        }

        @JsBridge.JsInterfaceMethod
        public void stopWSRecorder() {
            audioOnlineRecorder.stopRecord();
        }

        /**
         * Gives the bridge code access to the enclosing activity's fields.
         */
        private MainWebActivity getActivity() {
            return MainWebActivity.this;
        }

    }


    @Override
    public void onStartUpload() {
        Logger.info("start upload");
        showProgressDialog();
    }

    @Override
    public void onUploadFinished(boolean uploadFailed, String result) {
        dismissProgressDialog();
        Logger.debug("uploader = " + result);
        if (!uploadFailed) {
            mJsInterface.uploadedFile(result);
        } else {
            Logger.info("upload failed info : " + result);
        }

    }

    @Override
    public void onUploading(int total, int finished) {
        Logger.debug("upload file total = " + total + " finished =" + finished);
    }

    /**
     * Runs the feature tied to each request code once permission is granted, or sets a denial
     * toast naming the missing permission. Codes that carry extras read them back through
     * getPermissionInfo. An unknown code does nothing and shows no toast, because tip stays empty.
     */
    @Override
    protected void dealRequestPermission(boolean allowPermission, int requestCode) {
        String tip = "";
        switch (requestCode) {
            case 99:
                if (allowPermission) {
                    getPicFromCamera(webArchiveManager.createTempHeaderPicFile());
                } else {
                    tip = getResources().getString(R.string.saas_permission_header_photo_camera_not_allowed);
                }
                break;
            case 98:
                if (allowPermission) {
                    PermissionInfo permissionInfo = getPermissionInfo(requestCode);
                    Object[] params = permissionInfo.getExtras();
                    // Missing extras fall back to an empty login name.
                    String loginName = params != null ? (String) params[0] : "";
                    attendFaceVerify(loginName);
                } else {
                    tip = getResources().getString(R.string.saas_permission_face_camera_not_allowed);
                }
                break;
            case 106:
                if (allowPermission) {
                    startQrScan();
                } else {
                    tip = getResources().getString(R.string.saas_permission_qr_scan_camera_not_allowed);
                }
                break;
            case 107:
                if (allowPermission) {
                    shareBoard.show(mRelRoot);
                } else {
                    tip = getString(R.string.saas_permission_write_external_not_allowed);
                }
                break;

            case 108: {
                if (allowPermission) {
                    PermissionInfo permissionInfo = getPermissionInfo(requestCode);
                    // Reads the first extra without a check; startRecord always supplies a
                    // one-element array.
                    String callback = (String) permissionInfo.getExtras()[0];
                    audioRecorder.start(callback);
                } else {
                    tip = getResources().getString(R.string.saas_permission_audio_record_not_allowed);
                }
            }
            break;
            case 103: // 定位
                if (allowPermission) {
                    getLocation();
                } else {
                    tip = getResources().getString(R.string.saas_permission_location_not_allowed);
                }
                break;
            case 104:
                if (allowPermission) {
                    Intent intent = new Intent(mSelf, AMapActivity.class);
                    PermissionInfo permissionInfo = getPermissionInfo(requestCode);
                    if (permissionInfo != null) {
                        Object[] params = permissionInfo.getExtras();
                        // draggable is true only when the first extra's text is exactly modify; no
                        // extras or any other value give false.
                        boolean draggable = params != null && params.length != 0 && "modify".equals(params[0].toString());
                        intent.putExtra("draggable", draggable);
                    }
                    startActivityForResult(intent, 1003);
                } else {
                    tip = getResources().getString(R.string.saas_permission_location_not_allowed);
                }
                break;
            case 105:
                if (allowPermission) {
                    PermissionInfo permissionInfo = getPermissionInfo(requestCode);
                    Object[] params = permissionInfo.getExtras();
                    String imgParams = (String) params[0];
                    ImageParams imageParams = new ImageParams();
                    imageParams.parseJson(imgParams);
                    imageParams.setOperation(BitmapUtils.ACTION_DECODE_BASE64_AND_SAVE);
                    saveBitmap(imageParams);
                } else {
                    tip = getString(R.string.saas_permission_write_external_not_allowed);
                }
                break;
            case 100:
                if (allowPermission) {
                    queryContacts();
                } else {
                    tip = getString(R.string.saas_permission_contacts_not_allowed);
                }
                break;
            case 101:
                if (allowPermission) {
                    queryCalendarEvent();
                } else {
                    tip = getString(R.string.saas_permission_calendar_not_allowed);
                }
                break;
            case 109: {
                if (allowPermission) {
                    // The speech service address can be overridden with the system property
                    // saas.speech.url; otherwise the built-in default is used.
                    String url = System.getProperty("saas.speech.url", "ws://203.0.113.10:18082/client/ws/speech?content-type=audio/x-raw," +
                                    "+layout=(string)interleaved,+rate=(int)16000,+format=(string)S16LE,+channels=(int)1");
                    audioOnlineRecorder.start(url);
                } else {
                    tip = getResources().getString(R.string.saas_permission_audio_record_not_allowed);
                }
            }
            break;
            default:
                break;
        }
        // One toast covers every denial; granted cases leave tip empty.
        if (!TextUtils.isEmpty(tip)) {
            shortToast(tip);
        }
    }

    /**
     * The uploader sees every result first and picks out its own. Each remaining branch handles
     * one request code: 1000 and 1001 bring a camera or album picture that is cropped next, 1002
     * the crop, 1003 the map, 3002 face verification, 998 gesture editing and 1006 the QR scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mUploadImage.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (Activity.RESULT_OK == resultCode) {
                // The camera writes into the temp header file, so its URI is rebuilt from that
                // file and not taken from data.
                Uri uri = getUriFromCamera(webArchiveManager.getTempHeaderPicFile());
                cropPhoto(uri);
            }
        } else if (requestCode == 1001) {
            if (Activity.RESULT_OK == resultCode) {
                Uri imageUri = data.getData();
                cropPhoto(imageUri);
            }
        } else if (1002 == requestCode) {
            try {
                ImageParams imageParams = new ImageParams();
                imageParams.setUri(refreshHeaderPicUri);
                // Reads the cropped image from refreshHeaderPicUri and sends its encoded string to
                // the page as the new head photo.
                getImg(imageParams, p -> {
                    BaseResponse successResponse = BaseResponse.create("Y")
                                    .setReturnData(p.getImgString());
                    String img = successResponse.toJsonString();
                    Logger.debug("img===" + img);
                    mJsInterface.refreshHeadPhoto(img);
                });
            } catch (Exception e) {
                Logger.debug("crop result =" + e.getMessage());
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                String amapResult = data.getStringExtra("amapResult");
                Logger.info("onActivityResult " + amapResult);
                Logger.info("onActivityResult " + "global " + globalLocationService.getAddressJson());
                // The map's JSON goes to the page unchanged, but only when it parses as a
                // successful BaseResponse.
                if (BaseResponse.empty().parse(amapResult).isSuccess()) {
                    mJsInterface.locWebHandle(amapResult);
                }
            }
        } else if (requestCode == 3002) {
            Logger.debug("face verify resultCode=" + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK reports Y; any other result code reports N.
                mJsInterface.goToAttendandce(BaseResponse.create("Y")
                                .toJsonString());
            } else {
                mJsInterface.goToAttendandce(BaseResponse.create("N")
                                .toJsonString());
            }
        } else if (requestCode == 998) {
            // GestureEditActivity answers with result code 2000 and the gesture_set_success extra;
            // only a true extra is reported, with the success flag.
            if (2000 == resultCode) {
                if (data.getBooleanExtra("gesture_set_success", false)) {
                    mJsInterface.getGesture(Constants.Status.successFlag);
                }
            }
        } else if (requestCode == 1006) {
            BaseResponse baseResponse = BaseResponse.empty();
            // A cancelled scan or missing data still answers the page with N, so the page gets a
            // reply either way.
            if (resultCode == Activity.RESULT_OK && data != null) {
                baseResponse.setResultFlag("Y")
                                .setReturnData(data.getStringExtra("codedContent"));
            } else {
                baseResponse.setResultFlag("N");
            }

            String qrResult = baseResponse.toJsonString();
            Logger.debug("qrResult = " + qrResult);
            mJsInterface.qrScanResult(qrResult);
        }
    }

    // 人脸验证
    private void attendFaceVerify(String params) {
        runOnUiThread(() -> {
            String loginName = GuideHelper.getUsername();
            Logger.debug("attendFaceVerify  loginName===" + loginName);
            Intent intent = new Intent(mSelf, FaceVerifyActivity.class);
            intent.putExtra("loginName", loginName);
            intent.putExtra("cookie", mCookie);
            intent.putExtra("params", params);
            intent.putExtra("activityComeFrom", 1005);
            startActivityForResult(intent, 3002);
        });
    }

    /**
     * Sends the location service's cached address JSON to the page even when it is null, after a
     * GPS-failure toast.
     */
    private void getLocation() {
        String addressJson = globalLocationService.getAddressJson();
        if (addressJson == null) {
            shortToast(getString(R.string.saas_amap_location_gps_fail));
        } else {
            Logger.debug(addressJson);
        }
        mJsInterface.locWebHandle(addressJson);
    }

    /**
     * True only for a non-empty name with no directory part. File.getName keeps the text after the
     * last separator, so 42_0 passes, while a/42_0 gives 42_0 and ../x gives x, and both fail.
     */
    private boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && new File(name).getName().equals(name);
    }

    /**
     * Returns epoch milliseconds, with the text read in the device time zone. Text that does not
     * match the pattern, including the empty string that optString returns for a missing key,
     * gives 0.
     */
    private long parseDateString(String timeStr) {
        try {
            Date date = df.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Saves into the web archive folder and registers the task through addTask. The page gets N
     * when no file path came back, and otherwise Y with the image info, through saveImgDone; the
     * params are cleared only after the response has been built from them.
     */
    private void saveBitmap(ImageParams imageParams) {
        imageParams.setFolderPath(webArchiveManager.getWebArchivePath());
        imageParams.saveToFile = true;
        addTask(getImg(imageParams, p -> {
            BaseResponse baseResponse = TextUtils.isEmpty(p.getPath()) ? BaseResponse.create("N") : BaseResponse.create("Y").setReturnData(p.getInfo());
            String imgResult = baseResponse.toJsonString();
            Logger.debug("saveBitmap =" + imgResult);
            mJsInterface.saveImgDone(imgResult);
            p.clear();
        }));
    }

    /**
     * Runs ContactsQueryTask on the content resolver. A null result means failure and gives N plus
     * a toast; anything else gives Y with the contacts, and the answer goes to the page through
     * adrWebHandle.
     */
    private void queryContacts() {
        ContactsQueryTask contactsQueryTask = new ContactsQueryTask(contacts -> {
            BaseResponse baseResponse;
            String result;
            if (contacts == null) {
                baseResponse = BaseResponse.create("N");
                result = baseResponse.toJsonString();
                shortToast(R.string.saas_query_contact_fail);
            } else {
                baseResponse = BaseResponse.create("Y");
                baseResponse.setReturnData(contacts);
                result = baseResponse.toJsonString();
            }
            Logger.debug("contacts===" + result);
            mJsInterface.adrWebHandle(result);
        });
        addTask(contactsQueryTask);
        contactsQueryTask.execute(getContentResolver());
    }

    /**
     * Follows the contacts pattern for calendar events: a null list gives N and a toast, and the
     * answer goes through eventWebHandle.
     */
    private void queryCalendarEvent() {
        CalendarEventQueryTask calendarEventQueryTask = new CalendarEventQueryTask(events -> {
            BaseResponse baseResponse;
            String result;
            if (events == null) {
                baseResponse = BaseResponse.create("N");
                result = baseResponse.toJsonString();
                shortToast(R.string.saas_query_calendar_event_fail);
            } else {
                baseResponse = BaseResponse.create("Y");
                baseResponse.setReturnData(events);
                result = baseResponse.toJsonString();
            }
            Logger.debug("events====" + result);
            mJsInterface.eventWebHandle(result);
        });
        addTask(calendarEventQueryTask);
        calendarEventQueryTask.execute(getContentResolver());
    }


    /**
     * Starts the scanner with a configuration object passed as the zxingConfig extra; the scanned
     * text comes back as codedContent under request code 1006.
     */
    private void startQrScan() {
        Intent intent = new Intent(mSelf, CaptureActivity.class);
        com.yzq.zxinglibrary.a.a_2 zxingConfig = new com.yzq.zxinglibrary.a.a_2();
        zxingConfig.c(true);
        zxingConfig.d(true);
        zxingConfig.b(true);
        zxingConfig.b(com.luck.picture.lib.R.color.white);
        zxingConfig.a(com.luck.picture.lib.R.color.white);
        zxingConfig.a(false);
        intent.putExtra("zxingConfig", zxingConfig);
        startActivityForResult(intent, 1006);
    }

    /**
     * Goes back one history step when possible and otherwise asks to leave through the exit
     * dialog. It returns true every time, so the key always counts as handled.
     */
    private boolean keyBackImpl() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (exitDialog != null && !exitDialog.isShowing()) exitDialog.show();
        }
        return true;
    }

    /**
     * Receives push messages sent within the app through LocalBroadcastManager. Only intents with
     * the expected action and a non-null extras bundle are handled. The message JSON is parsed by
     * MessageManager; a parsed message is reported to the page if unread, and then the banner is
     * shown. Any exception is caught and logged.
     */
    class PushMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    Bundle bundle = intent.getExtras();
                    if (null != bundle && "com.android.paic.action.jpush.message".equals(action)) {
                        Logger.debug("ACTION_MESSAGE_RECEIVED");
                        String messageJson = bundle.getString("cn.jpush.android.MESSAGE");
                        Logger.debug("messageJson = " + messageJson);
                        MessageInfo messageInfo = messageManager.parseMessage(messageJson);
                        if (messageInfo != null) {
                            refreshMsg(messageInfo);
                            messageManager.show();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Only unread messages are reported, as their status JSON wrapped in a Y response; read
     * messages are ignored.
     */
    private void refreshMsg(MessageInfo messageInfo) {
        if(null != messageInfo) {
            if(!messageInfo.isRead()) {
                String msgJson = BaseResponse.create("Y").setReturnData(messageInfo.toStatusJson()).toJsonString();
                Logger.debug("msgJson = " + msgJson);
                mJsInterface.refreshMsgStatus(msgJson);
            }
        }
    }


    /**
     * Registered with the local broadcast manager, so only broadcasts sent inside this app's
     * process reach the receiver.
     */
    private void registerMessageReceiver() {
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction("com.android.paic.action.jpush.message");
        messageFilter.addCategory(getPackageName());
        localBroadcastManager.registerReceiver(messageReceiver, messageFilter);
    }

    private void unRegisterMessageReceiver() {
        localBroadcastManager.unregisterReceiver(messageReceiver);
    }


    /**
     * Banner clicks: operation 1 only reports the message status. Operation 2 opens the message's
     * detail path in the WebView and reports it, but only for unread messages. Other operations
     * and null messages are only logged.
     */
    @Override
    public void onClick(int operation, MessageInfo messageInfo) {
        if(messageInfo != null) {
            switch (operation) {
                case 1:
                    refreshMsg(messageInfo);
                    break;
                case 2:
                    if(!messageInfo.isRead()) {
                        Logger.debug("click event detail");
                        mWebView.loadUrl(ApiUrls.buildUrl(messageInfo.getDetail()));
                        refreshMsg(messageInfo);
                    }
                    break;
                default:
                    break;
            }
        } else  {
            Logger.debug("messageInfo is null,which =" + operation);
        }

    }

    @Override
    public void onAudioRecordFinish(String result) {
        runOnUiThread(() -> {
            Logger.debug("audio  result = " + result);
            mJsInterface.recordCallBack(result);
        });
    }

    @Override
    public void onlineAudioCallBack(String jsonStr) {
        runOnUiThread(() -> {
            Logger.debug("onlineAudioCallBack  result = " + jsonStr);
            mJsInterface.koushu(jsonStr);
        });
    }
}
