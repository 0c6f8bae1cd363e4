/*
 * A TextView that shows the name of a console message level and draws a colored bar in its left
 * compound-drawable slot. setLevel maps the level to a LogLevel. Both setLevel and onSizeChanged
 * resize the bar to a tenth of the view's width and its full height.
 */
package com.garnonia.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;

/**
 * 从WebView中把错误日志显示出来。
 */
public class LogIndicatorTextView extends AppCompatTextView {
    /**
     * The last size from onSizeChanged; before the first layout it is 0, which gives the bar zero
     * size.
     */
    private int width;
    private int height;

    /**
     * UNKNOW until setLevel is called, so the bar starts black.
     */
    private LogLevel level = LogLevel.UNKNOW;
    private ColorDrawable indicatorDrawable;

    public LogIndicatorTextView(Context context) {
        super(context);
        initIndicator();
    }

    public LogIndicatorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIndicator();
    }

    public LogIndicatorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIndicator();
    }

    private void initIndicator() {
        indicatorDrawable = new ColorDrawable(level.color);
    }

    /**
     * 重要，必须设置indicatorDrawable的大小，否则无法显示出来
     */
    private void updateIndicator() {
        indicatorDrawable.setColor(level.color);
        Rect bounds = indicatorDrawable.getBounds();
        // For example, a 200 by 48 view gets a 20 by 48 bar; integer division drops any fraction.
        bounds.set(0, 0, width * 10/ 100, height);
        indicatorDrawable.setBounds(bounds);

        // Setting the drawable again applies the new bounds and color to the view.
        setCompoundDrawables(indicatorDrawable, null, null, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        width = w;
        height = h;
        updateIndicator();
    }

    public void setLevel(ConsoleMessage.MessageLevel messageLevel) {
        // Names match because LogLevel repeats the MessageLevel names; any other name gives
        // UNKNOW.
        level = LogLevel.fromName(messageLevel.name());
        updateIndicator();
        // The label is the LogLevel name, so an unmatched level reads UNKNOW.
        setText(level.name());
    }

    public enum LogLevel{
        TIP(Color.CYAN),
        LOG(Color.GREEN),
        WARNING(Color.YELLOW),
        ERROR(Color.RED),
        DEBUG(Color.BLUE),
        UNKNOW(Color.BLACK);

        private int color;

        LogLevel(int color) {
            this.color = color;
        }

        public static LogLevel fromName(String name) {
            try {
                // Upper-casing lets "error" map to ERROR. A null name throws NullPointerException,
                // which is not caught here.
                return valueOf(name.toUpperCase());
            } catch (IllegalArgumentException ex) {
                return UNKNOW;
            }
        }
    }
}
