/*
 * Checks how BaseResponse and LoginResponse read resultFlag, which may come plain or encrypted
 * with CodeUtil.
 */
package com.garnonia.android.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnonia.android.util.CodeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseResponseTest {

    /**
     * Builds a minimal answer with the given flag, message "m" and sessionId "s1".
     */
    private static BaseResponse parse(String flag) throws Exception {
        return new BaseResponse().parse(new JSONObject().put("resultFlag", flag)
                .put("message", "m").put("sessionId", "s1").toString());
    }

    @Test
    public void plainAndEncryptedFlags() throws Exception {
        BaseResponse yes = parse("Y");
        assertTrue(yes.isSuccess());
        assertEquals("s1", yes.getSessionId());
        assertFalse(parse("N").isSuccess());
        assertTrue(parse(CodeUtil.encrypt("Y")).isSuccess());
        assertFalse(parse(CodeUtil.encrypt("N")).isSuccess());
        // Any flag other than Y, whether plain, encrypted or unreadable, counts as failure.
        assertFalse(parse("garbage").isSuccess());
    }

    @Test
    public void loginNeedsPlainYAndEncryptedSuccessMessage() throws Exception {
        // LoginResponse also needs the encrypted success message, so a plain Y with a different
        // encrypted message is not success.
        String ok = new JSONObject().put("resultFlag", "Y").put("message", CodeUtil.encrypt("登录成功")).toString();
        assertTrue(new LoginResponse().parse(ok).isSuccess());
        String wrong = new JSONObject().put("resultFlag", "Y").put("message", CodeUtil.encrypt("密码错误")).toString();
        assertFalse(new LoginResponse().parse(wrong).isSuccess());
    }
}
