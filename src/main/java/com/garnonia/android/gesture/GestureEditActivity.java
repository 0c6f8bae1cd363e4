/*
 * Lets the user set or reset a gesture password by drawing the same pattern twice on a
 * GesturePatternView placed in gestureContainer. onCreate inflates the layout before initViews
 * looks up the views and builds the pattern view. The pattern view's onComplete callback drives a
 * two-step state kept in firstInput and firstPattern. A valid first drawing is remembered and
 * shown on the LockIndicator, and a matching second drawing is stored through GuideHelper and
 * reported as success before the screen closes. Leaving by the back key or the back image reports
 * failure instead, in both cases through result code 2000 with the gesture_set_success extra.
 */
package com.garnonia.android.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.android.BaseActivity;
import com.garnonia.android.gesture.widget.GestureEvents;
import com.garnonia.android.gesture.widget.GesturePatternView;
import com.garnonia.android.gesture.widget.LockIndicator;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.android.saas.R;

public class GestureEditActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backView;
    private TextView titleView;
    private FrameLayout gestureContainer;
    private LockIndicator lockIndicator;
    private TextView tipView;
    private TextView errorTipView;
    private GesturePatternView gestureView;

    /**
     * True until a valid first pattern is accepted; invalid drawings return early and leave it
     * true, so the user stays on the first step.
     */
    private boolean firstInput = true;
    /**
     * Pattern from the first step that the confirming drawing must equal; it is kept after a
     * mismatch so only the confirmation has to be redrawn.
     */
    private String firstPattern = null;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.txt_center);
        lockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
        tipView = (TextView) findViewById(R.id.txt_tip);
        errorTipView = (TextView) findViewById(R.id.txt_tip_error);
        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        backView = (ImageView) findViewById(R.id.img_back);
        // The title uses the reset wording when a gesture password already exists and the set
        // wording otherwise.
        titleView.setText(GuideHelper.hasGesturePassword() ? R.string.saas_reset_gesture_title : R.string.saas_set_gesture_title);
        gestureView = new GesturePatternView(this, false, "",
                new GestureEvents.GestureListener() {

                    @Override
                    public void onReset() {
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onComplete(String pattern) {
                        // The length check runs before either step, so a too-short drawing never
                        // becomes firstPattern and is never compared with it.
                        if (!isValidPattern(pattern)) {
                            errorTipView.setVisibility(View.VISIBLE);
                            errorTipView.setText(R.string.saas_ensure_gesture_format_error_tip);
                            gestureView.clearPattern(0);
                            return;
                        }
                        if (firstInput) {
                            firstPattern = pattern;
                            // The first pattern is shown on the indicator so the user sees what to
                            // repeat, then the drawing area is cleared for the confirmation.
                            showPattern(pattern);
                            gestureView.clearPattern(0);
                        } else if (pattern.equals(firstPattern)) {
                            errorTipView.setVisibility(View.GONE);
                            gestureView.clearPattern(0);
                            // Only a confirmation equal to firstPattern is persisted, and the
                            // result is set before finish so the caller receives it.
                            GuideHelper.setGesturePassword(pattern);
                            sendResult(true);
                            finish();
                        } else {
                            errorTipView.setVisibility(View.VISIBLE);
                            errorTipView.setText(R.string.saas_ensure_gesture_error_tip);
                            // A mismatch clears with 1300 instead of 0 and keeps firstPattern, so
                            // the next drawing is again checked as a confirmation.
                            gestureView.clearPattern(1300);
                        }
                        // Every valid drawing reaches this line, so once a first pattern is
                        // accepted all later drawings are treated as confirmations.
                        firstInput = false;
                    }

                });

        gestureView.setParentView(gestureContainer);

        showPattern("");
    }

    private void showPattern(String pattern) {
        lockIndicator.setPath(pattern);
    }

    /**
     * Every exit path goes through here; the boolean in gesture_set_success tells the caller
     * whether a password was saved.
     */
    private void sendResult(boolean success) {
        Intent intent = new Intent();
        intent.putExtra("gesture_set_success", success);
        setResult(2000, intent);
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
    }

    /**
     * A pattern must be non-null, non-empty and at least four characters long, so 123 is rejected
     * and 1234 accepted.
     */
    private boolean isValidPattern(String pattern) {
        return !TextUtils.isEmpty(pattern) && pattern.length() >= 4;
    }

    @Override
    public void onBackPressed() {
        // The failure result is set before super, which finishes the activity, so the caller still
        // receives it.
        sendResult(false);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_back) {
            sendResult(false);
            finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because its findViewById lookups need
        // these views to exist.
        setContentView(R.layout.activity_gesture_edit);
        //设置状体栏的颜色
        setStatusBarColor(R.color.color_ffffff);
        initViews();
        bindListeners();
    }

}
