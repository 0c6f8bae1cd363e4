/*
 * Adds the status bar height to a container's top padding, so the content starts below the bar.
 */
package com.garnonia.android.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.ViewGroup;

public final class UiHelper {

  public static int getStatusBarHeight(Activity act) {
    Rect rect = new Rect();
    act.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    // The visible frame's top is 0 before layout or when no status bar is shown; 60 pixels is used
    // in that case.
    return rect.top == 0 ? 60 : rect.top;
  }

  public static void applyStatusBarPadding(Activity act, ViewGroup container) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if (container != null) {
          int left = container.getPaddingLeft();
          int top = container.getPaddingTop();
          int right = container.getPaddingRight();
          int bottom = container.getPaddingBottom();
          // The height is added to the existing padding, so each call adds it again. Example: top
          // 10 and a bar of 72 give 82.
          container.setPadding(left, top + getStatusBarHeight(act), right, bottom);
        }
      }

  }
}
