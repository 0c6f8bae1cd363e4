/*
 * Wraps one Java object registered for JavaScript. At construction it scans the object's own
 * declared methods for JsInterfaceMethod, keeps the public ones by name and records their callback
 * specs. Setup errors throw from the constructor: a non-public method, a duplicate name, or a
 * callback on a non-String method. A page request becomes a MethodCall through newCall.
 * MethodCall.call checks the token and then invokes the matching method reflectively, keeping
 * either a ReturnValue or an ErrorResult. getMethodNames and getCallbackName supply the data that
 * JsInjector sends to the page.
 */
package com.garnonia.android.jsbridge;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 对一个被注册的JAVA对象的封装
 */
class ExportedObject<T> {

    private String name;

    private T target;

    /**
     * Annotated public methods, unique by name; stays null when the target has none.
     */
    private Method[] methods;

    /**
     * Method name to callback spec; stays null when no annotated method declares a callback.
     */
    private Map<String, String> callbacks;

    public ExportedObject(String name, T target) {
        this.name = name;
        this.target = target;
        scanMethods();
    }

    /**
     * 反射调用target的Method
     *
     * @param methodName 通过method名称
     * @param parameters 方法的参数
     * @return 方法的返回值，或者是ErrorResult
     */
    private Object invoke(String methodName, Object[] parameters) {
        if (methods == null) {
            return new ErrorResult("method interfaces is null");
        }
        Method targetMethod = null;
        //根据方法名找到要反射调用的方法
        for (Method method : methods) {
            // The lookup uses the name only, which is unambiguous because scanMethods rejects
            // duplicate names. Argument count and types are checked only when Method.invoke runs.
            if (method.getName().equals(methodName)) {
                targetMethod = method;
                break;
            }
        }
        //没有找到要调用的方法
        if (targetMethod == null)
            return new ErrorResult(methodName + " not found");
        try {
            //返回方法的参数
            Class<?>[] typeList = targetMethod.getParameterTypes();
            //无参数的情况,直接反射调用即可
            if (typeList.length == 0 && parameters == null) {
                // If the method takes arguments but none were sent, the later invoke call throws,
                // and the catch turns that into an ErrorResult.
                return targetMethod.invoke(target);
            }
            //JAVA方法想要传递Object[]参数，需要进行包装
            //参考下面的例子，如果方法签名为testMethod(Object[] arr)那么传递的参数必须为如下形式
            //invoke(obj,new Object[]{new Object[]{}})
            if (typeList.length == 1 && typeList[0] == Object[].class) {
                // For a method taking one Object[], the sent values are packed into that single
                // argument. No values gives the method null. A single value 5 becomes new
                // Object[]{5}. The values 1 and "a" become one Object[]{1, "a"}. A single value
                // that is already an Object[] is passed unchanged.
                if (parameters == null) {
                    parameters = new Object[1];
                } else if (parameters.length == 1 && !(parameters[0] instanceof Object[])) {
                    parameters[0] = new Object[]{parameters[0]};
                } else if (parameters.length > 1) {
                    Object[] parArr = new Object[parameters.length];
                    for (int i = 0, len = parameters.length; i < len; i++) {
                        parArr[i] = parameters[i];
                    }
                    parameters = new Object[]{parArr};
                }
            }
            return targetMethod.invoke(target, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.getMessage());
            // Any failure here, including a wrong argument count or type or an exception thrown
            // inside the target, reaches the page as an ErrorResult instead of propagating.
            return new ErrorResult("Invocation Exception :" + e.getMessage());
        }
    }

    /**
     * Throws on the first annotated method whose name was already accepted, so two annotated
     * overloads stop construction.
     */
    private void checkDuplicate(List<Method> methodList, String newMethodName) {
        for (Method existed : methodList) {
            if (existed.getName().equals(newMethodName))
                throw new IllegalStateException("Already has the method : " + existed.getName());
        }
    }

