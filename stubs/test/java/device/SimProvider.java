/*
 * Stand-in for the phone's SIM phonebook, content://icc/adn: an in-memory SQLite table of
 * entries, each with a name and a number. Inserts take "tag" and "number"; updates find the entry
 * by "tag" and "number" and write "newTag" and "newNumber"; deletes find it from the where string
 * tag='…' AND number='…', as the phone's provider reads it.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimProvider extends ContentProvider {

    private static final Pattern WHERE = Pattern.compile("tag='(.*)' AND number='(.*)'");
    private android.database.sqlite.SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = Device.memoryDatabase(getContext(), "CREATE TABLE adn (_id INTEGER PRIMARY KEY, name TEXT, number TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("adn", new String[]{"name", "number", "_id"}, null, null, null, null, "_id");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.parse("content://icc/adn/" + db.insert("adn", null, entry(values.getAsString("tag"), values.getAsString("number"))));
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return db.update("adn", entry(values.getAsString("newTag"), values.getAsString("newNumber")),
                "name=? AND number=?", new String[]{values.getAsString("tag"), values.getAsString("number")});
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        Matcher m = WHERE.matcher(where);
        return m.matches() ? db.delete("adn", "name=? AND number=?", new String[]{m.group(1), m.group(2)}) : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static ContentValues entry(String name, String number) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("number", number);
        return row;
    }
}
