/*
 * Stand-in for the phone's SMS store, content://sms: an in-memory SQLite table of messages with
 * _id, address, body, date (epoch ms) and their box. content://sms holds every box,
 * content://sms/inbox|sent|draft|outbox one box, content://sms/<id> one message; newest first.
 * Like the phone's store, it refuses reads to an app without READ_SMS.
 */
package device;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends ContentProvider {

    /** A message's type column is its box's index here, as on the phone (1 inbox ... 4 outbox). */
    static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = Device.memoryDatabase(getContext(),
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, address TEXT, body TEXT, date INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_SMS, "READ_SMS is needed to read SMS");
        String[] scope = scope(uri);
        return db.query("sms", projection, DatabaseUtils.concatenateWhere(scope[0], selection),
                args(scope, selectionArgs), null, null, sortOrder == null ? "date DESC" : sortOrder);
    }

    /** Puts a message into the box that the URI names. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("type", BOXES.indexOf(uri.getLastPathSegment()));
        return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, row));
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String[] scope = scope(uri);
        return db.delete("sms", DatabaseUtils.concatenateWhere(scope[0], where), args(scope, whereArgs));
    }

    /**
     * Always returns 0 and changes nothing, whereas Android's SMS provider writes the values to
     * the matching messages.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The where clause and its argument that the URI's path stands for: all, one box or one id. */
    private static String[] scope(Uri uri) {
        String segment = uri.getLastPathSegment();
        if (segment == null) {
            return new String[]{null, null};
        }
        int box = BOXES.indexOf(segment);
        return box > 0 ? new String[]{"type=?", String.valueOf(box)} : new String[]{"_id=?", segment};
    }

    private static String[] args(String[] scope, String[] selectionArgs) {
        return scope[1] == null ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(new String[]{scope[1]}, selectionArgs == null ? new String[0] : selectionArgs);
    }
}
