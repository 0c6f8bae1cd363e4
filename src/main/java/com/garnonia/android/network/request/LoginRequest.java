/*
 * Posts the login form with rememberMe set as both a header and a parameter. On the shared client,
 * the factory's cookie jar saves a long rememberMe cookie from the reply to TokenStore.
 */
package com.garnonia.android.network.request;

import com.garnonia.android.MyApplication;
import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.response.LoginResponse;

public class LoginRequest extends BaseRequest {

    public LoginRequest() {
        super();

        headers.put("rememberMe", "true");
        addParam("rememberMe", "true");

        setUrl(ApiUrls.loginUrl());
    }


    @Override
    protected Object parseResponse(String s) {
        return toLoginResponse(s);
    }

    /**
     * registrationID is read again just before sending, since it may have arrived after
     * construction; if it is still empty, addParam keeps the constructor's value.
     */
    @Override
    public void execute() {
        addParam("registrationID", MyApplication.getRegistrationId());//更新regid
        super.execute();
    }

    protected LoginResponse toLoginResponse(String s) {
        LoginResponse response = new LoginResponse();
        response.parse(s);
        return response;
    }
}
