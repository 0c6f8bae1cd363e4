/*
 * Robolectric tests that run the app's start, guide, login and web shell screens against an
 * AppServer started before each test and closed after it. Each test builds activities with
 * Robolectric, drives their views, and reads from the shadow activity which activity each one
 * starts next. Login answers arrive from other threads, so WebShell.waitFor idles the main looper
 * until a condition holds. The web-shell test opens MainWebActivity through WebShell, which loads
 * the page, fires onPageFinished and calls the page bridge by reflection.
 */
package com.garnonia.android;

import static com.garnonia.android.WebShell.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.stubs.appserver.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J1 start and guide, J2 login, J5 the web shell and its bridge, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Each test gets its own server; its requestCount shows whether a screen actually reached the
     * network.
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


    @Test
    public void splashThenGuideThenLoginAndSecondStartSkipsGuide() {
        StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // setup runs create, start and resume, yet the splash starts nothing at once: its move to
        // the guide waits on a delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // idleFor moves the paused main looper's clock two seconds ahead, running the splash's
        // delayed task without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toGuide = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());

        // The guide is built from the very intent the splash sent, as the platform would start it.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        // The pager holds three pages; moving to index 2, the last, and idling lets that page's
        // fragment be created and laid out.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Every page inflates a btn_enter under the same id, so the loop keeps the one that is
        // visible; if none were, enter would stay null and the click would throw.
        View enter = null;
        for (Fragment page : guide.getSupportFragmentManager().getFragments()) {
            View button = page.getView().findViewById(R.id.btn_enter);
            if (button.getVisibility() == View.VISIBLE) enter = button;
        }
        // Entering starts MainActivity, finishes the guide and clears the first-launch flag that
        // GuideHelper keeps.
        enter.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertFalse(GuideHelper.isFirstLaunch());

        // A second guide, built with no intent, finds the flag cleared and forwards straight to
        // MainActivity, finishing itself during setup.
        GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /**
     * Opens MainActivity with the loginType value 1012 that these tests use to reach the name and
     * password form, fills both fields and taps login; it does not wait, so callers poll for the
     * answer.
     */
    private MainActivity loginForm(String name, String pwd) {
        MainActivity login = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("loginType", 1012)).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.edt_login_pwd)).setText(pwd);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginFormOpensWebShellOrShowsServerMessage() {
        // An empty password is refused before any request: the toast is the app's own string and
        // the server counts no login call.
        MainActivity empty = loginForm("13800000000", "");
        assertEquals(empty.getString(R.string.saas_login_pwd_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requestCount("login/appLogin"));

        MainActivity wrong = loginForm("13800000000", "wrong-pwd");
        // The wrong password does reach the server; the wait ends once one login request is
        // counted and a toast other than the empty-password one shows. The message text itself is
        // not checked.
        waitFor(() -> server.requestCount("login/appLogin") == 1 && ShadowToast.getTextOfLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().equals(empty.getString(R.string.saas_login_pwd_empty)));
        // Nothing started and the form not finishing: a refused login keeps the user on this
        // screen.
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(wrong.isFinishing());

        MainActivity right = loginForm("13800000000", "Test1234");
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line can still take it.
        waitFor(() -> shadowOf(right).peekNextStartedActivity() != null);
        Intent web = shadowOf(right).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), web.getComponent().getClassName());
        // The session id from the login answer is passed on, and the name and a token are stored
        // for later starts.
        assertFalse(web.getStringExtra("session_id").isEmpty());
        assertEquals("13800000000", GuideHelper.getUsername());
        assertTrue(TokenStore.getInstance().hasToken());
    }

    @Test
    public void storedTokenStartsWebShellWithRememberMe() {
        // With a token already saved, MainActivity built without extras skips the form and starts
        // the web shell at once, with npl set true.
        TokenStore.getInstance().saveToken("t");
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent web = shadowOf(start).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getBooleanExtra("npl", false));
    }

    @Test
    public void webShellSetsCookieInjectsBridgeAndAnswersPageCalls() throws Exception {
        // open passes session id S42, loads the page and fires onPageFinished, which injects the
        // bridge script.
        WebShell shell = WebShell.open();
        String page = shadowOf(shell.webView).getLastLoadedUrl();
        assertEquals(ApiUrls.productIndexUrl(), page);
        // The session id ends up as a jsid cookie on the page URL, and the activity keeps a cookie
        // in mCookie.
        assertTrue(CookieManager.getInstance().getCookie(page).contains("jsid=S42"));
        assertNotNull(shell.activity.mCookie);

        // A known method answers state ok with its value; an unknown one answers state error, not
        // null.
        JSONObject answer = shell.call("getVersion");
        assertEquals("ok", answer.getString("state"));
        assertEquals("1.0.0", answer.getString("value"));
        assertEquals("error", shell.call("noSuchMethod").getString("state"));

        // Calling getGesture on the bridge object makes Java evaluate a script that returns to the
        // page; lastWebClientArg extracts the JSON string that script hands to
        // webClient.getGesture.
        shell.activity.mJsInterface.getGesture("{\"resultFlag\":\"Y\"}");
        assertTrue(shell.lastScript().contains("type: \"return\""));
        assertEquals("{\"resultFlag\":\"Y\"}", shell.lastWebClientArg("getGesture"));

        // Other sites get no bridge; their links open in the browser, the app's own stay here.
        shell.webView.evaluateJavascript("", null);
        // The empty script evaluated just before resets lastScript, so an empty value after
        // onPageFinished shows that no script was injected for the foreign page.
        WebViewClient client = shadowOf(shell.webView).getWebViewClient();
        client.onPageFinished(shell.webView, "https://elsewhere.example/page");
        assertEquals("", shell.lastScript());
        // A foreign URL is claimed (true) and handed to another activity as the intent's data; a
        // URL from ApiUrls.buildUrl returns false, so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(shell.webView, "https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", shadowOf(shell.activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(shell.webView, ApiUrls.buildUrl("mobile/dist/product/other.html")));
    }
}
