/*
 * Sends every message, whichever method is called, to Log.d under one tag, and only when the app
 * is debuggable. Null messages, such as a missing exception message, are dropped.
 */
package com.garnonia.android.util;

import android.util.Log;

import com.garnonia.android.MyApplication;

public class Logger {

    /**
     * Read once, when the class loads.
     */
    private static final boolean DEBUG = MyApplication.isDebuggable();

    public static void log(String msg){
        if(DEBUG && msg != null)
            Log.d("example_saas", msg);
    }

    public static void debug(String msg){ log(msg); }

    public static void info(String msg){ log(msg); }

    public static void warn(String msg){ log(msg); }

    public static void logDebug(String msg){
        log(msg);
    }
}
