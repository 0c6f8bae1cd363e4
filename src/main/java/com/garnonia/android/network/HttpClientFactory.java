package com.garnonia.android.network;

import c.aa;
import c.ac;
import c.l;
import c.m;
import c.t;
import c.u;
import c.x;

import com.garnonia.android.TokenStore;
import com.garnonia.android.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builds the shared HTTP client and per-token clients with 20s, 20s and 30s timeouts.
 */
public class HttpClientFactory {

    private static x client;

    /**
     * Synchronized so concurrent first calls cannot build two shared clients.
     */
    public static synchronized x getHttpClient() {
        if (client == null) {
            x.a_2 builder = new x.a_2();
            builder.a(20, TimeUnit.SECONDS);
            builder.c(20, TimeUnit.SECONDS);
            builder.b(30, TimeUnit.SECONDS);
            //自己处理cookie--保存touken
            builder.a(new m() {
                private final HashMap<t, List<l>> cookieStore =
                        new HashMap<t, List<l>>();

                @Override
                public List<l> a(t url) {
                    // No cookies are ever sent on requests from this client; received cookies are
                    // only recorded.
                    return Collections.emptyList();
                }

                @Override
                public void a(t url, List<l> cookies) {
                    Logger.info("saveFromResponse: " + url + " ,cookies: " + cookies.size());
                    for (l cookie : cookies) {
                        // Only a "rememberMe" cookie whose value is longer than 50 characters is
                        // saved as the token.
                        if (cookie.a().equals("rememberMe") && cookie.b().length() > 50) {
                            Logger.info("save NPL");
                            TokenStore.getInstance().saveToken(cookie.b());
                        }
                    }
                    cookieStore.put(url, cookies);
                }
            });

            client = builder.a();
        }
        return client;
    }


    /**
     * A new client each call: every request carries the given token as its Cookie header.
     */
    public static x createClient(final String token) {
        x.a_2 builder = new x.a_2();
        builder.a(20, TimeUnit.SECONDS);
        builder.c(20, TimeUnit.SECONDS);
        builder.b(30, TimeUnit.SECONDS);

        builder.a(new u() {
            @Override
            public ac a(u.a_2 chain) throws IOException {
                aa request = chain.a();
                // Request customization: add request headers
                aa.a_2 requestBuilder = request.e()
                        .b("Cookie", token);
                aa modifiedRequest = requestBuilder.a();
                return chain.a(modifiedRequest);
            }
        });
        return builder.a();
    }
}
