/*
 * Runs the contacts query and JSON conversion on a background thread and hands the array to the
 * listener on the main thread. execute must receive a ContentResolver as its first argument; a
 * failed or empty query reaches the listener as null.
 */
package com.garnonia.android.contacts;

import android.content.ContentResolver;
import android.os.AsyncTask;

import java.util.LinkedHashMap;

import org.json.JSONArray;

public class ContactsQueryTask extends AsyncTask<Object, Object, Object> {

    private ContactsQuery.OnQueryContactListener listener;

    public ContactsQueryTask(final ContactsQuery.OnQueryContactListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final Object... params) {
        final LinkedHashMap<String, ContactItem> resultList = ContactsQuery.queryContacts((ContentResolver) params[0]);
        return ContactsQuery.toJsonArray(resultList);
    }

    @Override
    protected void onPostExecute(final Object object) {
        super.onPostExecute(object);
        if (null != listener) {
            if (object instanceof JSONArray) {
                listener.onQueryContactComplete((JSONArray) object);
            } else {
                listener.onQueryContactComplete(null);
            }
        }
    }
}
