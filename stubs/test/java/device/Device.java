/*
 * The phone's part of a start, for the launcher and the tests: registers the stand-in SIM, SMS and
 * contacts stores, grants the manifest's permissions, mounts external storage with its Download
 * folder, and puts SIM details, contacts and messages on the stand-ins, from code or from a plain
 * text device file (see stubs/device.txt).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sets up the phone side of a Robolectric run by registering the SIM, SMS and contacts providers,
 * granting permissions, mounting external storage and creating its Download folder. The add
 * methods and load write into those providers through the application's ContentResolver, so
 * install must run first. load skips blank lines and lines starting with '#'. It splits data
 * values on '|' into at most four parts, passes the other keys to the TelephonyManager shadow, and
 * throws IOException on an unknown key. memoryDatabase opens an unnamed, in-memory SQLite database
 * and runs the schema statements when the database is created.
 */
public class Device {

    public static void install() {
        Robolectric.setupContentProvider(SimProvider.class, "icc");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    public static void addSim(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("tag", name);
        values.put("number", number);
        resolver().insert(Uri.parse("content://icc/adn"), values);
    }

    /** Adds a raw contact with a name row and a phone row for each number. */
    public static void addPhone(String name, String... numbers) {
        ContentValues account = new ContentValues();
        account.put("account_type", "local");
        Uri rawContact = resolver().insert(ContactsContract.RawContacts.CONTENT_URI, account);
        addData(rawContact, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        for (String number : numbers) {
            addData(rawContact, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
        }
    }

    private static void addData(Uri rawContact, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", Long.parseLong(rawContact.getLastPathSegment()));
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** box: inbox, sent, draft or outbox; date in epoch milliseconds. */
    public static void addSms(String box, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        resolver().insert(Uri.parse("content://sms/" + box), values);
    }

    /**
     * Reads a device file: one "key=value" a line, '#' starts a comment. sim=name|number,
     * phone=name|number and sms=box|address|epoch ms|body add data; the other keys set the SIM
     * details (see stubs/device.txt).
     */
    public static void load(File file) throws IOException {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String key = line.substring(0, line.indexOf('=')).trim();
            String value = line.substring(line.indexOf('=') + 1).trim();
            String[] parts = value.split("\\|", 4);
            switch (key) {
                case "sim": addSim(parts[0], parts[1]); break;
                case "phone": addPhone(parts[0], parts[1]); break;
                case "sms": addSms(parts[0], parts[1], parts[3], Long.parseLong(parts[2])); break;
                case "sim.state": telephony.setSimState(Integer.parseInt(value)); break;
                case "imei": telephony.setDeviceId(value); break;
                case "line1.number": telephony.setLine1Number(value); break;
                case "imsi": telephony.setSubscriberId(value); break;
                case "roaming": telephony.setIsNetworkRoaming(Boolean.parseBoolean(value)); break;
                case "network.country": telephony.setNetworkCountryIso(value); break;
                case "network.operator": telephony.setNetworkOperator(value); break;
                case "network.operator.name": telephony.setNetworkOperatorName(value); break;
                case "network.type": telephony.setNetworkType(Integer.parseInt(value)); break;
                case "phone.type": telephony.setPhoneType(Integer.parseInt(value)); break;
                case "voicemail.tag": telephony.setVoiceMailAlphaTag(value); break;
                case "voicemail.number": telephony.setVoiceMailNumber(value); break;
                default: throw new IOException("unknown key in " + file + ": " + key);
            }
        }
    }

    static SQLiteDatabase memoryDatabase(Context context, String... schema) {
        return new SQLiteOpenHelper(context, null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
