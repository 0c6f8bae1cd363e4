/*
 * Carries one pushed message parsed from JSON, plus local state: a read flag and a status string
 * that starts at "0". fromJson fills only the keys present, isEvent tests for type "1", and
 * toStatusJson reports msgId and status back as a JSON object.
 */
package com.garnonia.android.notify.message;

import com.garnonia.android.util.Logger;

import org.json.JSONObject;

public class MessageInfo {

    private String registrationId;
    private String type;
    private String content;
    private String detail;
    private String title;
    /**
     * Set true when the banner finishes hiding; show skips the message while it stays true.
     */
    private boolean read;
    private String msgId;
    /**
     * Default status; MessageManager's click handler sets "1" or "2".
     */
    private String status = "0";

    /**
     * Returns null when json cannot be parsed as an object or a field has the wrong type.
     */
    public static MessageInfo fromJson(String json) {
        MessageInfo result = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            result = new MessageInfo();
            if (jsonObject.has("registrationId")) {
                // The cast fails for a non-string value such as a number, which sends the whole
                // parse to the catch and returns null.
                result.setRegistrationId((String) jsonObject.get("registrationId"));
            }
            if (jsonObject.has("type")) {
                result.setType((String) jsonObject.get("type"));
            }
            if (jsonObject.has("content")) {
                result.setContent((String) jsonObject.get("content"));
            }
            if (jsonObject.has("detail")) {
                result.setDetail((String) jsonObject.get("detail"));
            }
            if (jsonObject.has("title")) {
                result.setTitle((String) jsonObject.get("title"));
            }
            if (jsonObject.has("msgId")) {
                // Unlike the casts above, getString converts a numeric msgId to text, so {"msgId":
                // 12} is accepted as "12".
                result.setMsgId(jsonObject.getString("msgId"));
            }
        } catch (Exception e) {
            Logger.log("messageInfo parse fail ! Json =" + json);
            result = null;
        }

        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEvent() {
        return "1".equals(type);
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public JSONObject toStatusJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // When msgId was never set, org.json leaves the key out and the object carries only
            // status.
            json.put("msgId", this.msgId);
            json.put("status", status);
        } catch (Exception e) {
            Logger.log("getStatusJson " + e.getMessage());
            json = null;
        }
        return json;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
