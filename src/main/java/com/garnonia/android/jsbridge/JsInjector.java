/*
 * Builds and runs the page-side setup script. It puts the token into one JSON object, together
 * with each registered object's name, exported method names and callback specs. That JSON replaces
 * %init% in the js_init.js asset, and the result is evaluated in the WebView. Only objects
 * registered when inject runs are sent.
 */
package com.garnonia.android.jsbridge;

import android.content.res.Resources;
import android.os.Build;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:注入JavaScript
 */
final class JsInjector {

    private ObjectRegistry registry;

    private String token;

    public JsInjector(ObjectRegistry registry, String token) {
        this.registry = registry;
        this.token = token;
    }

    /**
     * 读取JavaScript code
     */
    private String readInitScript(Resources resources) {
        return AssetReader.readAsset(resources, "js_init.js");
    }

    /**
     * 替换所有的的参数
     *
     * @param object    所有的参数
     */
    private String buildInitScript(JSONObject object, Resources resources) {
        String script = readInitScript(resources);
        // A missing or unreadable js_init.js gives a null script, and this line then throws
        // NullPointerException out of inject.
        script = script.replace("%init%", object.toString());
        return script;
    }

    /**
     * 在WebView中执行脚本
     */
    private void runScript(WebView webView, String script) {
        // evaluateJavascript exists from KITKAT on; older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    private String buildScript(WebView webView) throws JSONException {
        JSONObject rootData = new JSONObject();
        // The result has the shape
        // {"token":…,"list":[{"name":"calculator","methods":["add"],"callbacks":{}}]}.
        rootData.put("token", token);
        JSONArray objList = new JSONArray();

        //遍历注册的每个对象
        for (Map.Entry<String, ExportedObject> entry : registry.objects.entrySet()) {
            ExportedObject object = entry.getValue();

            JSONObject jsObject = new JSONObject();
            //对象名称
            jsObject.put("name", object.getName());

            JSONArray methods = new JSONArray();
            String[] methodNames = object.getMethodNames();

            JSONObject callbacks = new JSONObject();
            for (String methodName : methodNames) {
                methods.put(methodName);
                // putOpt skips null, so only methods that declare a callback appear in callbacks.
                callbacks.putOpt(methodName, object.getCallbackName(methodName));
            }
            //对象提供的方法名称
            jsObject.put("methods", methods);
            jsObject.put("callbacks", callbacks);

            objList.put(jsObject);
        }
        rootData.put("list", objList);
        //读取JavaScript模板字符，并对其进行替换
        return buildInitScript(rootData, webView.getResources());
    }

    public void inject(WebView webView) throws JSONException {
        // The whole script is built before anything runs, so a JSONException while building leaves
        // the page untouched.
        String script = buildScript(webView);
        Logger.log("start load onCreate script");
        runScript(webView, script);
    }
}
