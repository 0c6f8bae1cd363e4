/*
 * Posts to the image-to-text address and parses the reply into a TextArrayResponse. The parse
 * helper always returns a new object, so a reply body never leads to onError.
 */
package com.garnonia.android.network.request;

import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.response.TextArrayResponse;

public class OcrRequest extends BaseRequest {

    public OcrRequest() {
        super();

        setUrl(ApiUrls.imageTextConvertUrl());
    }


    @Override
    protected Object parseResponse(String s) {
        return toTextArrayResponse(s);
    }

    protected TextArrayResponse toTextArrayResponse(String s) {
        TextArrayResponse response = new TextArrayResponse();
        response.parse(s);
        return response;
    }
}
