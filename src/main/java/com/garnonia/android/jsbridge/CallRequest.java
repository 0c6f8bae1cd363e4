/*
 * Holds one JavaScript-to-Java call as parsed from a page message: target object name, method
 * name, token, positional parameters and an optional callback spec, all fixed at construction.
 */
package com.garnonia.android.jsbridge;

import android.text.TextUtils;

class CallRequest {
    private final long time;
    private final String method;
    private final String obj;
    private final String token;
    private final Object[] parameters;
    private final String callback;

    CallRequest(String obj,
                String method,
                long time,
                String token,
                Object[] parameters,
                String callback) {
        this.time = time;
        this.method = method;
        this.token = token;
        this.obj = obj;
        this.parameters = parameters;
        // An empty callback becomes null so later code needs only a null check; MethodCall builds
        // a CallbackSpec only when this is non-null.
        if (TextUtils.isEmpty(callback)) callback = null;
        this.callback = callback;
    }

    public String getObj() {
        return obj;
    }

    public String getToken() {
        return token;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String getCallback() {
        return callback;
    }
}
