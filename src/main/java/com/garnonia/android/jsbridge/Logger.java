/*
 * Writes debug lines under one tag only while enabled, which starts as
 * MyApplication.isDebuggable().
 */
package com.garnonia.android.jsbridge;

import android.util.Log;

import com.garnonia.android.MyApplication;

final class Logger {

    static boolean enabled = MyApplication.isDebuggable();

    static void log(String msg){
        if(enabled)
            Log.d("AndroidJsBridge",msg);
    }
}
