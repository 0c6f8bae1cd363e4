/*
 * Renders a small picture of a gesture pattern. setPath stores the digit string and redraws.
 * onDraw fills each of the nine dots whose digit occurs in that string with the selected colour,
 * and the rest with the normal colour.
 */
package com.garnonia.android.gesture.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garnonia.android.saas.R;

/**
 * A small 3x3 grid that fills the dots of a pattern (digits 1-9, as GesturePatternView writes them).
 */
public class LockIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String path = "";

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPath(String path) {
        this.path = path;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cells are sized from the smaller side so the grid stays square in a non-square view;
        // each dot's radius is a quarter of a cell.
        float cell = Math.min(getWidth(), getHeight()) / 3f;
        for (int i = 0; i < 9; i++) {
            boolean passed = path.indexOf((char) ('1' + i)) >= 0;
            paint.setColor(getResources().getColor(passed ? R.color.gesture_dot_selected : R.color.gesture_dot_normal));
            canvas.drawCircle((i % 3 + 0.5f) * cell, (i / 3 + 0.5f) * cell, cell / 4, paint);
        }
    }
}
