/*
 * Robolectric tests that drive the web shell's JavaScript bridge through WebShell.call and check
 * what each bridge method does to Android state: intents, the clipboard, window flags, the
 * WebView, dialogs and page callbacks read back with lastWebClientArg. Each test starts a fresh
 * AppServer stub before it runs and closes it afterwards, and expected absolute URLs are built
 * from its baseUrl. Most tests open a shell, call bridge methods in a fixed order, and read the
 * next started intent or the latest dialog after each call, so the order of calls and assertions
 * matters. Push messages arrive as broadcasts, and console messages go straight into the WebView's
 * chrome client.
 */
package com.garnonia.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garnonia.android.GuideActivity;
import com.garnonia.android.MainActivity;
import com.garnonia.android.MyApplication;
import com.garnonia.android.ProtocolWebActivity;
import com.garnonia.android.TokenStore;
import com.garnonia.android.WebShell;
import com.garnonia.android.ZhiNiaoWebViewActivity;
import com.garnonia.android.gesture.GestureVerifyActivity;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.DeviceInfo;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.stubs.appserver.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J5 bridge jobs (info, device, back key, keyboard, logout, console, push J10); J9 other pages. */
@RunWith(RobolectricTestRunner.class)
public class BridgeInfoDeviceTest {

    /**
     * Expected package name: it is compared with the "package" param, used in the "package:"
     * settings URI, and added as the push broadcast's category.
     */
    private static final String PKG = "com.garnonia.android.saas";
    /**
     * A new stub per test, so request state and the session cookie do not carry over between
     * tests.
     */
    private AppServer server;

