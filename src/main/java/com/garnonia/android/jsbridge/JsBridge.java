package com.garnonia.android.jsbridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供了Java和javascript交互的桥梁
 * <h2>使用方法</h2>
 * <p>
 * 1.先创建JsBridge 实例 {@link #JsBridge(WebView)} 传入WebView对象 <br>
 * 2.调用 {@link #addObject} 将Java对象注册到JS,供JS调用.<br>
 * 3.调用 {@link #getProxy} 从JS获取一个代理对象，用来调用JS代码<br>
 * </p>
 *
 * <p>完整例子：</p>
 * <pre>
 * 1:加载Html页面之前.
 * <code>
 *  JsBridge jsBridge = new JsBridge(webView);
 *  CalculatorImpl calculatorImpl = CalculatorImpl.newInstance(context);//目标类的实例
 *  jsBridge.addObject("calculator",calculatorImpl);//将calculatorImpl注册到JS端，在JS端的访问名字叫 ‘calculator’
 * </code>
 *
 * 2:加载Html页面之后
 * <code>
 *  public void onPageFinished(WebView view, String url) {
 *      super.onPageFinished(view, url);
 *      .
 *      .
 *      mJsBridge.injectScript();//注入js脚本
 *      .
 *      .
 *  }
 * </code>
 *
 * 3.获取一个代理对象，用来调用JS代码，如果用到的话
 *  <code>
 *   //接口类,方法对应JS中的方法
 *   //参数类型只能是Boolean,Integer,Long,Float,Double,String
 *   public static interface TestRemote {
 *
 *     public Double add(Double a, Double b);//java端调用JS 世界的方法
 *   }
 *
 *  //webview 是一个 WebView类的实例
 *  JsBridge jsBridge = new JsBridge(webview);
 *
 *  TestRemote remote = jsBridge.getProxy("test", TestRemote.class);
 *
 *  //调用remote.add会执行JS端test.add方法，并返回执行的结果
 *  Double result = remote.add(1.0,2.0);
 *
 *  </code>
 * </pre>
 */
public class JsBridge {

    private WebView webView;

    private ObjectRegistry registry;

    private String sessionId;

    private ProxyManager proxyManager;

    /**
     * The interface is registered under "androidProxy" at once, and the session id is fixed for
     * the life of this bridge.
     */
    public JsBridge(WebView webView) {
        if (webView == null) throw new NullPointerException("WebView is null");
        this.webView = webView;
        registry = new ObjectRegistry();
        proxyManager = new ProxyManager(webView);
        sessionId = createSessionId();
        webView.addJavascriptInterface(new JsInterface(), "androidProxy");
    }

    /**
     * Answers a "call" message with JSON, either {"state":"error","message":...} or
     * {"state":"ok","value":...}.
     */
    private String handleCall(MessageParser parser) {
        CallRequest call = parser.getRequest();
        //通过被调用方找到调用对象
        ExportedObject calledObject = registry.getExported(call.getObj());
        ExportedObject.MethodCall methodCall = calledObject.newCall(call);
        // The bridge's own sessionId is passed, so the call runs only if the page sent the token
        // that injectScript gave it.
        methodCall.call(sessionId);
        ExportedObject.ErrorResult errorResult = methodCall.getError();
        ExportedObject.ReturnValue returnValue = methodCall.getResult();
        //返回调用结果
        JSONObject jsReturn = new JSONObject();
        try {
            if (errorResult != null) {//调用错误
                jsReturn.put("state", "error");
                jsReturn.put("message", errorResult.getMessage());
                Logger.log("return " + jsReturn.toString());
                return jsReturn.toString();
            } else {//调用成功
                jsReturn.put("state", "ok");
                if (returnValue != null) {
                    // JSONObject.put with a null value leaves the key out, so a void or null
                    // return gives {"state":"ok"} with no "value".
                    jsReturn.put("value", returnValue.getValue());
                    return jsReturn.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // e.g. a NaN or infinite value: the page still gets a state and a message.
            return "{\"state\":\"error\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        // call() always sets either error or result, so this is reached only if neither was set.
        return null;
    }

    /**
     * Keeps an id that is already set. The format is three numbers from 0 to 99 joined by '-', for
     * example "7-42-93".
     */
    private String createSessionId() {
        if (sessionId != null) return sessionId;
        Random random = new SecureRandom();
        sessionId = random.nextInt(100)
                + "-" + random.nextInt(100)
                + "-" + random.nextInt(100);
        return sessionId;
    }

    /**
     * 从JS端获取一个代理对象，调用这个代理对象的方法，就对应执行JS端的方法
     *
     * @param name             在JS端中的名字
     * @param interfaceToProxy 代理对象的接口
     * @param <T>
     * @return 代理对象
     */
    public final <T> T getProxy(String name, Class<T> interfaceToProxy) {
        // A name seen before returns the first proxy made for it, whatever interface is passed
        // now, so this cast can throw ClassCastException.
        return (T) proxyManager.getProxy(name, interfaceToProxy);
    }

    /**
     * 该方法必须在网页加载完毕之后调用，javascript需要的参数都是通过这个方法传过去的
     */
    public void injectScript() {
        // The script carries the registry as it is now; objects added later reach the page only
        // when this is called again.
        JsInjector injector = new JsInjector(registry, sessionId);
        try {
            injector.inject(webView);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * 将JAVA对象注册到JS
     *
     * @param name 在JS端调用的名字
     */
    public final <T> void addObject(String name, T object) {
        // A name already taken keeps its first object; the new one is still scanned, and can
        // throw, before being dropped.
        registry.put(name, object);
    }

    /**
     * 接口方法的标志 必须是public
     * callback : 调用结束后的回调，格式为 对象名->方法名，带回调的方法必须返回String
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface JsInterfaceMethod {
        String callback() default "";
    }

    /**
     * JS端直接通过该方法来调用java方法
     */
    private class JsInterface {
        /**
         * WebView calls this on its own background thread, not on the UI thread.
         */
        @JavascriptInterface
        public String communicate(String msg) {
            MessageParser parser = new MessageParser(msg);
            // MessageParser accepts only "call" and "return", so anything else here is a "return".
            if (parser.getType().equals("call")) {//调用Java端方法
                return handleCall(parser);
            } else {//JS调用结束,返回调用结果
                CallResult result = parser.getResponse();
                // This wakes the Java thread waiting in JsCaller.execute.
                proxyManager.dispatchResult(result);
                return null;
            }
        }
    }
}
