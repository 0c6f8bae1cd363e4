package com.garnonia.android.audio;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garnonia.android.util.Logger;

public class RecognitionResult {
    private String statusKey = "status";
    private String segmentKey = "segment";
    private String resultKey = "result";
    private String hypothesesKey = "hypotheses";
    private String transcriptKey = "transcript";
    private String idKey = "id";
    private String finalKey = "final";
    private String status;
    private String segment;
    private String id;
    private String result;
    private String isFinal;
    private JSONArray hypotheses;
    private String transcript;

    public String getTranscript() {
        return transcript;
    }

    /**
     * The result field holds a nested JSON string, which is parsed separately. Only the first
     * hypothesis's transcript is kept and returned; null when the message has none or does not
     * parse.
     */
    public String parse(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            status = obj.optString(statusKey);
            segment = obj.optString(segmentKey);
            isFinal = obj.optString(finalKey);
            id = obj.optString(idKey);
            result = obj.optString(resultKey);
            hypotheses = new JSONObject(result).optJSONArray(hypothesesKey);
            if (hypotheses != null && hypotheses.length() > 0) {
                transcript = hypotheses.getJSONObject(0).getString(transcriptKey);
                Logger.debug("transcript = " + transcript);
            }
        } catch (Exception ex) {
            Logger.debug(ex.getMessage());
        }
        return transcript;
    }
}
