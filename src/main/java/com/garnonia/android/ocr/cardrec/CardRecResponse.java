/*
 * Parses a recognition reply. code, msg and request_id are copied when present, and every key of
 * every object in data.card is flattened into one string map. A parse error is logged and keeps
 * whatever was read before it, so isSuccess still depends on code and on how many fields got in.
 * cardType does not come from the JSON; the request sets it through setCardType.
 */
package com.garnonia.android.ocr.cardrec;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garnonia.android.util.Logger;

public class CardRecResponse {

    protected final String msgKey = "msg";
    protected final String codeKey = "code";
    protected final String requestIdKey = "request_id";
    protected final String dataKey = "data";
    protected final String cardKey = "card";

    private String code;
    private String msg;
    private JSONArray cardArray;
    private String requestId;
    private int cardType;

    private HashMap<String,String> fields=new HashMap<>();


    public CardRecResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has(codeKey)) {
                this.code = jsonObject.getString(codeKey);
            }
            if (jsonObject.has(msgKey)) {
                this.msg = jsonObject.getString(msgKey);
            }
            if (jsonObject.has(requestIdKey)) {
                this.requestId = jsonObject.getString(requestIdKey);
            }
            if (jsonObject.has(dataKey)) {
                // getString turns a nested object into its JSON text, so data is accepted either
                // as an object or as a string holding JSON, and is then parsed again.
                String dataString = jsonObject.getString(dataKey);
                JSONObject dataObject = new JSONObject(dataString);
                if (dataObject.has(cardKey)) {
                    cardArray = dataObject.getJSONArray(cardKey);
                    parseCardArray();
                }
            }
        } catch (Exception e) {
            Logger.log("json = " + result + " error=" + e.getMessage());
        }
    }

    public void setCardType(int cardType){
        this.cardType=cardType;
    }

    public boolean isSuccess() {
        // Needs code "0" and at least one field. For example, {"code":"0","data":{"card":[]}}
        // leaves the map empty and so gives false.
        return "0".equals(code) && fields.size() != 0;
    }

    public int getCardType(){
        return cardType;
    }

    /**
     * A key in a later card overwrites the same key from an earlier one, and values of any JSON
     * type are stored as their string form.
     */
    private void parseCardArray() throws JSONException {
        if (cardArray != null) {
            int len = cardArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject card = cardArray.getJSONObject(i);
                if (card!=null) {
                    JSONArray names = card.names();
                    if (names != null && names.length() > 0) {
                        for (int j = 0; j < names.length(); j++) {
                            String key=names.getString(j);
                            String value=card.getString(key);
                            fields.put(key,value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy; the info classes read it by label.
     */
    public HashMap<String,String> getFields(){
        return fields;
    }

}
