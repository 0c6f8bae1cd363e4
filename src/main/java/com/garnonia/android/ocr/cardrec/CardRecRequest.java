/*
 * Builds and signs a card recognition POST. getBody assembles the JSON from a fresh request id,
 * the card type, device info and the Base64 image, then signs it and stores the headers that
 * getHeaders hands back. Replies are parsed into a CardRecResponse stamped with this request's
 * card type and passed to the callback, if one is set. setImageBase64 and setCardType take effect
 * only if called before execute.
 */
package com.garnonia.android.ocr.cardrec;

import android.os.Build;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.garnonia.android.util.Logger;
import com.garnonia.android.ocr.config.ApiConfig;
import com.garnonia.android.ocr.codec.SignUtils;

/**
 * 请求封装类
 */
public class CardRecRequest extends BaseCardRecRequest {

    /**
     * Sent as a string in the body and copied onto each response; it defaults to 2.
     */
    private int cardType= 2;
    private String imageBase64;
    private com.d.a.h.a_2 headers;
    private JSONObject body;

    private CardRecCallback callback;

    private void signRequest(String body) {
        // The body's SHA-256 hex digest is what buildSignature receives as its body argument, so
        // the signature covers this exact JSON text.
        String requestSign = SignUtils.digestHex(body, "SHA-256");
        String timestamp =  Long.toString(System.currentTimeMillis());

        String url = "/biap/character/v1/cardrec";
        // A new header object on every call, so no header from an earlier request carries over.
        // The four names passed to a are the ones buildSignature requires.
        headers=new com.d.a.h.a_2();
        headers.a("Content-Type", "application/json;charset=utf-8");
        headers.a("X-Appid",  ApiConfig.getAppId());
        headers.a("X-Deviceid", "test_client");
        headers.a("X-Timestamp", timestamp);

        // The fixed path, not the full URL from getUrl, enters the signature, with an empty query
        // and headers.b passed as the header map.
        String signature = SignUtils.buildSignature("POST", url, "", headers.b, requestSign);
        signature = signature.toLowerCase();
        headers.a("Authorization", signature);
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }


    public void setCallback(CardRecCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onSuccess(String json) {
        Logger.log("parseResult: " + json); 
        if(callback!=null){
            // Parsed only when a callback is set, and stamped with the card type current at reply
            // time.
            CardRecResponse response=new CardRecResponse(json);
            response.setCardType(cardType);
            callback.onResult(response);
        }
    }

    @Override
    protected void onFailure(Throwable throwable) {
        if(callback!=null){
            // No message is passed on failure, and the throwable is dropped.
            callback.onError(null);
        }
    }

    @Override
    protected JSONObject getBody() {
        try {
            // Rebuilt on every call, so each call gets a new request_id and a new signature.
            body=new JSONObject();
            body.put("request_id", UUID.randomUUID());
            body.put("card_type", String.valueOf(cardType));

            // The device object is parsed from concatenated text, so a model name containing a
            // double quote makes this throw, ending the try early.
            JSONObject devicesObj = new JSONObject("{" +
                    "\"model\": \"" + Build.MODEL +
                    "\", \"version\": \"10.3.3\", \"plat\": \"1\"}");
            body.put("device", devicesObj);

            JSONObject fileObj = new JSONObject();
            fileObj.put("type", "jpg");
            fileObj.put("data", imageBase64);
            body.put("file", fileObj);

            signRequest(body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    @Override
    protected com.d.a.h.a_2 getHeaders() {
        return headers;
    }

    @Override
    protected String getUrl() {
        return ApiConfig.cardRecognitionUrl();
    }

    /**
     * After this, a reply that arrives is neither parsed nor delivered.
     */
    public void clearCallback() {
        callback=null;
    }
}