    //遍历所有带有@JsInterfaceMethod的方法。
    private void scanMethods() {
        // getDeclaredMethods includes non-public methods and excludes inherited ones, so annotated
        // methods declared in a superclass are never exported.
        Method[] declaredMethods = target.getClass().getDeclaredMethods();
        List<Method> methodList = new ArrayList<Method>();
        for (Method method : declaredMethods) {
            JsBridge.JsInterfaceMethod interfaceMethod = method.getAnnotation(JsBridge.JsInterfaceMethod.class);
            if (interfaceMethod != null) {
                int modifiers = method.getModifiers();
                //只允许拥有JsInterfaceMethod标签的公共的方法被JavaScript调用
                if (!Modifier.isPublic(modifiers))
                    throw new IllegalStateException("Export method [" + method.getName() + "] must have public modifier ,but " + Modifier.toString(modifiers));
                //为该方法取消Java语言访问检查
                method.setAccessible(true);
                //不允许重名的方法
                checkDuplicate(methodList, method.getName());
                // A non-empty callback requires a String return type, because that return value is
                // what MethodCall passes into the CallbackSpec.
                String callback = interfaceMethod.callback();
                if (!TextUtils.isEmpty(callback)) {
                    //返回值为String
                    if (method.getReturnType() != String.class) {
                        throw new RuntimeException("callback method must have String return value");
                    }
                    if (callbacks == null) callbacks = new HashMap<String, String>();
                    callbacks.put(method.getName(), interfaceMethod.callback());
                }
                //添加到集合中
                methodList.add(method);
            }
        }
        // An object with no annotated methods leaves methods null rather than an empty array.
        if (!methodList.isEmpty())
            methods = methodList.toArray(new Method[methodList.size()]);
    }

    /**
     * Each request gets a fresh MethodCall carrying the token from the page's message, which
     * call() later compares with the token it is given.
     */
    MethodCall newCall(CallRequest call) {
        return new MethodCall(this, call.getToken(), call.getMethod(), call.getParameters(), call.getCallback());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for methods without a callback; JsInjector uses putOpt, so such methods get no
     * entry in the page's callbacks.
     */
    public String getCallbackName(String methodName) {
        if (callbacks != null && callbacks.containsKey(methodName))
            return callbacks.get(methodName);
        return null;
    }

    //提供给JS要调用的方法的名称
    public String[] getMethodNames() {
        if (methods == null) return new String[0];
        String[] methodNames = new String[methods.length];
        for (int i = 0; i < methodNames.length; i++) {
            methodNames[i] = methods[i].getName();
        }
        return methodNames;
    }

    /**
     * 调用被调用的Java方法
     */
    static class MethodCall {

        /**
         * Set by the first call(); a second call throws, so one request runs at most once.
         */
        private boolean called;//控制方法只被调用一次

        private ExportedObject exportedObject;

        private String authToken;//调用的令牌

        private String methodName;//要调用的Java方法的名字

        private Object[] args;//JAVA方法的参数

        private String callbackName;//回调方法的名字

        private CallbackSpec callbackSpec;//回调Spec

        private ReturnValue result;//正常返回值

        private ErrorResult error;//异常返回值

        MethodCall(ExportedObject exportedObject, String authToken, String methodName, Object[] args, String callbackName) {
            this.exportedObject = exportedObject;
            this.authToken = authToken;
            this.methodName = methodName;
            this.args = args;
            this.callbackName = callbackName;
        }

        public ErrorResult getError() {
            return error;
        }

        /**
         * A token mismatch throws before anything is invoked. After a successful check, exactly
         * one of result or error is set.
         */
        public void call(String authToken) {
            if (called) throw new RuntimeException("can call only once");
            if (!this.authToken.equals(authToken)) throw new RuntimeException("authToken not match");
            called = true;
            Logger.log("call java method <" + methodName + "> , parameters : " + Arrays.toString(args));
            Object executeResult = exportedObject.invoke(methodName, args);
            if (executeResult instanceof ErrorResult) {//调用异常
                Logger.log("call error");
                error = (ErrorResult) executeResult;
            } else {//调用正常返回
                Logger.log("call ok result = " + executeResult);
                // A void or null-returning method still yields a ReturnValue holding null, so
                // getResult is non-null whenever getError is null. String.valueOf then turns that
                // null into the text "null" for the callback.
                result = new ReturnValue(executeResult);
                //处理回调
                if (callbackName != null)
                    callbackSpec = new CallbackSpec(callbackName, String.valueOf(result.getValue()));
            }
        }

        public ReturnValue getResult() {
            return result;
        }
    }

    /**
     * 回调的解析
     */
    static class CallbackSpec {

        private String objName;

        private String methodName;

        private String value;

        CallbackSpec(String callbackSpec, String value) {
            //解析 对象名->方法名
            String[] names = callbackSpec.split("->");
            // The spec is split on "->": "ui->onDone" gives objName "ui" and methodName "onDone".
            // A spec without "->" makes names[1] throw ArrayIndexOutOfBoundsException.
            this.objName = names[0];
            this.methodName = names[1];
            this.value = value;
        }
    }

    /**
     * 被调用的JAVA方法的返回值的封装
     */
    static class ReturnValue {
        private Object value;

        ReturnValue(Object value) {
            this.value = value;
        }

        Object getValue() {
            return value;
        }
    }

    /**
     * 异常结果的封装
     */
    static class ErrorResult {

        private String message;

        public ErrorResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }


}
