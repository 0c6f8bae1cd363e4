/*
 * Reads every phone row from the contacts provider, sorted by primary sort key, and folds rows
 * that share a contact id into one ContactItem, then turns the grouped items into a JSON array.
 * queryContacts returns null when there are no rows or anything fails; toJsonArray maps a null
 * input to null as well, because its loop throws and the catch returns null.
 */
package com.garnonia.android.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;

public class ContactsQuery {

    public static LinkedHashMap<String, ContactItem> queryContacts(final ContentResolver contentResolver) {
        LinkedHashMap<String, ContactItem> resultList = null;
        Cursor cursor = null;
        try {
            // The provider returns one row per phone number, so a contact with three numbers
            // appears three times; the sort order becomes the map's iteration order because a
            // LinkedHashMap keeps first-insertion order.
            cursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.SORT_KEY_ALTERNATIVE},
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            if (cursor.getCount() > 0) {
                resultList = new LinkedHashMap<String, ContactItem>();
                if (cursor.moveToFirst()) {
                    ContactItem contactItem;
                    do {
                        // Column indexes follow the projection order: 0 id, 1 name, 2 number, 3
                        // primary sort key.
                        final String phone = cursor.getString(2);
                        final String name = cursor.getString(1);
                        final String contactId = cursor.getString(0);
                        final String sort_key = cursor.getString(3);
                        final ArrayList<String> pinyinList = PinyinUtil.toPinyinList(sort_key);
                        // Only the first row for a contact sets the name and syllables; later rows
                        // for the same id just add their number.
                        if (resultList.containsKey(contactId)) {
                            contactItem = resultList.get(contactId);
                        } else {
                            contactItem = new ContactItem();
                            contactItem.setName(name);
                            contactItem.setPinyinList(pinyinList);
                            resultList.put(contactId, contactItem);
                        }
                        contactItem.addPhone(phone);
                    } while (cursor.moveToNext());
                }
            }
        } catch (final Exception e) {
            // A null cursor or a provider error ends up here, and the cursor, if one was returned,
            // is still closed in finally.
            resultList = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return resultList;
    }

    public static JSONArray toJsonArray(final LinkedHashMap<String, ContactItem> resultList) {
        try {
            final JSONArray array = new JSONArray();
            int i = 0;
            for (final ContactItem contactItem : resultList.values()) {
                array.put(i, contactItem.toJson());
                ++i;
            }
            return array;
        } catch (final Exception e) {
            return null;
        }

    }

    public interface OnQueryContactListener {
        void onQueryContactComplete(JSONArray result);
    }
}
