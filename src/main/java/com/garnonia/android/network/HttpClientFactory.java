/*
 * Builds OkHttp clients with 20-second connect and write timeouts and a 30-second read timeout.
 * getHttpClient keeps one shared client whose cookie jar sends no cookies but copies a long
 * rememberMe cookie into TokenStore. createClient makes a new client on each call that sends a
 * given token as the Cookie header.
 */
package com.garnonia.android.network;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.garnonia.android.TokenStore;
import com.garnonia.android.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

    private static OkHttpClient client;

    /**
     * Synchronized so concurrent first callers still share one client.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            //自己处理cookie--保存touken
            builder.cookieJar(new CookieJar() {
                // Keyed by host, so it holds one entry per server, not one per address.
                private final HashMap<String, List<Cookie>> cookieStore =
                        new HashMap<String, List<Cookie>>();

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    // No stored cookies are attached, so requests on this client carry cookies
                    // only when a Cookie header is set explicitly.
                    return Collections.emptyList();
                }

                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    Logger.info("saveFromResponse: " + url + " ,cookies: " + cookies.size());
                    for (Cookie cookie : cookies) {
                        // Only rememberMe values longer than 50 characters are saved as the token;
                        // shorter ones are ignored.
                        if (cookie.name().equals("rememberMe") && cookie.value().length() > 50) {
                            Logger.info("save NPL");
                            TokenStore.getInstance().saveToken(cookie.value());
                        }
                    }
                    // Each response replaces the list for its host rather than adding to it.
                    cookieStore.put(url.host(), cookies);
                }
            });

            client = builder.build();
        }
        return client;
    }


    /**
     * Each call builds a separate client with its own connection pool. The token string is sent
     * verbatim as the whole Cookie header value.
     */
    public static OkHttpClient createClient(final String token) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // Request customization: add request headers
                Request.Builder requestBuilder = request.newBuilder()
                        .header("Cookie", token);
                Request modifiedRequest = requestBuilder.build();
                return chain.proceed(modifiedRequest);
            }
        });
        return builder.build();
    }
}
