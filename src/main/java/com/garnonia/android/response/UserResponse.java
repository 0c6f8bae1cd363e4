/*
 * A reply whose JSON-object returnData is parsed into a UserInfo; any other returnData leaves user
 * null, and UserInfo.fromJson can also return null.
 */
package com.garnonia.android.response;

import org.json.JSONObject;

public class UserResponse extends BaseResponse {

    private UserInfo user;

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    @Override
    public void onReturnData(Object obj) {
        if (obj instanceof JSONObject) {
            setUser(UserInfo.fromJson((JSONObject) obj));
        }
    }
}