    @Before
    public void startServer() {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, such as delayed
     * banner hiding or dialog dismissal.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The web shell, less the base permission request it starts. */
    private static WebShell open() throws Exception {
        WebShell shell = WebShell.open();
        // Empties the started-activity queue, so the next() call after a bridge call returns the
        // intent that call started.
        shadowOf(shell.activity).clearNextStartedActivities();
        return shell;
    }

    private static Intent next(WebShell shell) {
        // Returns null when nothing was started, and assertStarted then fails with a
        // NullPointerException rather than an assertion message.
        return shadowOf(shell.activity).getNextStartedActivity();
    }

    private static void assertStarted(WebShell shell, String action, String data) {
        Intent intent = next(shell);
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private static boolean back(WebShell shell) {
        // Sends only the ACTION_DOWN event; the boolean is whether the activity consumed the back
        // key.
        return shell.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void infoAnswersVersionParamsGuideAndNotifications() throws Exception {
        WebShell shell = open();
        // getAppParams returns its JSON as a string under "value", so it is parsed a second time.
        JSONObject params = new JSONObject(shell.call("getAppParams").getString("value"));
        assertEquals(shell.call("getVersion").getString("value"), params.getString("versionName"));
        assertEquals(MyApplication.getRegistrationId(), params.getString("registrationID"));
        assertEquals("ANDROID", params.getString("clientType"));
        assertEquals(Build.BRAND, params.getString("brand"));
        assertEquals(Build.MODEL, params.getString("model"));
        assertEquals(PKG, params.getString("package"));
        assertEquals(DeviceInfo.getDeviceId(), params.getString("mac"));

        // The guide flag reads false on a fresh shell, and setH5Guide makes later reads return
        // true.
        assertFalse(shell.call("getH5Guide").getBoolean("value"));
        shell.call("setH5Guide");
        assertTrue(shell.call("getH5Guide").getBoolean("value"));

        assertTrue(shell.call("isNotificationsEnabled").getBoolean("value"));
        // Disabling notifications on the shadow NotificationManager changes the next answer, so
        // the bridge reads the system setting on each call.
        shadowOf(shell.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(shell.call("isNotificationsEnabled").getBoolean("value"));
    }

    @Test
    public void deviceMethodsActOnClipboardIntentsWindowAndWebView() throws Exception {
        WebShell shell = open();
        shell.call("copyToClipBoard", "copied text");
        ClipboardManager clipboard = (ClipboardManager) shell.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After copying, the page's copyDone callback is run with an empty argument.
        assertEquals("", shell.lastWebClientArg("copyDone"));

        // Registers a tel: ACTION_DIAL filter on GuideActivity so that the shadow package manager
        // can resolve a dial intent.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(shell.activity.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(shell.activity, GuideActivity.class), dial);
        shell.call("makeACall", "10086");
        assertStarted(shell, Intent.ACTION_DIAL, "tel:10086");
        shell.call("openOnBrowser", "https://meet.example/1");
        assertStarted(shell, Intent.ACTION_VIEW, "https://meet.example/1");
        // A relative updateUrl is resolved against the server base, so "download/app.apk" becomes
        // baseUrl + "download/app.apk".
        shell.call("versionUpdate", "{\"updateUrl\":\"download/app.apk\"}");
        assertStarted(shell, Intent.ACTION_VIEW, server.baseUrl() + "download/app.apk");
        shell.call("openNotificationSetting");
        assertStarted(shell, "android.settings.APPLICATION_DETAILS_SETTINGS", "package:" + PKG);

        shell.call("setAppStatusBarColor", "#FF0000");
        assertEquals(Color.RED, shell.activity.getWindow().getStatusBarColor());
        View decor = shell.activity.getWindow().getDecorView();
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // Value 2 sets the light-status-bar flag and value 1 clears it; only that bit of the
        // decor's UI visibility is compared.
        shell.call("setAppStatusBarTextColor", 2);
        assertEquals(light, decor.getSystemUiVisibility() & light);
        shell.call("setAppStatusBarTextColor", 1);
        assertEquals(0, decor.getSystemUiVisibility() & light);

        shell.call("clearWebHistory", "");
        assertTrue(shadowOf(shell.webView).wasClearHistoryCalled());
        shell.call("clearCache");
        // clearCache must clear the WebView cache including its disk files.
        assertTrue(shadowOf(shell.webView).didClearCacheIncludeDiskFiles());
        shell.call("cancelLoadImg");
        assertEquals(View.GONE, shell.activity.findViewById(R.id.progress_bar).getVisibility());
        // The "state" of the answer is "ok" when disableScreenShot is called with disable "yes".
        assertEquals("ok", shell.call("disableScreenShot", "{\"disable\":\"yes\"}").getString("state"));

        shell.call("showExitDialog", "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shell.call("exitApp");
        assertTrue(shell.activity.isFinishing());
    }

    @Test
    public void backKeyFollowsHistoryPageAndExitDialogAndKeyboardReportsHeight() throws Exception {
        WebShell shell = open();
        // Two history entries, the loaded page and then page2, let the WebView go back once.
        shadowOf(shell.webView).pushEntryToHistory(shadowOf(shell.webView).getLastLoadedUrl());
        shadowOf(shell.webView).pushEntryToHistory(server.baseUrl() + "page2");
        // With the switch open, back is consumed and only reported to the page through
        // nativeBackWatch; goBack runs once the page answers nativeBackResponse with true.
        shell.call("nativeBackSwitch", "open");
        assertTrue(back(shell));
        assertEquals("", shell.lastWebClientArg("nativeBackWatch"));
        assertEquals(0, shadowOf(shell.webView).getGoBackInvocations());
        shell.call("nativeBackResponse", true);
        assertEquals(1, shadowOf(shell.webView).getGoBackInvocations());

        // With the switch closed, back calls goBack directly, and page3 is pushed first so the
        // history can go back again; no exit dialog appears while it can.
        shell.call("nativeBackSwitch", "close");
        shadowOf(shell.webView).pushEntryToHistory(server.baseUrl() + "page3");
        back(shell);
        assertEquals(2, shadowOf(shell.webView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        View point = shell.activity.findViewById(R.id.txt_point_xy);
        // layout(0, 999, 1, 1000) gives the marker view a bottom of 1000; moving it to 600
        // simulates the keyboard opening.
        point.layout(0, 999, 1, 1000);
        shell.call("keyBoardListener", "open");
        point.layout(0, 599, 1, 600);
        // The listener reports the new bottom 600 and the old bottom 1000 inside returnData of
        // androidKeyboardChange.
        JSONObject change = new JSONObject(shell.lastWebClientArg("androidKeyboardChange")).getJSONObject("returnData");
        assertEquals(600, change.getInt("bottom"));
        assertEquals(1000, change.getInt("oldBottom"));

        // After two goBack calls the history is back at its first entry, so back now shows the
        // exit dialog, and its positive button finishes the activity once the looper idles.
        back(shell);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(shell.activity.isFinishing());
    }

    @Test
    public void logoutEndsSessionClearsTokenAndOpensLoginOrGesture() throws Exception {
        // A saved token gives logout something to clear.
        TokenStore.getInstance().saveToken("t");
        WebShell shell = open();
        shell.call("logout");
        // Logout loads baseUrl + "logout" in the WebView, with the stub's session cookie set for
        // that URL.
        String logout = shadowOf(shell.webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "logout", logout);
        assertTrue(CookieManager.getInstance().getCookie(logout).contains("jsid=S42"));
        assertFalse(TokenStore.getInstance().hasToken());
        // The login screen is started with activityComeFrom 1011 and loginType 1013, and the shell
        // finishes.
        Intent login = next(shell);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1011, login.getIntExtra("activityComeFrom", 0));
        assertEquals(1013, login.getIntExtra("loginType", 0));
        assertTrue(shell.activity.isFinishing());

        // Once a gesture password is stored, logout opens GestureVerifyActivity instead of
        // MainActivity.
        GuideHelper.setGesturePassword("1235");
        WebShell gesture = open();
        gesture.call("logout");
        assertEquals(GestureVerifyActivity.class.getName(), next(gesture).getComponent().getClassName());
    }

    @Test
    public void consoleErrorOpensDialogListingMessagesMostSevereFirst() throws Exception {
        WebShell shell = open();
        android.webkit.WebChromeClient chrome = shadowOf(shell.webView).getWebChromeClient();
        // Each of the two rounds sends a warning, a log line and an error; every round must reopen
        // the dialog and list only that round's messages.
        for (int round = 0; round < 2; round++) {
            chrome.onConsoleMessage(new ConsoleMessage("slow " + round, "app.js", 3, ConsoleMessage.MessageLevel.WARNING));
            chrome.onConsoleMessage(new ConsoleMessage("log", "app.js", 4, ConsoleMessage.MessageLevel.LOG));
            chrome.onConsoleMessage(new ConsoleMessage("boom " + round, "app.js", 5, ConsoleMessage.MessageLevel.ERROR));
            Dialog console = ShadowDialog.getLatestDialog();
            assertTrue(console.isShowing());
            RecyclerView list = console.findViewById(R.id.recycler_view);
            // Two rows: the LOG-level message is left out of the list.
            assertEquals(2, list.getAdapter().getItemCount());
            String rows = "";
            for (int i = 0; i < 2; i++) {
                // Rows are created and bound through the adapter directly, so their text is read
                // without depending on the list's layout.
                RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
                list.getAdapter().bindViewHolder(holder, i);
                rows += ((TextView) holder.itemView.findViewById(R.id.body)).getText() + "|";
            }
            // The error comes before the warning, and each row's body is the message, a blank
            // line, then source(line), e.g. "boom 0\n\napp.js(5)".
            assertEquals("boom " + round + "\n\napp.js(5)|slow " + round + "\n\napp.js(3)|", rows);
            console.dismiss();
            // Lets the dismissal finish before the next round sends its messages.
            idle(100);
        }
    }

    @Test
    public void pushMessageShowsBannerAndReportsStatus() throws Exception {
        WebShell shell = open();
        View banner = shell.activity.findViewById(R.id.l_message_view);
        // A type "1" message shows the banner after one second, with its title, content and the
        // event-type label.
        push("{\"type\":\"1\",\"title\":\"Meeting\",\"content\":\"At 3 pm\",\"detail\":\"event/7\",\"msgId\":7}");
        idle(1000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Meeting", text(shell, R.id.txt_title));
        assertEquals("At 3 pm", text(shell, R.id.txt_content));
        assertEquals(shell.activity.getString(R.string.saas_message_notify_type_event), text(shell, R.id.txt_message));
        // Tapping txt_know reports status "1" through refreshMsgStatus, and the banner hides after
        // another second.
        shell.activity.findViewById(R.id.txt_know).performClick();
        assertEquals("1", new JSONObject(shell.lastWebClientArg("refreshMsgStatus")).getJSONObject("returnData").getString("status"));
        idle(1000);
        assertEquals(View.GONE, banner.getVisibility());

        // A type "2" message leaves the type label empty; msgId is given as the string "8" here.
        push("{\"type\":\"2\",\"title\":\"Notice\",\"content\":\"Read me\",\"detail\":\"notice/8\",\"msgId\":\"8\"}");
        idle(1000);
        assertEquals("Notice", text(shell, R.id.txt_title));
        assertEquals("", text(shell, R.id.txt_message));
        // View detail loads the detail path against the server base and reports status "2" with
        // msgId "8".
        shell.activity.findViewById(R.id.txt_view_detail).performClick();
        assertEquals(server.baseUrl() + "notice/8", shadowOf(shell.webView).getLastLoadedUrl());
        JSONObject status = new JSONObject(shell.lastWebClientArg("refreshMsgStatus")).getJSONObject("returnData");
        assertEquals("8", status.getString("msgId"));
        assertEquals("2", status.getString("status"));
        idle(1000);

        // Neither a message that is not JSON nor one with a numeric type and no detail or msgId
        // shows the banner or runs any further script.
        String before = shell.lastScript();
        push("not a message");
        push("{\"type\":1,\"title\":\"Wrong type\",\"content\":\"x\"}");
        idle(1000);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(before, shell.lastScript());
    }

    private static void push(String message) {
        // The broadcast carries PKG as its category and the message text under the MESSAGE extra,
        // which is what the push receiver in the app reacts to.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(PKG)
                .putExtra("cn.jpush.android.MESSAGE", message));
    }

    private static String text(WebShell shell, int id) {
        return ((TextView) shell.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void otherPagesOpenCloseAndShowTitles() throws Exception {
        WebShell shell = open();
        shell.call("openZhiNiao", "https://bird.example/chat");
        // The activity is built from the intent openZhiNiao started; its WebView is the first
        // child of fl_web_view.
        ZhiNiaoWebViewActivity bird = Robolectric.buildActivity(ZhiNiaoWebViewActivity.class, next(shell)).setup().get();
        WebView birdView = (WebView) ((FrameLayout) bird.findViewById(R.id.fl_web_view)).getChildAt(0);
        assertEquals("https://bird.example/chat", shadowOf(birdView).getLastLoadedUrl());
        // A prompt whose message is "JsNative.closeWebView" is handled (returns true) and closes
        // the page.
        assertTrue(shadowOf(birdView).getWebChromeClient().onJsPrompt(birdView, "", "JsNative.closeWebView", "",
                new JsPromptResult(r -> { })));
        assertTrue(bird.isFinishing());

        // An empty url shows the "url is null" toast and finishes at once.
        ZhiNiaoWebViewActivity empty = Robolectric.buildActivity(ZhiNiaoWebViewActivity.class,
                new Intent().putExtra("url", "")).setup().get();
        assertEquals("url is null", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        // protocolTitle becomes the title text and protocolUrl is loaded in webView_protocol; the
        // back image finishes the page.
        ProtocolWebActivity protocol = Robolectric.buildActivity(ProtocolWebActivity.class, new Intent()
                .putExtra("protocolUrl", server.baseUrl() + "agreement").putExtra("protocolTitle", "Terms")).setup().get();
        assertEquals("Terms", ((TextView) protocol.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(server.baseUrl() + "agreement", shadowOf((WebView) protocol.findViewById(R.id.webView_protocol)).getLastLoadedUrl());
        protocol.findViewById(R.id.img_back).performClick();
        assertTrue(protocol.isFinishing());

        // Without protocolTitle, the title falls back to the app name string.
        ProtocolWebActivity untitled = Robolectric.buildActivity(ProtocolWebActivity.class,
                new Intent().putExtra("protocolUrl", server.baseUrl() + "agreement")).setup().get();
        assertEquals(untitled.getString(R.string.saas_app_name), ((TextView) untitled.findViewById(R.id.txt_title)).getText().toString());
    }
}
