/*
 * Creates JDK dynamic proxies for Java interfaces whose methods run JavaScript functions, and
 * routes the page's answers back to the waiting calls. getProxy checks every parameter type
 * against a short allowed list. A name already used gets its cached proxy. Otherwise the new
 * proxy's handler creates and executes a JsCaller on the matching holder and returns its result.
 * dispatchResult passes each returned value to the holder waiting on that id.
 */
package com.garnonia.android.jsbridge;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 根据接口生成代理对象
 */
class ProxyManager {

    private WebView webView;

    private ParamTypeChecker validator;

    //包含了要代理的对象，他们是该接口方法的实现类
    private List<JsObjectHolder> holders = new ArrayList<JsObjectHolder>();

    private Map<String, JsObjectHolder.JsCaller> pendingCalls = new HashMap<String, JsObjectHolder.JsCaller>();

    ProxyManager(WebView webView) {
        this.webView = webView;
        validator = new ParamTypeChecker();
    }

    private JsObjectHolder findHolder(String name) {
        for (JsObjectHolder holder : holders) {
            if (holder.getName().equals(name)) {
                return holder;
            }
        }
        return null;
    }

    /**
     * 根据接口类型为它生成代理
     *
     * @param name     在JS端中的名字
     * @param iFace    要生成代理的接口类型
     */
    Object getProxy(final String name, Class iFace) {
        //检查接口中方法参数的类型，必须为基础类型
        if (!validator.checkMethods(iFace)) {
            throw new IllegalArgumentException("js has wrong type of parameter");
        }
        //从缓存中获取
        JsObjectHolder holder = findHolder(name);
        // A name already used returns the existing proxy regardless of iFace, so it implements the
        // interface given the first time.
        if (holder != null) {
            return holder.getTarget();//每个名字只有一个实例
        }
        //通过JDK动态代理，根据接口来创建对象
        Object proxy = Proxy.newProxyInstance
                (iFace.getClassLoader(), new Class[]{iFace}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The holder is found by name at call time, because it is added only after
                        // the proxy is created.
                        JsObjectHolder holder = findHolder(name);
                        if (holder == null) throw new IllegalStateException("");
                        //为调用的JavaScript方法创建一个JsCaller
                        JsObjectHolder.JsCaller caller = holder.newCaller(method.getName(), args);
                        //执行caller
                        caller.execute(webView);
                        // Proxy unboxes this for a primitive return type, so null there throws
                        // NullPointerException and a value of another type throws
                        // ClassCastException.
                        return caller.getResult();
                    }
                });
        //将接口实例添加到缓存中
        addHolder(name, iFace, proxy);
        return proxy;
    }


    /**
     * 用来将调用完JavaScript方法的结果返回给JAVA
     *
     * @param callResult 被调用的方法返回值
     */
    void dispatchResult(CallResult callResult) {
        // Ids come from one static counter, so at most one holder matches a given id.
        for (JsObjectHolder holder : holders) {
            if (holder.hasCaller(callResult.getId())) {
                holder.deliver(callResult.getId(), callResult.getValue());
            }
        }
    }

    /**
     * When the name is taken, returns false and keeps the existing holder.
     */
    boolean addHolder(JsObjectHolder holder) {
        for (JsObjectHolder existed : holders)
            if (existed.getName().equals(holder.getName()))
                return false;
        holders.add(holder);
        return true;
    }

    boolean addHolder(String name, Class iface, Object proxy) {
        return addHolder(new JsObjectHolder(name, iface, proxy));
    }


    /**
     * 检查接口方法参数的类型
     */
    private static class ParamTypeChecker {

        /**
         * Only these boxed types pass; primitive parameters such as double fail, because
         * double.class is not Double.class.
         */
        private Set<Class<?>> allowedTypes = new HashSet<Class<?>>();

        private ParamTypeChecker() {
            allowedTypes.add(Boolean.class);
            allowedTypes.add(Integer.class);
            allowedTypes.add(Long.class);
            allowedTypes.add(Float.class);
            allowedTypes.add(Double.class);
            allowedTypes.add(String.class);
        }

        //只允许以上几种类型的参数
        boolean isAllowed(Class<?> clazz) {
            return allowedTypes.contains(clazz);
        }

        /**
         * Checks every public method of the interface, inherited ones included. The first
         * disallowed parameter type fails the whole interface, and methods without parameters
         * always pass.
         */
        boolean checkMethods(Class iface) {
            Method[] methods = iface.getMethods();
            for (Method method : methods) {
                Class[] params = method.getParameterTypes();
                for (Class clazz : params) {
                    if (!isAllowed(clazz)) {
                        Logger.log(method.getName() + ", has invalid param type " + clazz.getName());
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
