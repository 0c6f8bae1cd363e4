/*
 * Holds the common fields of a server reply (result flag, message, session id, return data and the
 * raw JSON) and fills them from a JSON string. parse reads each known key only when it is present
 * and passes any returnData to the onReturnData hook, which subclasses override to turn it into
 * typed data. isSuccess accepts a plain Y as it is, and decrypts any other flag with CodeUtil
 * before comparing it with Y. The static factories and chainable setters build replies without
 * parsing, and toJson writes back the result flag, message and return data.
 */
package com.garnonia.android.response;

import com.garnonia.android.util.Logger;
import com.garnonia.android.util.CodeUtil;

import org.json.JSONObject;

public class BaseResponse {
    String resultFlag;
    String message;
    String sessionId;
    Object returnData;
    String rawJson;

    public BaseResponse() {

    }

    public BaseResponse(String code) {
        resultFlag = code;
    }

    public static BaseResponse create(String code) {
        return new BaseResponse(code);
    }

    public static BaseResponse empty() {
        return new BaseResponse();
    }

    protected void onReturnData(Object returnData) {
        //这一块儿 由子类去处理
    }

    public BaseResponse setReturnData(Object returnData) {
        this.returnData = returnData;
        return this;
    }

    public BaseResponse setResultFlag(String resultFlag) {
        this.resultFlag = resultFlag;

        return this;
    }


    public BaseResponse setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public BaseResponse parse(String json) {
        // The raw text is stored before parsing, so it stays available even when the JSON is
        // malformed.
        rawJson = json;

        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("resultFlag")) {
                resultFlag = jsonObject.getString("resultFlag");
            }

            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }

            if (jsonObject.has("sessionId")) {
                sessionId = jsonObject.getString("sessionId");
            }

            if (jsonObject.has("returnData")) {
                returnData = jsonObject.get("returnData");
                // The subclass hook runs only when the key exists, and any exception it throws is
                // caught below and logged.
                onReturnData(returnData);
            }
        } catch (Exception e) {
            // Errors are only logged, and the reply is still returned with whatever fields were
            // read before the failure.
            Logger.log("parse failed  e=" + e.getClass().getName());
        }

        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isSuccess() {
        String resultFlag = this.resultFlag;
        // 不是 Y/N 的标志先转换再判断
        if (!"Y".equals(resultFlag) && !"N".equals(resultFlag)) {
            resultFlag = CodeUtil.decrypt(this.resultFlag);
        }
        return "Y".equals(resultFlag);
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getRawJson() {
        return rawJson;
    }

    /**
     * sessionId and rawJson are not written back.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resultFlag", resultFlag);
            jsonObject.put("message", message);
            jsonObject.put("returnData", returnData);
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }

        return jsonObject;
    }

    public String toJsonString() {
        return toJson().toString();
    }
}
