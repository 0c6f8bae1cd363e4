/*
 * Unlocks the app by checking a drawn gesture against the stored gesture password and then logging
 * in with the saved username and password. onCreate sets up the login request first, then the
 * views and a GesturePatternView built from the stored gesture. It then creates a LockCountDown
 * that allows five wrong drawings before disabling the pattern for a 30-second countdown. A
 * successful login opens MainWebActivity with the returned session id, while a failed or errored
 * login, or the password-login link, falls back to MainActivity for password login. The activity
 * lifecycle pauses, resumes and saves the LockCountDown, so a running lock is restored when the
 * screen is recreated within its remaining time.
 */
package com.garnonia.android.gesture;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garnonia.android.BaseActivity;
import com.garnonia.android.MainActivity;
import com.garnonia.android.MainWebActivity;
import com.garnonia.android.SMSResetPasswordActivity;
import com.garnonia.android.gesture.widget.GestureEvents;
import com.garnonia.android.gesture.widget.GesturePatternView;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.LoginRequest;
import com.garnonia.android.response.LoginResponse;
import com.garnonia.android.saas.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

public class GestureVerifyActivity extends BaseActivity implements View.OnClickListener {

    private TextView changeAccountText;
    private TextView loginByPwdText;
    private TextView forgetPwdText;
    private TextView userNameText;
    private FrameLayout gestureContainer;
    private GesturePatternView gestureView;
    private CircleImageView avatarView;
    private TextView tipText;
    /**
     * Created once in initLoginRequest and executed again each time the pattern view reports
     * onReset.
     */
    LoginRequest loginRequest;

    /**
     * Created in onCreate after initViews, so it receives the tipText and gestureView that
     * initViews has already set up.
     */
    LockCountDown countDown;
    /**
     * Read from the flag_quit extra when the activity is created.
     */
    private boolean flagQuit;

    private void initLoginRequest() {
        loginRequest = new LoginRequest();
        loginRequest.setCallback(new BaseRequest.ResultCallback<LoginResponse>() {

            @Override
            public void onSuccess(LoginResponse response) {
                // The LoginResponse check also requires the decrypted message to match a fixed
                // text, so a Y flag alone is not enough; on failure the server message is shown
                // and the user drops to password login.
                if (response.isSuccess()) {
                    startMainWeb(response.getSessionId());
                } else {
                    shortToast(response.getMessage());
                    openMainLoginByPwd();
                }
            }

            @Override
            public void onError(String msg, int errorCode) {
                // Request errors skip the toast and go straight to password login.
                openMainLoginByPwd();
            }
        });
    }

    private void startMainWeb(String sessionId) {
        Intent intent = new Intent(this, MainWebActivity.class);
        // Passes the stored credentials and the new session id to the web screen, then finishes so
        // that back navigation does not return to this lock screen.
        intent.putExtra("loginName", GuideHelper.getUsername());
        intent.putExtra("loginPwd", GuideHelper.getPassword());
        intent.putExtra("save_logup_time", true);
        intent.putExtra("session_id", sessionId);
        startActivity(intent);
        finish();
    }

