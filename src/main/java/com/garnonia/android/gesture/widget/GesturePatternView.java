/*
 * Draws a touchable 3x3 dot grid. As the finger passes over dots, their digits are added to the
 * pattern builder, each digit at most once. onTouchEvent builds the pattern, and onDraw renders it
 * along with the live touch point. When the finger lifts, the pattern goes to the listener: in
 * verify mode it is compared with code, otherwise it is handed over unchecked. clearTask resets
 * the pattern, the error flag and the touch point. disablePattern also blocks input until
 * enablePattern is called.
 */
package com.garnonia.android.gesture.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garnonia.android.saas.R;

/**
 * A 3x3 grid of dots, numbered 1-9 row by row; a pattern is the digits of the dots the finger passes.
 * In verify mode the pattern is compared with the saved code, else it is handed to onComplete.
 */
public class GesturePatternView extends View {

    private final boolean verify;
    private final String code;
    private final GestureEvents.GestureListener listener;
    private final StringBuilder pattern = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int normalColor, selectedColor, errorColor;
    private boolean inputEnabled = true;
    /**
     * Set only by a failed verify. It switches onDraw to the error colour until clearTask resets
     * it.
     */
    private boolean error;
    /**
     * -1 means no finger is on the view; onDraw draws the trailing line only while touchX is not
     * negative.
     */
    private float touchX = -1, touchY = -1;

    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            pattern.setLength(0);
            error = false;
            touchX = touchY = -1;
            invalidate();
        }
    };

    public GesturePatternView(Context context, boolean verify, String code, GestureEvents.GestureListener listener) {
        super(context);
        this.verify = verify;
        this.code = code;
        this.listener = listener;
        Resources res = getResources();
        normalColor = res.getColor(R.color.gesture_dot_normal);
        selectedColor = res.getColor(R.color.gesture_dot_selected);
        errorColor = res.getColor(R.color.gesture_dot_error);
        paint.setStrokeWidth(res.getDimension(R.dimen.gesture_line_width));
    }

    public void setParentView(ViewGroup parent) {
        parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void clearPattern(long delayMs) {
        // Removing any pending clear first means only the latest request runs, so a new touch also
        // cancels a delayed clear queued after an error.
        removeCallbacks(clearTask);
        if (delayMs <= 0) {
            clearTask.run();
        } else {
            postDelayed(clearTask, delayMs);
        }
    }

    public void enablePattern() {
        inputEnabled = true;
    }

    public void disablePattern() {
        inputEnabled = false;
        clearPattern(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Squares the view to its smaller side so that cell(), which is width / 3, also fits three
        // rows.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    private float cell() {
        return getWidth() / 3f;
    }

    /** The digit of the dot under (x, y), or 0 when the point is off every dot. */
    private int dotAt(float x, float y) {
        float cell = cell();
        int col = (int) (x / cell), row = (int) (y / cell);
        if (col < 0 || col > 2 || row < 0 || row > 2) {
            return 0;
        }
        // A dot counts as hit only within 0.3 of a cell from its centre, since 0.09 is 0.3
        // squared. Example: width 300 gives cell 100. Touch (160, 40) falls in column 1, row 0,
        // with dx 10 and dy -10. The squared distance is 200, which is at most 900, so the digit
        // is 2.
        float dx = x - (col + 0.5f) * cell, dy = y - (row + 0.5f) * cell;
        return dx * dx + dy * dy <= cell * cell * 0.09f ? row * 3 + col + 1 : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern(0);
                // fall through: the first dot may be under the finger
            case MotionEvent.ACTION_MOVE:
                int dot = dotAt(event.getX(), event.getY());
                // A dot already in the pattern is skipped, so sliding back over it adds nothing.
                if (dot > 0 && pattern.indexOf(String.valueOf(dot)) < 0) {
                    pattern.append(dot);
                }
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                touchX = touchY = -1;
                invalidate();
                if (pattern.length() == 0) {
                    return true;
                }
                String drawn = pattern.toString();
                if (!verify) {
                    listener.onComplete(drawn);
                } else if (drawn.equals(code)) {
                    listener.onReset();
                } else {
                    // The wrong pattern stays on screen in the error colour until clearPattern
                    // runs or a new touch starts.
                    error = true;
                    listener.onError();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern(0);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cell();
        int lineColor = error ? errorColor : selectedColor;
        paint.setColor(lineColor);
        float lastX = -1, lastY = -1;
        for (int i = 0; i < pattern.length(); i++) {
            // Maps a digit back to index 0-8, with column index % 3 and row index / 3. Digit 5
            // gives index 4, the centre dot.
            int index = pattern.charAt(i) - '1';
            float x = (index % 3 + 0.5f) * cell, y = (index / 3 + 0.5f) * cell;
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }
        // lastX stays -1 while the pattern is empty, so no trailing line is drawn before the first
        // dot.
        if (lastX >= 0 && touchX >= 0) {
            canvas.drawLine(lastX, lastY, touchX, touchY, paint);
        }
        for (int i = 0; i < 9; i++) {
            boolean passed = pattern.indexOf(String.valueOf(i + 1)) >= 0;
            paint.setColor(passed ? lineColor : normalColor);
            // Passed dots are drawn larger (0.2 of a cell instead of 0.12) and in the current line
            // colour, which is either the error or the selected colour.
            canvas.drawCircle((i % 3 + 0.5f) * cell, (i / 3 + 0.5f) * cell, cell * (passed ? 0.2f : 0.12f), paint);
        }
    }
}
