/*
 * A login reply that counts as successful only when the flag is a plain Y and the message decrypts
 * to a fixed success text; its returnData is ignored.
 */
package com.garnonia.android.response;

import com.garnonia.android.util.CodeUtil;

public class LoginResponse extends BaseResponse {

    @Override
    public void onReturnData(Object returnData) {
    }
    @Override
    public boolean isSuccess() {
        return "Y".equals(resultFlag) && "登录成功".equals(CodeUtil.decrypt(this.message));
    }
}
