package com.garnonia.android.gesture.widget;

/**
 * Callbacks of {@link GesturePatternView}.
 */
public class GestureEvents {

    /**
     * Each method is called at most once per stroke, on ACTION_UP, and never for a stroke that
     * touched no dot.
     */
    public interface GestureListener {

        /** Verify mode: the drawn pattern matches the saved one. */
        void onReset();

        /** Verify mode: the drawn pattern does not match. */
        void onError();

        /** Set mode: a pattern was drawn, as the digits (1-9) of the dots passed. */
        void onComplete(String pattern);
    }
}
