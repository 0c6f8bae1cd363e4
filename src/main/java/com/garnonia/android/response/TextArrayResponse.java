/*
 * A reply whose returnData array is joined into one string with newlines between the elements and
 * none at the end, so the elements a and b give a, a newline, then b; any other returnData leaves
 * text null.
 */
package com.garnonia.android.response;

import com.garnonia.android.util.Logger;

import org.json.JSONArray;

public class TextArrayResponse extends BaseResponse {
    private String text;

    public String getText() {
        return text;
    }

    @Override
    public void onReturnData(Object obj) {
        try {
            if (obj instanceof JSONArray) {
                StringBuilder sb = new StringBuilder();
                JSONArray jsonArray = (JSONArray) obj;
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    sb.append(jsonArray.get(i));
                    if (i != length - 1) {
                        sb.append("\n");
                    }

                }

                text = sb.toString();
            }
        } catch (Exception e) {
            // An error while reading the array leaves text unset.
            Logger.log(e.getMessage());
        }
    }
}
