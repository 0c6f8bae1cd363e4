/*
 * Parses one JSON message from the page into a CallRequest (type "call") or a CallResult (type
 * "return"). getType tells which getter holds the data. JSON errors and unknown types surface as
 * RuntimeException from the constructor.
 */
package com.garnonia.android.jsbridge;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class MessageParser {

    private String raw;

    private String type;

    private CallResult response;

    private CallRequest request;

    MessageParser(String raw) {
        this.raw = raw;
        try {
            parse(raw);
        } catch (JSONException e) {
            Logger.log("" + e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }

    private void parse(String raw) throws JSONException {
        JSONObject object = new JSONObject(raw);
        // A missing type key throws JSONException; a non-string type throws ClassCastException.
        String type = (String) object.get("type");
        if (!"return".equals(type)&&!"call".equals(type))
            throw new RuntimeException("wrong message type");
        this.type = type;
        switch (this.type) {
            //JavaScript方法的执行结果
            case "return":
                // get rejects a missing value key, so a return message must carry value even when
                // it is JSON null.
                response = new CallResult(object.getString("id"), object.get("value"));
                break;
            //调用Java方法
            case "call":
                Object param = object.opt("parameters");
                Object[] parameters = null;
                if (param != null) {
                    // parameters is an object keyed by position, given as an object or as a string
                    // holding one. {"1":"b","0":"a"} gives ["a","b"] whatever the key order. A
                    // non-numeric key, or one outside 0 to size-1, throws.
                    JSONObject obj = new JSONObject(String.valueOf(param));
                    // An empty object leaves parameters null, which ExportedObject treats as a
                    // call with no arguments.
                    if (obj.length() != 0) {
                        parameters = new Object[obj.length()];
                        Iterator<String> iterator = obj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object value = obj.get(key);
                            int index = Integer.parseInt(key);
                            parameters[index] = value;
                        }
                    }
                }
                // optString yields "" for a missing callback, which CallRequest turns into null.
                // obj, method, time and token are required, and time must be numeric.
                request = new CallRequest(
                        object.getString("obj"),
                        object.getString("method"),
                        object.getLong("time"),
                        object.getString("token"),
                        parameters,
                        object.optString("callback"));
                break;
        }
    }

    public CallResult getResponse() {
        return response;
    }

    public CallRequest getRequest() {
        return request;
    }

    public String getType() {
        return type;
    }
}
