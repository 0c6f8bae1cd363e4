package com.garnonia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives a running MainWebActivity as its page does: the page finishes loading (js_init.js is
 * injected), calls go to appClient through the androidProxy interface, and the webClient calls that
 * Java makes are read back from the script evaluated in the WebView (js_caller.js).
 */
public class WebShell {

    public final ActivityController<MainWebActivity> controller;
    public final MainWebActivity activity;
    public final WebView webView;
    public final String token;
    private final Object proxy;
    private final Method communicate;

    private WebShell(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainWebActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.mWebView;
        String page = shadowOf(webView).getLastLoadedUrl();
        // The page never really loads in the test, so the finish is signalled by hand. This
        // injects js_init.js, which holds the token.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // The first "token":"..." in the injected script is used. Every call must carry it, and
        // the assertion fails if the script has none.
        Matcher matcher = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(matcher.find());
        token = matcher.group(1);
        proxy = shadowOf(webView).getJavascriptInterface("androidProxy");
        // communicate is looked up on the runtime class of the registered object. setAccessible
        // allows invoking it even if that class is not public.
        communicate = proxy.getClass().getMethod("communicate", String.class);
        communicate.setAccessible(true);
    }

    /** Idles the main looper until the condition holds (HTTP answers and timers come from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall time. Each round idles the looper, then parks 20 ms so background
        // threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        // The condition is checked once more after the deadline, so a late success still passes.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /**
     * Points the app server setting at a server on 127.0.0.1 that gives every request the same
     * answer, for the server's answers that the stand-in never gives; stop it when done.
     */
    public static HttpServer answering(String body) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request body is read in full before answering.
            ex.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes();
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // The base URL uses the chosen port and ends in /SAAS/, like the other values set for
        // saas.api.base.
        System.setProperty("saas.api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/SAAS/");
        return server;
    }

    /** Opens the web shell with a session id, as the login screen does, after the page has loaded. */
    public static WebShell open() throws Exception {
        return open(new Intent().putExtra("session_id", "S42"));
    }

    public static WebShell open(Intent intent) throws Exception {
        return new WebShell(intent);
    }

    /** appClient.method(params...) as js_init.js sends it; returns the bridge's JSON answer. */
    public JSONObject call(String method, Object... params) throws Exception {
        JSONObject parameters = new JSONObject();
        // Parameters are keyed by position: two arguments become {"0":a,"1":b}.
        for (int i = 0; i < params.length; i++) {
            parameters.put(String.valueOf(i), params[i]);
        }
        String message = new JSONObject().put("type", "call").put("obj", "appClient").put("method", method)
                .put("time", System.currentTimeMillis()).put("token", token)
                .put("parameters", parameters).put("callback", "").toString();
        String answer = (String) communicate.invoke(proxy, message);
        // A null from the bridge is passed on as null.
        return answer == null ? null : new JSONObject(answer);
    }

    /** The last script evaluated in the WebView. */
    public String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The String argument of the last webClient call, if the last script called that method, else null. */
    public String lastWebClientArg(String method) throws Exception {
        String script = lastScript();
        // Returns null when the last script is not a call to this method.
        if (script == null || !script.contains("webClient." + method + "(")) return null;
        // Captures the JSON string literal passed to JSON.parse for arg0, up to the first quote
        // not preceded by a backslash. JSONTokener then unescapes it; for example, "{\"a\":1}"
        // gives {"a":1}. A call without arg0 gives "".
        Matcher matcher = Pattern.compile("var arg0=JSON\\.parse\\((\".*?(?<!\\\\)\")\\);").matcher(script);
        return matcher.find() ? (String) new JSONTokener(matcher.group(1)).nextValue() : "";
    }
}
