// Stand-in for the POST request of the HTTP helper library com.d.a (not served): sends the JSON
// body with the given headers through the given OkHttp client and reports to the callback on the
// main thread.
package com.d.a.i;

import android.os.Handler;
import android.os.Looper;

import com.d.a.c.c_2;
import com.d.a.h.d_2;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class a_2<T> {

    private final String url;
    private OkHttpClient client;
    private com.d.a.h.a_2 headers;
    private JSONObject body;

    public a_2(String url) {
        this.url = url;
    }

    public a_2<T> a(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public a_2<T> a(com.d.a.h.a_2 headers) {
        this.headers = headers;
        return this;
    }

    public a_2<T> a(JSONObject body) {
        this.body = body;
        return this;
    }

    public void a(final c_2 callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        String contentType = "application/json;charset=utf-8";
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.b.entrySet()) {
                if (header.getKey().equalsIgnoreCase("Content-Type")) {
                    contentType = header.getValue();
                } else {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        builder.post(RequestBody.create(MediaType.parse(contentType), body.toString()));
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final d_2<String> response = new d_2<>(-1, e, null);
                main.post(() -> callback.c(response));
            }

            @Override
            public void onResponse(Call call, Response r) throws IOException {
                String text = r.body().string();
                final d_2<String> response = r.isSuccessful() ? new d_2<>(r.code(), null, text)
                        : new d_2<>(r.code(), new IOException("HTTP " + r.code() + " " + text), text);
                main.post(() -> {
                    if (response.b() == null) {
                        callback.b(response);
                    } else {
                        callback.c(response);
                    }
                });
            }
        });
    }
}
