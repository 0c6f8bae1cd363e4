/*
 * Base for the app's form requests. The constructor fills device and app parameters, subclasses
 * set the address and the parse step, and execute sends the request asynchronously.
 * ResponseCallback reads the body on OkHttp's thread, then parses it and calls ResultCallback on
 * the main thread, so parseResponse and the callbacks run there. GET puts the parameters in the
 * query string, POST sends them as a form body, and subclasses may replace sendPost.
 */
package com.garnonia.android.network.request;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.garnonia.android.MyApplication;
import com.garnonia.android.util.DeviceInfo;
import com.garnonia.android.util.Logger;
import com.garnonia.android.network.HttpClientFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Set;

public abstract class BaseRequest<D> {


    /**
     * Sent with every request. The constructor puts seven device and app values here, which
     * subclasses and addParam can overwrite.
     */
    protected HashMap<String, String> params = new HashMap<>();
    protected HashMap<String, String> headers = new HashMap<>();
    private String url;
    protected OkHttpClient client;
    private ResultCallback<D> callback;
    /**
     * Posts results to the main looper, so callbacks can touch views.
     */
    private Handler mainHandler;

    /**
     * Default parameters are put directly, bypassing addParam's emptiness check.
     */
    public BaseRequest() {
        client = HttpClientFactory.getHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());

        params.put("mac", DeviceInfo.getDeviceId());
        params.put("versionName", MyApplication.getVersionName());
        params.put("registrationID", MyApplication.getRegistrationId());
        params.put("clientType", "ANDROID");
        params.put("brand", DeviceInfo.getBrand());
        params.put("model", DeviceInfo.getModel());
        params.put("package", MyApplication.getAppPackageName());


        headers.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
    }

    /**
     * header() replaces any earlier value, so each name is sent once with its map value.
     */
    private void applyHeaders(Request.Builder builder) {
        for (String name : headers.keySet()) {
            builder.header(name, headers.get(name));
        }
    }


    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void setCallback(ResultCallback<D> callback) {
        this.callback = callback;
    }

    protected abstract D parseResponse(String s);

    enum HttpMethod {
        GET, POST,
    }


    public interface ResultCallback<D> {
        void onSuccess(D data);

        void onError(String msg, int errorCode);
    }

    /**
     * Empty keys or values are skipped, so this can neither send an empty value nor clear a
     * default; a non-empty value replaces an existing one.
     */
    public void addParam(String key, String val) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (TextUtils.isEmpty(val)) {
            return;
        }
        params.put(key, val);
    }

    private void logParams() {
        Logger.log("=== request params begin===");
        Logger.log("request url = " + getUrl());
        Set<String> keys = params.keySet();
        for (String key : keys) {
            Logger.log(key + " = " + params.get(key));
        }
        Logger.log("=== request params end===");
    }

    protected String getUrl() {
        return url;
    }

    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * An empty url or a null method throws. A url that java.net.URL cannot parse is reported as
     * onError with code 44, and nothing is sent. Parameters are logged before these checks.
     */
    public void execute() {
        String url = getUrl();
        logParams();

        if (TextUtils.isEmpty(url)) {
            throw new InvalidParameterException("url is empty!");
        }
        if (!isValidUrl(url)) {
            if (callback != null) {
                callback.onError("url 不合法", 44);
            }
            return;
        }

        HttpMethod method = getMethod();
        if (method == null) {
            throw new InvalidParameterException("request method is null");
        }
        switch (method) {
            case GET:
                sendGet(url);
                break;
            case POST:
                sendPost(url);
                break;
        }
    }

    /**
     * Each parameter becomes one form field. The call is enqueued, so this returns before the
     * response arrives.
     */
    protected void sendPost(String url) {
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(builder.build());
        applyHeaders(requestBuilder);

        client.newCall(requestBuilder.build()).enqueue(new ResponseCallback());
    }


    /**
     * Only checks that java.net.URL accepts the string, which needs a protocol it knows;
     * "login/appLogin" without a scheme returns false.
     */
    private boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }


    private void sendGet(String url) {
        String body = buildQueryString();
        Logger.log("body==" + body);
        String httpUrl = url;
        // With no parameters the query string is empty and the url is used unchanged, without a
        // trailing "?".
        if (!TextUtils.isEmpty(body)) {
            httpUrl = url + "?" + body;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        applyHeaders(builder);
        client.newCall(builder.build()).enqueue(new ResponseCallback());
    }

    /**
     * Keys and values are URL encoded; for {a=1, b=2} this gives "a=1&b=2", in HashMap order.
     */
    private String buildQueryString() {
        StringBuilder builder = new StringBuilder();
        Set<String> keys = params.keySet();
        int size = keys.size();
        int i = 0;
        for (String key : keys) {
            builder.append(Uri.encode(key));
            builder.append("=");
            builder.append(Uri.encode(params.get(key)));
            // The separator goes after every pair except the last, so there is no trailing "&".
            if (i != size - 1) {
                builder.append("&");
            }
            i++;
        }
        return builder.toString();
    }


    protected class ResponseCallback implements Callback {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Logger.log("===== response Success begin ====");
            if (callback != null) {
                // The body is read (and closed) whether the response came from the network or a cache.
                String body = response.body().string();

                Logger.log("body : " + body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        D data = parseResponse(body);
                        // A null parse result becomes onError with code -1.
                        if (data == null) {
                            callback.onError("response body parse failed", -1);
                        } else {
                            callback.onSuccess(data);
                        }
                    }
                });

            } else {
                Logger.log(" response callback is null ");
                // Closed here because the body is not read on this path.
                response.close();
            }
            Logger.log("===== response Success end ====");
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            Logger.log("===== response Failed begin ====");
            Logger.log("failed message : " + e.getMessage());
            Logger.log("===== response Failed end ====");
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError("请求失败!", -1);
                    }
                });
            }
        }
    }
}
