/*
 * Tracks one JavaScript object that a Java interface proxy forwards to, plus the calls to it that
 * are still waiting. A proxy call creates a JsCaller. Its execute registers it under a fresh hex
 * id and builds a script from the js_caller.js asset and the call's arguments. The script runs on
 * the WebView's UI thread, and execute then waits up to one second. Answers reach deliver, which
 * looks up the caller by id in the shared callers map and calls setResult.
 */
package com.garnonia.android.jsbridge;

import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 用于管理 Proxy 对象，Java调用JavaScript方法通过{@link #callers}进行管理
 */
class JsObjectHolder {

    private String name;

    private String className;

    /**
     * The proxied interface; findParamTypes reads parameter types from it.
     */
    private Class clazz;

    private Object target;

    private Map<String, JsCaller> callers;


    JsObjectHolder(String name, Class clazz, Object target) {
        this.name = name;
        this.clazz = clazz;
        this.className = clazz.getName();
        this.target = target;
        // The caller's thread adds and removes calls while the bridge's thread delivers results.
        callers = new ConcurrentHashMap<String, JsCaller>();
    }


    /**
     * 根据方法的名字来查找参数的类型
     */
    private Class[] findParamTypes(String methodName) {
        // getMethods includes inherited public methods. The first name match wins, so overloads
        // are not told apart, and null means the name was not found.
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                return method.getParameterTypes();
            }
        }
        return null;
    }

    /**
     * 创建一个JsCaller
     */
    JsCaller newCaller(String methodName, Object[] parameters) {
        return new JsCaller(this, methodName, parameters);
    }

    String getName() {
        return name;
    }

    /**
     * 将JavaScript执行的结果交给对应的调用
     *
     * @param id     调用的唯一标记
     * @param result 执行结果
     */
    void deliver(String id, Object result) {
        // An id without a registered caller, such as one whose wait already ended, is ignored.
        JsCaller caller = callers.get(id);
        if (caller != null) {
            caller.setResult(result);
        }
    }

    /**
     * 是否有该id对应的调用
     */
    boolean hasCaller(String id) {
        return callers.containsKey(id);
    }

    /**
     * 返回代理对象
     */
    Object getTarget() {
        return target;
    }


    /**
     * 封装了Java调用JavaScript方法
     */
    static class JsCaller {

        /**
         * Static, so ids come from one counter for all holders: the first call gets "1", the tenth
         * "a".
         */
        private static final AtomicLong lastId = new AtomicLong();

        private JsObjectHolder holder;

        private final String id;//本次调用的唯一标记

        private Object result;//该JavaScript方法执行的结果

        private String method;//要调用的JavaScript方法

        private Object[] args;//方法参数

        private CountDownLatch latch = new CountDownLatch(1);

        private volatile boolean done;

        JsCaller(JsObjectHolder holder, String method, Object[] args) {
            this.holder = holder;
            this.id = Long.toHexString(lastId.incrementAndGet());
            this.method = method;
            this.args = args;
        }

        /**
         * 获取要执行的JavaScript代码
         */
        private String buildScript(Resources resources) {
            String script = AssetReader.readAsset(resources, "js_caller.js");
            //获取该方法参数的类型
            Class[] paramTypes = holder.findParamTypes(method);
            //传入的参数个数和方法参数个数不匹配
            if (args != null && paramTypes != null && paramTypes.length != args.length)
                throw new IllegalArgumentException("wrong parameters number");
            // An empty or missing asset makes buildScript return null.
            if (!TextUtils.isEmpty(script)) {
                script = script.replace("%code%", buildCode(paramTypes));
                //起的id是个字符串，所以要给该字符串加引号
                script = script.replace("%id%", "\"" + this.id + "\"");
            } else
                return null;
            return script;
        }

        /**
         * 根据调用的方法和参数生成执行JavaScript的脚本，String类型的参数值作为JSON文本写入字符串字面量并由JSON.parse解析，再用JSON.stringify包装，其他参数值原样写入
         * <p>例如方法 cc(String a, Float b)，参数为 x 和 2.2，生成:</p>
         * <ul>
         * <li>var arg0=JSON.parse("x");</li>
         * <li>var arg1=2.2;</li>
         * <li>var returnValue = obj.cc(JSON.stringify(arg0),arg1);</li>
         * <li>var methodName = "cc";</li>
         * </ul>
         *
         * <p>没有参数的方法 cc()</p>
         * <ul>
         * <li>var returnValue = obj.cc();</li>
         * <li>var methodName = "cc";</li>
         * </ul>
         */
        private String buildCode(Class[] paramTypes) {
            // Example: on holder test, add(Double a, Double b) called with 1.0 and 2.0 gives "var
            // arg0=1.0; var arg1=2.0; var returnValue = test.add(arg0,arg1); var methodName =
            // \"add\";".
            StringBuilder builder = new StringBuilder();
            String params = "";
            for (int i = 0; i < paramTypes.length; i++) {
                Class type = paramTypes[i];
                Object value = this.args[i];
                builder.append("var").append(" ").append("arg").append(i).append("=").append(toScriptValue(type, value)).append(";\n");
                if (type == String.class) {
                    params = params + "JSON.stringify(" + "arg" + i + ")";
                } else {
                    params = params + "arg" + i;
                }
                if (i != paramTypes.length - 1)
                    params = params + ",";
            }
            builder.append("var returnValue = ").append(holder.getName()).append(".").append(method)
                    .append("(").append(params)
                    .append(");\n")
                    .append("var methodName = \"" + method + "\";");
            return builder.toString();
        }

        private static String toScriptValue(Class type, Object value) {
            // A String value is embedded as a JS string literal by JSONObject.quote and passed to
            // JSON.parse, so the page reads it as JSON text. Other values, and null, use
            // String.valueOf: 2.2f gives 2.2 and null gives null.
            if (type == String.class && value != null) {
                return "JSON.parse(" + JSONObject.quote(String.valueOf(value)) + ")";
            }
            return String.valueOf(value);
        }

        /**
         * 等待执行的结果
         */
        private void waitForResult() {
            Logger.log("start wait");
            // Polls the volatile done flag in a tight loop for at most 1000 ms. When nothing
            // arrives in time, result stays null and the proxy call returns null.
            long time = System.currentTimeMillis();
            //最多等待1秒钟
            while (System.currentTimeMillis() - time < 1000) {
                if (done) break;
            }
            Logger.log("end wait");
        }

        /**
         * @return 获取该JavaScript方法执行后返回的值
         */
        Object getResult() {
            return result;
        }


        void execute(final WebView webView) {
            // Executing the same JsCaller again while it is still registered throws.
            if (holder.callers.containsKey(this.id))
                throw new IllegalStateException();
            // Registered before the script runs, so an answer that comes at once finds the call.
            holder.callers.put(this.id, this);
            // WebView methods must be called on its UI thread. From the main thread the script is
            // built and run at once; any other thread posts the work to the WebView and goes
            // straight on to wait.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //获取要执行的JavaScript脚本
                String script = buildScript(webView.getResources());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:" + script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            //ignore
                        }
                    });
                } else {
                    webView.loadUrl("javascript:" + script);
                }
                Logger.log("caller script on main UI  : " + script);
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        //获取要执行的JavaScript脚本
                        String script = buildScript(webView.getResources());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript("javascript:" + script, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    //ignore
                                }
                            });
                        } else {
                            webView.loadUrl("javascript:" + script);
                        }
                        Logger.log("caller script : " + script);
                    }
                });
            }
            waitForResult();
            // After removal, deliver no longer finds this id, so a late answer is ignored.
            holder.callers.remove(this.id);
        }

        void setResult(Object result) {
            Logger.log("get result");
            // The result is set before done, so the waiting thread that sees done also sees it.
            this.result = result;
            done = true;
            latch.countDown();
        }
    }
}
