/*
 * Holds one contact for JSON export: a display name, phone numbers with spaces stripped and
 * duplicates dropped, and spellings built from a list of syllables. Callers set the name and
 * syllables once, add each phone, then call toJson to get the object.
 */
package com.garnonia.android.contacts;

import android.text.TextUtils;

import com.garnonia.android.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactItem {

    private String name;
    private String pinyin;
    private String sortKey;
    private String pinyinShort;
    private ArrayList<String> phones = new ArrayList<String>();
    private JSONArray pinyinArray;

    public JSONObject toJson() {
        try {
            final JSONObject itemJson = new JSONObject();
            // org.json drops a key whose value is null, so any name, spelling or pinyinArray never
            // set is absent from the result rather than null.
            itemJson.put("name", name);
            itemJson.put("pinyin", pinyin);
            itemJson.put("sortKey", sortKey);
            itemJson.put("pinyinArray", pinyinArray);
            itemJson.put("pinyinShort", pinyinShort);
            final JSONArray jsonArray = new JSONArray();
            for (int i=0; i< phones.size(); ++i) {
                jsonArray.put(i, phones.get(i));
            }
            itemJson.put("phone", jsonArray);
            return itemJson;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * With a null or empty list nothing changes and the three spellings stay null. For ["zhang",
     * "san"] the loop builds pinyin "zhangsan", pinyinShort "zs" and sortKey "z"; ASCII entries
     * such as ["L", "i"] keep their case, giving sortKey "L".
     */
    public void setPinyinList(final ArrayList<String> pinyinList) {
        if (null != pinyinList && pinyinList.size() > 0) {
            final StringBuilder pinyin = new StringBuilder();
            final StringBuilder pinyinShort = new StringBuilder();
            pinyinArray = new JSONArray();
            for (final String str : pinyinList) {
                pinyin.append(str);
                pinyinShort.append(str.charAt(0));
                pinyinArray.put(str);
            }
            this.pinyin = pinyin.toString();
            this.pinyinShort = pinyinShort.toString();
            this.sortKey = String.valueOf(this.pinyin.charAt(0));
        }
    }

    public void addPhone(final String phone) {
        Logger.log("name===" + name + "  phone==" + phone);
        if (!TextUtils.isEmpty(phone)) {
            // Spaces are removed before the duplicate test, so "12 34" and "1234" are stored once;
            // null or empty input adds nothing.
            final String number = phone.replace(" ", "");
            if (!phones.contains(number)) {
                phones.add(number);
            }
        }
    }
}
