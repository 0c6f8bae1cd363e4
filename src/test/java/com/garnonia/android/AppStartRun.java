/*
 * Drives the app end to end under Robolectric in a single test. It starts three local servers,
 * then builds each screen's activity from the intent the previous screen started, stepping the
 * main looper so posted work runs. It pages through the guide, clicks the enter button, fills in
 * and submits the login form, and builds the web shell from the resulting intent. The finally
 * block closes the servers in reverse order, whatever fails.
 */
package com.garnonia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.android.saas.R;
import com.garnonia.stubs.appserver.AppServer;
import com.garnonia.stubs.cardrec.CardRecServer;
import com.garnonia.stubs.speech.SpeechServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the app the way its host here does. Starts the server stand-ins,
 * launches StartUpActivity, goes through the splash, the guide and the login with the sample account,
 * and prints each screen it reaches with its visible texts. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartRun {

    @Test
    public void run() {
        AppServer server = AppServer.start();
        CardRecServer cardRec = CardRecServer.start();
        SpeechServer speech = SpeechServer.start();
        try {
            Activity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
            print(splash);
            // Advances the main looper clock two seconds, so work the splash posted with a delay
            // of up to two seconds runs before its started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Activity guide = Robolectric.buildActivity(GuideActivity.class, next(splash)).setup().get();
            ViewPager pager = guide.findViewById(R.id.vp_guide);
            View enter = null;
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page);
                // Idling after each setCurrentItem lets the pager finish attaching fragments
                // before the next page or the fragment scan.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("guide page " + (page + 1) + " of " + pager.getAdapter().getCount());
            }
            // enter ends up as the visible btn_enter of the last listed fragment that shows one.
            for (Fragment fragment : ((GuideActivity) guide).getSupportFragmentManager().getFragments()) {
                View button = fragment.getView().findViewById(R.id.btn_enter);
                if (button.getVisibility() == View.VISIBLE) enter = button;
            }
            print(guide);
            enter.performClick();
            Activity login = Robolectric.buildActivity(MainActivity.class, next(guide)).setup().get();
            ((EditText) login.findViewById(R.id.edt_login_name)).setText("13800000000");
            ((EditText) login.findViewById(R.id.edt_login_pwd)).setText("Test1234");
            print(login);
            login.findViewById(R.id.btn_login).performClick();
            // The lambda peeks without consuming, so next(login) below still returns the intent
            // once the login callback has started the web shell.
            WebShell.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent webIntent = next(login);
            Activity web = Robolectric.buildActivity(MainWebActivity.class, webIntent).setup().get();
            // session_id is the extra that login() copies from the server response.
            System.out.println("logged in, session " + webIntent.getStringExtra("session_id"));
            System.out.println("web shell loads " + shadowOf(((MainWebActivity) web).mWebView).getLastLoadedUrl());
            print(web);
        } finally {
            speech.close();
            cardRec.close();
            server.close();
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each screen's started intent can be
     * read only once.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts);
    }

    private static void collect(View view, List<String> texts) {
        // An invisible view hides its whole subtree. EditText is checked before TextView because
        // it is one, and it is printed in brackets even when empty; a plain TextView is listed
        // only when it has text.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            texts.add("[" + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
