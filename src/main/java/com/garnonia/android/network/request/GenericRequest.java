/*
 * A request with no fixed address whose reply is parsed into a BaseResponse; callers set the url
 * and any parameters.
 */
package com.garnonia.android.network.request;

import com.garnonia.android.response.BaseResponse;

public class GenericRequest extends BaseRequest {

    public GenericRequest() {
        super();
    }

    @Override
    protected Object parseResponse(String s) {
        return toBaseResponse(s);
    }

    protected BaseResponse toBaseResponse(String s) {
        return BaseResponse.empty().parse(s);
    }
}
