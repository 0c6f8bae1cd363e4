/*
 * Robolectric tests that walk the account screens, through registration, forgotten and reset
 * password and the gesture password, from each click to the screen it starts, against an AppServer
 * started before each test. Small helpers build activities, type into fields, click, and take the
 * next started activity; next polls for it with WebShell.waitFor, since SMS and login answers come
 * from other threads. SMS codes are read back from the server with lastSmsCode, so each flow types
 * the code a real user would receive. Gestures are drawn through GestureJobsTest.draw, and the web
 * shell's gesture and reset calls go through WebShell.call.
 */
package com.garnonia.android.account;

import static com.garnonia.android.Constants.Status.failureFlag;
import static com.garnonia.android.Constants.Status.successFlag;
import static com.garnonia.android.WebShell.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.android.MainActivity;
import com.garnonia.android.MainWebActivity;
import com.garnonia.android.ProtocolWebActivity;
import com.garnonia.android.SMSResetPasswordActivity;
import com.garnonia.android.SMSSetPasswordActivity;
import com.garnonia.android.TokenStore;
import com.garnonia.android.WebShell;
import com.garnonia.android.gesture.GestureEditActivity;
import com.garnonia.android.gesture.GestureJobsTest;
import com.garnonia.android.gesture.GestureVerifyActivity;
import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.stubs.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J2-J4: register, forgot and reset password, the gesture password, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Phone number the forgot, reset and gesture tests use; the server accepts it with Test1234
     * until the forgot test changes the password.
     */
    private static final String SAMPLE = "13800000000";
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
     * Builds the activity through create, start and resume and returns it; no controller is kept,
     * so these activities are never paused or destroyed.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity started, past the permission requests of the web shell. */
    private static Intent started(Activity activity) {
        Intent intent;
        // Skips queued intents with no component and returns the first one that has one, or null
        // once the queue is empty; every intent it reads is taken off the queue.
        do intent = shadowOf(activity).getNextStartedActivity(); while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // The one-element array lets the lambda keep the intent: started consumes what it reads,
        // so a found intent must be held, not read again on the next poll. Fails after waitFor's
        // ten seconds, or if the intent names another class.
        Intent[] intent = new Intent[1];
        waitFor(() -> intent[0] != null || (intent[0] = started(activity)) != null);
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void typeCode(Activity sms, String code) {
        // Six single-character boxes; a shorter code leaves the rest empty, e.g. a five-digit code
        // fills boxes one to five and clears the sixth.
        int[] boxes = {R.id.etValidCode1, R.id.etValidCode2, R.id.etValidCode3, R.id.etValidCode4, R.id.etValidCode5, R.id.etValidCode6};
        for (int i = 0; i < 6; i++) type(sms, boxes[i], i < code.length() ? code.substring(i, i + 1) : "");
    }

    /** Gets the SMS code for the phone on the screen and returns it as the user reads it. */
    private String getCode(SMSResetPasswordActivity sms, String phone) {
        // Waits for both the server to record a code for this phone and the button to be disabled
        // by its countdown, so the code returned belongs to this click.
        click(sms, R.id.btnGetValidCode);
        waitFor(() -> server.lastSmsCode(phone) != null && !sms.findViewById(R.id.btnGetValidCode).isEnabled());
        return server.lastSmsCode(phone);
    }

    /** Code screen, then the password screen; returns the login screen's intent. */
    private Intent smsFlow(SMSResetPasswordActivity sms, String phone, String password) {
        // The code is typed and submitted, the password screen is opened from the intent that
        // submit started, and its completion must start MainActivity.
        typeCode(sms, getCode(sms, phone));
        click(sms, R.id.btnSummit);
        SMSSetPasswordActivity set = open(SMSSetPasswordActivity.class, next(sms, SMSSetPasswordActivity.class));
        type(set, R.id.etPassword, password);
        click(set, R.id.btnSetComplete);
        return next(set, MainActivity.class);
    }

    /** Logs in through the form; true when it opens the web shell. */
    private boolean loggedIn(String name, String pwd) {
        // Toasts are reset first so the wait ends on this attempt's toast rather than a leftover
        // one; a login ends either by finishing the form or by a toast.
        MainActivity login = open(MainActivity.class, new Intent().putExtra("loginType", 1012));
        type(login, R.id.edt_login_name, name);
        type(login, R.id.edt_login_pwd, pwd);
        ShadowToast.reset();
        click(login, R.id.btn_login);
        waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > 0);
        // A refused login started nothing, so started returns null and the result is false.
        Intent web = started(login);
        return web != null && web.getComponent().getClassName().equals(MainWebActivity.class.getName());
    }

    @Test
    public void registerChecksEachStepThenLogsTheNewUserIn() {
        String phone = "13900000001";
        // The screen is opened with the isResetPwd value 1002 that this test uses for registering.
        SMSResetPasswordActivity sms = open(SMSResetPasswordActivity.class, new Intent().putExtra("isResetPwd", 1002));
        // Seven digits fail the local format check: the tip shows and no SMS request is sent.
        type(sms, R.id.etPhoneNumber, "1390000");
        click(sms, R.id.btnGetValidCode);
        assertEquals(sms.getString(R.string.saas_phone_number_format_error), text(sms, R.id.validCodeErrorTip));
        assertEquals(0, server.requestCount("sms/sendSMS"));

        type(sms, R.id.etPhoneNumber, phone);
        String code = getCode(sms, phone);
        // After a code is sent the button counts down from 01:00; one simulated second later it
        // reads 00:59, so the timer runs on the main looper.
        assertEquals("01:00", text(sms, R.id.btnGetValidCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:59", text(sms, R.id.btnGetValidCode));

        // Five digits are refused locally with the please-input tip, before any check on the
        // server.
        typeCode(sms, code.substring(0, 5));
        click(sms, R.id.btnSummit);
        assertEquals(sms.getString(R.string.saas_please_input_valid_code), text(sms, R.id.validCodeErrorTip));
        // A full but wrong code: 000000, or 111111 when the real code is 000000, so it can never
        // match. The server's refusal text then shows in the same tip.
        typeCode(sms, code.equals("000000") ? "111111" : "000000");
        click(sms, R.id.btnSummit);
        waitFor(() -> sms.findViewById(R.id.validCodeErrorTip).getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", text(sms, R.id.validCodeErrorTip));
        // Even the right code stops here while the nick is empty: a toast, and no activity
        // started.
        typeCode(sms, code);
        click(sms, R.id.btnSummit);
        waitFor(() -> sms.getString(R.string.saas_user_nick_empty_tip).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, started(sms));

        // With team code and nick filled, submitting goes on to the password screen.
        type(sms, R.id.edt_team_code, "T01");
        type(sms, R.id.edt_nick, "Li Lei");
        click(sms, R.id.btnSummit);
        SMSSetPasswordActivity set = open(SMSSetPasswordActivity.class, next(sms, SMSSetPasswordActivity.class));
        // Digits alone, 12345678, break the password rule and show both tips; abc12345, letters
        // with digits, passes.
        type(set, R.id.etPassword, "12345678");
        click(set, R.id.btnSetComplete);
        assertEquals(View.VISIBLE, set.findViewById(R.id.pwdTip).getVisibility());
        assertEquals(set.getString(R.string.saas_not_match_pwd_rule), text(set, R.id.pwdErrorTip));
        type(set, R.id.etPassword, "abc12345");
        click(set, R.id.btnSetComplete);
        Intent toLogin = next(set, MainActivity.class);
        // The login screen comes with loginType 1016, and opening it with that intent logs the new
        // phone straight in; GuideHelper now holds the new password.
        assertEquals(1016, toLogin.getIntExtra("loginType", 0));

        Intent web = next(open(MainActivity.class, toLogin), MainWebActivity.class);
        assertEquals(phone, web.getStringExtra("loginName"));
        assertEquals("abc12345", GuideHelper.getPassword());
    }

    @Test
    public void forgotThenResetPasswordReplaceTheOldOne() throws Exception {
        MainActivity form = open(MainActivity.class, new Intent().putExtra("loginType", 1012));
        // The forgot link on the form starts the SMS screen with isResetPwd 1003, and the flow
        // ends on the login screen with loginType 1017.
        click(form, R.id.txt_forget_pwd);
        Intent toForgot = next(form, SMSResetPasswordActivity.class);
        assertEquals(1003, toForgot.getIntExtra("isResetPwd", 0));
        SMSResetPasswordActivity forgot = open(SMSResetPasswordActivity.class, toForgot);
        type(forgot, R.id.etPhoneNumber, SAMPLE);
        assertEquals(1017, smsFlow(forgot, SAMPLE, "New12345").getIntExtra("loginType", 0));
        // The old password is now refused and the new one accepted, so the change reached the
        // server.
        assertFalse(loggedIn(SAMPLE, "Test1234"));
        assertTrue(loggedIn(SAMPLE, "New12345"));

        // The last login stored a token; the shell's resetPwd call opens the SMS screen with the
        // stored phone filled in and the field disabled.
        assertTrue(TokenStore.getInstance().hasToken());
        WebShell shell = WebShell.open();
        shell.call("resetPwd");
        SMSResetPasswordActivity reset = open(SMSResetPasswordActivity.class, next(shell.activity, SMSResetPasswordActivity.class));
        assertEquals(SAMPLE, text(reset, R.id.etPhoneNumber));
        assertFalse(reset.findViewById(R.id.etPhoneNumber).isEnabled());
        assertEquals(1017, smsFlow(reset, SAMPLE, "Next1234").getIntExtra("loginType", 0));
        // A reset started from the shell also clears the token and the stored name, so the next
        // start needs a fresh login.
        assertFalse(TokenStore.getInstance().hasToken());
        assertEquals("", GuideHelper.getUsername());
        assertFalse(loggedIn(SAMPLE, "New12345"));
        assertTrue(loggedIn(SAMPLE, "Next1234"));
    }

    @Test
    public void registerTipLinkOpensTheAgreement() {
        SMSResetPasswordActivity sms = open(SMSResetPasswordActivity.class, new Intent().putExtra("isResetPwd", 1002));
        TextView tip = sms.findViewById(R.id.registerTip);
        // The tip holds exactly one clickable span; clicking it starts ProtocolWebActivity with
        // the agreement URL, and that screen shows the user protocol title.
        ClickableSpan[] links = ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(tip);
        Intent intent = next(sms, ProtocolWebActivity.class);
        assertEquals(ApiUrls.userAgreementUrl(), intent.getStringExtra("protocolUrl"));
        ProtocolWebActivity page = open(ProtocolWebActivity.class, intent);
        assertEquals(sms.getString(R.string.saas_user_protocol_title), text(page, R.id.txt_title));
    }

    private static void draw(Activity activity, int... dots) {
        // Finds the pattern view on the activity and draws the given dots on it.
        GestureJobsTest.draw(activity, GestureJobsTest.patternOf(activity), dots);
    }

    /** The page's setGesture/removeGesture: the password dialog answered with pwd. */
    private static void gestureDialog(WebShell shell, String method, String pwd) throws Exception {
        shell.call(method);
        // Idling lets the posted dialog show; after the positive button, idling again runs
        // whatever the answer triggers.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edt_pwd)).setText(pwd);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webShellSetsAndRemovesTheGestureBehindThePassword() throws Exception {
        // The dialog checks against the stored Test1234: a wrong entry toasts the
        // incorrect-password string and starts nothing.
        GuideHelper.setPassword("Test1234");
        WebShell shell = WebShell.open();
        assertEquals(failureFlag, shell.call("hasGesture").getString("value"));
        gestureDialog(shell, "setGesture", "wrong");
        assertEquals(shell.activity.getString(R.string.saas_incorrect_password), ShadowToast.getTextOfLatestToast());
        assertEquals(null, started(shell.activity));

        gestureDialog(shell, "setGesture", "Test1234");
        // The right password opens the gesture editor, and the same pattern drawn twice sets it.
        Intent toEdit = next(shell.activity, GestureEditActivity.class);
        GestureEditActivity edit = open(GestureEditActivity.class, toEdit);
        draw(edit, 1, 2, 3, 5);
        draw(edit, 1, 2, 3, 5);
        // Robolectric does not deliver results between activities, so the editor's result is
        // passed to the shell with receiveResult; the shell then answers the page through
        // webClient.getGesture.
        shadowOf(shell.activity).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(successFlag, shell.lastWebClientArg("getGesture"));
        assertEquals(successFlag, shell.call("hasGesture").getString("value"));

        // Removing behind the password sends failureFlag to the page, and hasGesture reads
        // failureFlag again.
        gestureDialog(shell, "removeGesture", "Test1234");
        assertEquals(failureFlag, shell.lastWebClientArg("getGesture"));
        assertEquals(failureFlag, shell.call("hasGesture").getString("value"));
    }

    @Test
    public void savedGestureLogsInAtStartAndLocksAfterFiveWrong() throws Exception {
        GuideHelper.setUsername(SAMPLE);
        GuideHelper.setPassword("Test1234");
        // Name, password and the gesture 1235 are stored before the shell opens; a logout from the
        // page then leads to the gesture screen, and so does a plain app start.
        GuideHelper.setGesturePassword("1235");
        WebShell shell = WebShell.open();
        shell.call("logout");
        next(shell.activity, GestureVerifyActivity.class);
        Intent start = next(open(MainActivity.class, new Intent()), GestureVerifyActivity.class);

        GestureVerifyActivity verify = open(GestureVerifyActivity.class, start);
        assertEquals(SAMPLE, text(verify, R.id.user_name));
        // Dots 1, 2, 3, 5 match the stored 1235, so the shell opens for SAMPLE.
        draw(verify, 1, 2, 3, 5);
        Intent web = next(verify, MainWebActivity.class);
        assertEquals(SAMPLE, web.getStringExtra("loginName"));

        // Each row pairs a link with the value its intent must carry: 1003 under isResetPwd on the
        // SMS screen, the other two under loginType on MainActivity.
        int[][] links = {{R.id.txt_change_account, 1012}, {R.id.txt_login_by_pwd, 1013}, {R.id.txt_forget_pwd, 1003}};
        for (int[] link : links) {
            GestureVerifyActivity screen = open(GestureVerifyActivity.class, start);
            screen.findViewById(link[0]).performClick();
            Intent intent = next(screen, link[1] == 1003 ? SMSResetPasswordActivity.class : MainActivity.class);
            assertEquals(link[1], intent.getIntExtra(link[1] == 1003 ? "isResetPwd" : "loginType", 0));
        }

        // Built with its controller kept, so it can be destroyed later.
        ActivityController<GestureVerifyActivity> controller = Robolectric.buildActivity(GestureVerifyActivity.class, start).setup();
        GestureVerifyActivity wrong = controller.get();
        draw(wrong, 1, 4, 7, 8);
        // One wrong pattern leaves a tip carrying the count 4; four more make five, after which
        // the tip matches the lock text.
        assertTrue(text(wrong, R.id.text_tip).contains("还剩 4 次"));
        for (int i = 0; i < 4; i++) draw(wrong, 1, 4, 7, 8);
        // The lock string is formatted with the regex (\\d+) as its argument, so the tip matches
        // whatever number of seconds it shows.
        String lock = wrong.getString(R.string.gesture_disable_for_second, "(\\d+)");
        waitFor(() -> text(wrong, R.id.text_tip).matches(lock));
        String shown = text(wrong, R.id.text_tip);
        int logins = server.requestCount("login/appLogin");
        // While locked, even the right pattern only changes the tip: no login request is sent and
        // nothing is started.
        draw(wrong, 1, 2, 3, 5);
        waitFor(() -> !text(wrong, R.id.text_tip).equals(shown));
        assertEquals(logins, server.requestCount("login/appLogin"));
        assertEquals(null, started(wrong));

        // The locked screen is destroyed; a new one still shows the lock with fewer than 30
        // seconds left, so the lock outlives the activity.
        controller.pause().stop().destroy();
        GestureVerifyActivity again = open(GestureVerifyActivity.class, start);
        waitFor(() -> text(again, R.id.text_tip).matches(lock));
        assertTrue(Integer.parseInt(text(again, R.id.text_tip).replaceAll("\\D", "")) < 30);
    }
}
