/*
 * Sends one card recognition call. execute reads the URL, body and headers from the subclass
 * hooks, then passes them, the client from HttpClientFactory and a response handler to the chained
 * com.d.a calls. The handler logs each result and forwards it to onSuccess or onFailure.
 * Subclasses must have their headers ready once getBody returns, because getBody is called first.
 */
package com.garnonia.android.ocr.cardrec;

import org.json.JSONObject;

import com.garnonia.android.util.Logger;
import com.garnonia.android.network.HttpClientFactory;

public abstract class BaseCardRecRequest {

    public void execute(){
        final String url=getUrl();
        // A null or empty URL throws before any body is built.
        if (url==null||url.isEmpty()){
            throw new RuntimeException("URL is null or empty");
        }
        // getBody runs before getHeaders. CardRecRequest signs the body inside getBody, so
        // swapping these two calls would send the previous request's headers, or null.
        JSONObject body=getBody();
        com.d.a.h.a_2 headers=getHeaders();

        com.d.a.a_2.<String>a(url).a(HttpClientFactory.getHttpClient())
                .a(headers)
                .a(body)
                .a(new com.d.a.c.c_2() {
                    @Override
                    public void b(com.d.a.h.d_2<String> response) {
                        super.b(response);
                        Logger.log("URL:"+url+"结果:"+response.a());
                        onSuccess(response.c());
                    }

                    @Override
                    public void c(com.d.a.h.d_2<String> response) {
                        Logger.log("URL:"+url+"结果:"+response.b());
                        onFailure(response.b());
                    }

                });
    }

    protected abstract void onSuccess(String json);

    protected abstract void onFailure(Throwable throwable);

    protected abstract JSONObject getBody();

    protected abstract com.d.a.h.a_2 getHeaders();

    protected abstract String getUrl();
}