    private void initViews() {
        tipText = (TextView) findViewById(R.id.text_tip);
        userNameText = (TextView) findViewById(R.id.user_name);
        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        changeAccountText = (TextView) findViewById(R.id.txt_change_account);
        loginByPwdText = (TextView) findViewById(R.id.txt_login_by_pwd);
        avatarView = (CircleImageView) findViewById(R.id.user_avatar);
        forgetPwdText = (TextView) findViewById(R.id.txt_forget_pwd);
        changeAccountText.setOnClickListener(this);
        loginByPwdText.setOnClickListener(this);
        userNameText.setText(GuideHelper.getUsername());
        forgetPwdText.setOnClickListener(this);
        final String gestureCode = GuideHelper.getGesturePassword();
        // With no stored gesture there is nothing to verify, so the screen closes at once and
        // gestureView is never created.
        if (TextUtils.isEmpty(gestureCode)) {
            shortToast(R.string.please_setup_gesture_code_first);
            finish();
            return;
        }
        // Built with true and the stored code; in this screen only onReset and onError do
        // anything, and onComplete is left empty.
        gestureView = new GesturePatternView(this, true, gestureCode,
                new GestureEvents.GestureListener() {

                    @Override
                    public void onReset() {
                        // Clears the drawn path, then logs in with the username and password
                        // stored by GuideHelper, and the login callback decides where the user
                        // goes next.
                        gestureView.clearPattern(0);
                        loginRequest.addParam("username", GuideHelper.getUsername());
                        loginRequest.addParam("password", GuideHelper.getPassword());
                        loginRequest.execute();
                    }

                    @Override
                    public void onError() {
                        // Each wrong drawing counts once; with five allowed, the fifth error makes
                        // getRemainingAttempts 0 and isLocked true, so the countdown starts
                        // instead of the warning.
                        countDown.recordAttempt();
                        if (countDown.isLocked()) {
                            countDown.start();
                        } else {
                            gestureView.clearPattern(1300);
                            // On the warning path, for example after the second error the text
                            // reports 3 remaining chances and the tip shakes.
                            tipText.setVisibility(View.VISIBLE);
                            //显示剩余的可能手势次数等
                            tipText.setText(Html.fromHtml(
                                    "<font color='#c70c1e'>" + "绘制错误，还剩 " + countDown.getRemainingAttempts() + " 次机会" + "</font>"));
                            //手势验证失败时的动画效果
                            Animation shakeAnimation = AnimationUtils.loadAnimation(GestureVerifyActivity.this,
                                    R.anim.shake);
                            tipText.startAnimation(shakeAnimation);
                        }
                    }

                    @Override
                    public void onComplete(String pattern) {
                    }
                });
        gestureView.setParentView(gestureContainer);
    }

    private void openResetPassword() {
        Intent intent = new Intent(this, SMSResetPasswordActivity.class);
        // Unlike the other navigation helpers this one does not finish, so the lock screen stays
        // on the back stack.
        intent.putExtra("isResetPwd", 1003);
        startActivity(intent);
    }

