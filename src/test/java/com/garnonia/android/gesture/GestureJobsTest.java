/*
 * Tests gesture pattern entry by dispatching a finger's touch events to the activity. draw maps
 * dot numbers 1-9 onto a 3x3 grid over the pattern view and sends a down, moves through each dot
 * and midway between dots, then an up. It idles the main looper before and after, so layout is
 * done and the results have been handled. The tests cover setting a gesture in
 * GestureEditActivity, refusal of short or mismatched patterns, the back result, and a
 * GesturePatternView in verify mode reporting through its listener.
 */
package com.garnonia.android.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garnonia.android.gesture.widget.GestureEvents;
import com.garnonia.android.gesture.widget.GesturePatternView;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.GuideHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J4: drawing gesture patterns with a finger's touch events. */
@RunWith(RobolectricTestRunner.class)
public class GestureJobsTest {

    /** Down on the first dot, moves over the way to each next dot, up on the last (dots 1-9). */
    public static void draw(Activity activity, View patternView, int... dots) {
        // Idling first lets layout run, so the view's width and window location are set before
        // coordinates are computed.
        shadowOf(Looper.getMainLooper()).idle();
        int[] origin = new int[2];
        patternView.getLocationInWindow(origin);
        // The grid is taken as three equal cells across the view's width, and the same cell size
        // is used for rows.
        float cell = patternView.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        float lastX = 0, lastY = 0;
        for (int i = 0; i < dots.length; i++) {
            // Dot n sits in column (n - 1) % 3 and row (n - 1) / 3, at the cell centre; dot 5, for
            // example, is at (1.5 * cell, 1.5 * cell) from the origin.
            float x = origin[0] + ((dots[i] - 1) % 3 + 0.5f) * cell;
            float y = origin[1] + ((dots[i] - 1) / 3 + 0.5f) * cell;
            if (i > 0) {
                // A move at the midpoint between two dots makes the path pass through the space
                // between them, as a finger would.
                touch(activity, down, MotionEvent.ACTION_MOVE, (lastX + x) / 2, (lastY + y) / 2);
            }
            touch(activity, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            lastX = x;
            lastY = y;
        }
        touch(activity, down, MotionEvent.ACTION_UP, lastX, lastY);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Every event of one stroke shares the same down time; coordinates are window coordinates
        // because the event goes through the activity's dispatch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    public static View patternOf(Activity activity) {
        // The pattern view is the first child of gesture_container.
        return ((ViewGroup) activity.findViewById(R.id.gesture_container)).getChildAt(0);
    }

    @Test
    public void fourDotsTwiceSavesGestureAndReturnsSuccess() {
        GestureEditActivity activity = Robolectric.buildActivity(GestureEditActivity.class).setup().get();
        // The first draw of 1, 2, 3, 5 only records the pattern; drawing it again confirms it,
        // saves "1235" and finishes with result code 2000 and gesture_set_success true.
        draw(activity, patternOf(activity), 1, 2, 3, 5);
        assertFalse(activity.isFinishing());
        draw(activity, patternOf(activity), 1, 2, 3, 5);

        assertEquals("1235", GuideHelper.getGesturePassword());
        assertTrue(activity.isFinishing());
        assertEquals(2000, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("gesture_set_success", false));
    }

    @Test
    public void shortOrDifferentPatternIsRefusedAndBackReturnsFalse() {
        ActivityController<GestureEditActivity> controller = Robolectric.buildActivity(GestureEditActivity.class).setup();
        GestureEditActivity activity = controller.get();
        TextView error = (TextView) activity.findViewById(R.id.txt_tip_error);

        // Three dots are too few, so the format error tip is shown.
        draw(activity, patternOf(activity), 1, 2, 3);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.saas_ensure_gesture_format_error_tip), error.getText().toString());

        // A second drawing that differs (1478, then 1479) shows the mismatch tip and saves no
        // password.
        draw(activity, patternOf(activity), 1, 4, 7, 8);
        draw(activity, patternOf(activity), 1, 4, 7, 9);
        assertEquals(activity.getString(R.string.saas_ensure_gesture_error_tip), error.getText().toString());
        assertFalse(GuideHelper.hasGesturePassword());
        assertFalse(activity.isFinishing());

        // Back finishes with result code 2000 and gesture_set_success false.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(2000, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("gesture_set_success", true));
    }

    @Test
    public void verifyModeMatchCallsResetOtherwiseError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        final StringBuilder calls = new StringBuilder();
        // Verify mode with expected pattern "2589": a wrong pattern must call onError, and the
        // matching one calls onReset; onComplete is never expected in this mode.
        GesturePatternView view = new GesturePatternView(activity, true, "2589", new GestureEvents.GestureListener() {
            @Override
            public void onReset() {
                calls.append("reset;");
            }

            @Override
            public void onError() {
                calls.append("error;");
            }

            @Override
            public void onComplete(String pattern) {
                calls.append("complete;");
            }
        });
        // The view is not added by the test itself; it receives the container through
        // setParentView before drawing.
        view.setParentView(container);

        draw(activity, view, 2, 5, 8, 7);
        draw(activity, view, 2, 5, 8, 9);
        assertEquals("error;reset;", calls.toString());
    }
}
