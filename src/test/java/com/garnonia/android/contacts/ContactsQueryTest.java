/*
 * Checks that ContactsQuery turns the contacts provider's phone rows into the JSON array the page
 * receives. A fixed provider is registered under the contacts authority, so queryContacts reads
 * two phone rows of one contact; toJsonArray must then merge them into a single item. That item
 * carries the name, its pinyin forms and a sort key, along with both numbers in row order.
 */
package com.garnonia.android.contacts;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5 getAddressBook: phone rows of the contacts provider to the JSON the page gets. */
@RunWith(RobolectricTestRunner.class)
public class ContactsQueryTest {

    /** The contacts provider answering the phone query with fixed rows. */
    public static class PhoneProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor rejects a row whose length differs from the projection, so the
            // projection passed by ContactsQuery must have five columns in the same order as these
            // values.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Both rows share contact id "7" and differ only in the number, so the result must
            // have one item listing both numbers.
            cursor.addRow(new Object[]{"7", "张三", "13800000001", "张三", "三张"});
            cursor.addRow(new Object[]{"7", "张三", "13800000002", "张三", "三张"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chineseNameGivesPinyinShortFormAndSortKey() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the app resolver's contacts queries
        // to PhoneProvider.
        Robolectric.buildContentProvider(PhoneProvider.class).create(ContactsContract.AUTHORITY);
        JSONArray array = ContactsQuery.toJsonArray(
                ContactsQuery.queryContacts(RuntimeEnvironment.getApplication().getContentResolver()));

        assertEquals(1, array.length());
        JSONObject item = array.getJSONObject(0);
        assertEquals("张三", item.getString("name"));
        // The pinyin forms come from the name: full "zhangsan", initials "zs", sort key "z", and
        // one syllable per character in pinyinArray.
        assertEquals("zhangsan", item.getString("pinyin"));
        assertEquals("zs", item.getString("pinyinShort"));
        assertEquals("z", item.getString("sortKey"));
        assertEquals("[\"zhang\",\"san\"]", item.getJSONArray("pinyinArray").toString());
        assertEquals("[\"13800000001\",\"13800000002\"]", item.getJSONArray("phone").toString());
    }
}
