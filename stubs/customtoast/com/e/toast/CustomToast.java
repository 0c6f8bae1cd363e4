// Stand-in for the app's custom toast library (com.e.toast.CustomToast): hands on to android.widget.Toast.
package com.e.toast;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