    /**
     * 跳转到主页，支持切换账号登录
     */
    private void openMainChangeAccount() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("activityComeFrom", 1009);
        intent.putExtra("loginType", 1012);
        startActivity(intent);
        finish();
    }

    /**
     * 跳转到主页，支持密码登录
     */
    private void openMainLoginByPwd() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("activityComeFrom", 1009);
        intent.putExtra("loginType", 1013);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.txt_change_account:
                openMainChangeAccount();
                break;
            case R.id.txt_forget_pwd:
                openResetPassword();
                break;
            case R.id.txt_login_by_pwd:
                openMainLoginByPwd();
                break;
            default:
                break;
        }
    }

    /**
     * Counts wrong attempts and, once they reach maxAttempts, disables the pattern and counts down
     * secondsLeft using a java.util.Timer whose ticks are posted to the main thread.
     */
    private static class LockCountDown {

        private class CountDownTask extends TimerTask {

            @Override
            public void run() {
                // This runs on the Timer thread, so only the counter is bumped here and the view
                // work is posted to the main-looper handler, because views may only be touched on
                // the main thread.
                elapsedSeconds++;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // With secondsLeft at 30, start shows 30 at once, ticks one to 29 show 29
                        // down to 1, and the thirtieth tick resets the lock.
                        if (elapsedSeconds >= secondsLeft) {
                            reset();
                        } else {
                            showRemaining(secondsLeft - elapsedSeconds);
                        }
                    }
                });
            }

        }

        private TextView tipView;
        private final int maxAttempts;
        /**
         * Countdown length in seconds: 30 by default, lowered by restoreState when a saved
         * countdown still has time, and set back to 30 by reset.
         */
        private int secondsLeft = 30;
        private Resources resources;
        private Handler handler = new Handler(Looper.getMainLooper());
        private TimerTask task;
        private GesturePatternView gestureView;
        private Timer timer;
        private boolean counting;
        /**
         * Wrong drawings since the last reset, which isLocked compares with maxAttempts.
         */
        private int attempts;

        public LockCountDown(TextView tipView, int maxAttempts, GesturePatternView gestureView) {
            this.maxAttempts = maxAttempts;
            this.tipView = tipView;
            this.gestureView = gestureView;
            resources = tipView.getResources();
            timer = new Timer();
        }

        /**
         * True between resume and pause, and showRemaining only writes the tip while it is set.
         */
        private boolean resumed;
        /**
         * Ticks since start; the time shown is secondsLeft minus this value.
         */
        private int elapsedSeconds;
        /**
         * Set by restoreState when a saved countdown still has time left, so that the next resume
         * starts it.
         */
        private boolean resumePending;

        private void showRemaining(int secondsRemaining) {
            // While the activity is paused the ticks keep counting, but the text is not updated.
            if (resumed) {
                tipView.setVisibility(View.VISIBLE);
                tipView.setText(
                        String.format(resources.getString(R.string.gesture_disable_for_second), String.valueOf(secondsRemaining)));
                tipView.setTextColor(Color.RED);
                tipView.setTypeface(null, Typeface.BOLD);
            }
        }

        private void reset() {
            // Only the task is cancelled, so the Timer can still accept the task scheduled by the
            // next start.
            task.cancel();
            gestureView.enablePattern();
            counting = false;
            // Zeroing attempts gives the user a full five tries again after the lock ends.
            attempts = 0;
            elapsedSeconds = 0;
            secondsLeft = 30;
            tipView.setText(null);
        }

        public void recordAttempt() {
            attempts++;
        }

        public int getRemainingAttempts() {
            return maxAttempts - attempts;
        }

        public boolean isLocked() {
            return getRemainingAttempts() <= 0;
        }

        public void start() {
            // The counting guard stops repeated calls from scheduling a second task on the same
            // Timer.
            if (!counting) {
                counting = true;
                gestureView.disablePattern();
                task = new CountDownTask();
                // The full remaining time is shown at once, because the first tick only fires
                // after one second.
                showRemaining(secondsLeft - elapsedSeconds);
                timer.schedule(task, 1000, 1000);
            }
        }

        public void restoreState() {
            SharedPreferences pref = tipView.getContext()
                    .getSharedPreferences("gesture_count_down", Context.MODE_PRIVATE);
            long lastTime = pref.getLong("last_time", 0);
            // A last_time of 0 is the default when nothing was saved, so there is no countdown to
            // restore.
            if (lastTime == 0) {
                return;
            }
            final int remain = pref.getInt("remain", -1);
            long diff = System.currentTimeMillis() - lastTime;
            // The countdown resumes only if the saved remainder has not run out: 20 s saved and a
            // return 8 s later gives secondsLeft 12, while a return 25 s later restores nothing
            // and leaves the pattern usable.
            if (diff / 1000 <= remain) {
                secondsLeft = remain - (int) (diff / 1000);
                resumePending = true;
            }
        }

        public void resume() {
            resumed = true;
            // A restored countdown starts here rather than in restoreState, so resumed is already
            // true when start first calls showRemaining and the text is drawn.
            if (resumePending) {
                resumePending = false;
                start();
            }
        }

        public void pause() {
            resumed = false;
        }

        public void saveState() {
            // Only a running lock is saved, as the seconds still left plus the current time, so
            // that restoreState can subtract the time spent away.
            if (counting) {
                task.cancel();
                // Both branches cancel the Timer, which stops its background thread when the
                // activity is destroyed.
                timer.cancel();
                timer = null;
                SharedPreferences pref = tipView.getContext()
                        .getSharedPreferences("gesture_count_down", Context.MODE_PRIVATE);
                pref.edit().putInt("remain", secondsLeft - elapsedSeconds).putLong("last_time", System
                        .currentTimeMillis()).apply();
            } else {
                timer.cancel();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verify);
        //设置状体栏的颜色
        setStatusBarColor(R.color.color_ffffff);
        // The login request is set up first because the gesture callbacks built in initViews use
        // it.
        initLoginRequest();
        initViews();
        // Five wrong drawings are allowed before the lock; restoreState runs here, before
        // onResume, so a pending countdown starts on resume.
        countDown = new LockCountDown(tipText, 5, gestureView);
        countDown.restoreState();

        flagQuit = mSafeIntent.getBooleanExtra("flag_quit", false);
    }

    @Override
    protected void onDestroy() {
        countDown.saveState();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the screen is not in front, the countdown no longer writes to the tip.
        countDown.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        countDown.resume();
    }
}
