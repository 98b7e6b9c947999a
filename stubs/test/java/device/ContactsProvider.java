/*
 * Stand-in for the phone's contacts store (ContactsContract.AUTHORITY): in-memory SQLite tables of
 * raw contacts and their data rows. Phone.CONTENT_URI (data/phones) lists one row per phone number
 * with display_name (the raw contact's name row), data1 (the number) and raw_contact_id. Inserts go
 * into raw_contacts and data (applyBatch with back references is ContentProvider's own), updates
 * into data by selection, and deleting raw_contacts/<id> removes its data rows too.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = Device.memoryDatabase(getContext(),
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, aggregation_mode INTEGER)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)",
                "CREATE VIEW phones AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype,"
                        + " d.data1 AS data1, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
                        + " AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name"
                        + " FROM data d WHERE d.mimetype = 'vnd.android.cursor.item/phone_v2'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return db.update(table(uri), values, where, whereArgs);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Ignores where and whereArgs and removes the raw contact named by the last path segment,
        // with its data rows. The real contacts provider applies the selection as well.
        String[] id = {uri.getLastPathSegment()};
        db.delete("data", "raw_contact_id=?", id);
        return db.delete("raw_contacts", "_id=?", id);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every uri, unlike the real contacts provider, which reports a MIME
        // type.
        return null;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().contains("phones") ? "phones" : uri.getPathSegments().get(0);
    }
}
