/*
 * Exercises the JavaScript bridge in both directions under Robolectric. A page-style JSON message
 * goes in through the "androidProxy" interface that JsBridge registers on a WebView. A Java proxy
 * interface is driven against a WebView whose evaluateJavascript answers from another thread. The
 * first test reads the token out of the script that injectScript evaluates and sends it with every
 * call message. The second checks that twenty calls each get the answer tagged with their own id,
 * within a time limit.
 */
package com.garnonia.android.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J5: a page call through androidProxy.communicate, with the token the injected js_init.js carries. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /**
     * Registered under the name "greeter" with greet marked by JsInterfaceMethod; a call to a name
     * it lacks, such as "missing", is expected to give an error answer.
     */
    public static class Greeter {
        @JsBridge.JsInterfaceMethod
        public String greet(String name) {
            return "hello " + name;
        }
    }

    /**
     * Page-side interface that getProxy turns into a Java object; each twice call is expected to
     * become a script run in the WebView and to return the value the page sends back.
     */
    public interface Doubler {
        Integer twice(Integer n);
    }

    /**
     * Calls communicate through reflection because the registered object's class is not known
     * here, and setAccessible lets the call through even if that class is not public; it runs on
     * the calling thread, which the second test uses to answer from a background thread.
     */
    private static String communicate(WebView webView, String msg) throws Exception {
        Object proxy = shadowOf(webView).getJavascriptInterface("androidProxy");
        Method method = proxy.getClass().getMethod("communicate", String.class);
        method.setAccessible(true);
        return (String) method.invoke(proxy, msg);
    }

    /**
     * Parameters are keyed by position, so {"0":"page"} passes "page" as greet's first argument
     * and "hello page" is expected back; the token, the current time and an empty callback go with
     * it.
     */
    private static String call(String token, String method) throws Exception {
        return new JSONObject().put("type", "call").put("obj", "greeter").put("method", method)
                .put("time", System.currentTimeMillis()).put("token", token)
                .put("parameters", new JSONObject().put("0", "page")).put("callback", "").toString();
    }

    @Test
    public void pageCallReturnsValueAndUnknownMethodAnError() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JsBridge bridge = new JsBridge(webView);
        bridge.addObject("greeter", new Greeter());
        bridge.injectScript();

        // The token appears only inside the injected script text, so it is captured from its
        // "token":"..." pair and sent back with the calls below.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.androidProxy.communicate"));
        Matcher m = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(script);
        assertTrue(m.find());
        String token = m.group(1);

        JSONObject ok = new JSONObject(communicate(webView, call(token, "greet")));
        assertEquals("ok", ok.getString("state"));
        assertEquals("hello page", ok.getString("value"));

        // An unknown method still answers in JSON, with state "error" and "<method> not found" as
        // the message, so communicate returns rather than throwing.
        JSONObject error = new JSONObject(communicate(webView, call(token, "missing")));
        assertEquals("error", error.getString("state"));
        assertEquals("missing not found", error.getString("message"));
    }

    @Test
    public void javaCallsToPageEachGetTheirOwnAnswer() throws Exception {
        // One-element array so the anonymous subclass can refer to the view while it is still
        // being assigned.
        WebView[] view = new WebView[1];
        // The page answers each call from the bridge's thread, as a WebView does.
        view[0] = new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                // Pulls the call id and first argument out of the generated script; for example,
                // arg0=7 gives a return message with value 14 for that id, and a script without
                // both is left unanswered.
                Matcher id = Pattern.compile("id: (\"[^\"]+\")").matcher(script);
                Matcher n = Pattern.compile("var arg0=(\\d+);").matcher(script);
                if (id.find() && n.find()) {
                    String answer = "{\"type\":\"return\",\"id\":" + id.group(1) + ",\"value\":" + 2 * Integer.parseInt(n.group(1)) + "}";
                    // The answer arrives on a separate thread after evaluateJavascript returns, so
                    // the waiting call has to pick it up by its id.
                    new Thread(() -> {
                        try {
                            communicate(view[0], answer);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }).start();
                }
            }
        };
        Doubler page = new JsBridge(view[0]).getProxy("doubler", Doubler.class);
        long start = System.currentTimeMillis();
        // For i from 0 to 19 each call must get 2*i, so an answer handed to the wrong call fails
        // the assert.
        for (int i = 0; i < 20; i++) {
            assertEquals(Integer.valueOf(2 * i), page.twice(i));
        }
        // Each answer is taken when it comes, not after a call's full second of waiting.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
