/*
 * Posts the default parameters plus any added ones to the face verification address and parses the
 * reply into a UserResponse. toUserResponse always returns a new object, so a reply body never
 * reaches onError and the callback must check the response itself.
 */
package com.garnonia.android.network.request;

import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.response.UserResponse;

public class FaceVerifyRequest extends BaseRequest {

    public FaceVerifyRequest() {
        super();
        setUrl(ApiUrls.faceVerifyUrl());
    }


    @Override
    protected Object parseResponse(String s) {
        return toUserResponse(s);
    }

    protected UserResponse toUserResponse(String s) {
        UserResponse response = new UserResponse();
        response.parse(s);
        return response;
    }
}
