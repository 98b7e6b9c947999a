/*
 * Tests the message screens over four messages: three in the inbox from two addresses and one
 * sent. SMSInfo lists one row per address in the chosen box, with its latest message and date, and
 * tapping a row starts SMSInfoActivity for that address. The tests also cover the CSV export of
 * every message and waiting for the read permission. They cover deletes that the screens refuse on
 * this SDK, which the tests then call directly to check the store is emptied.
 */
package com.dalleto.simplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import device.Device;

public class SMSTest extends AppTest {

    /**
     * Epoch-millisecond base time, and the four messages follow it one second apart.
     */
    static final long DAY = 1765000000000L;
    SMSInfo activity;
    ListView total;
    ListView list;

    @Before
    public void start() {
        Device.addSms("inbox", "+1555", "Hi \"there\"", DAY);
        Device.addSms("inbox", "+1666", "Other", DAY + 1000);
        Device.addSms("inbox", "+1555", "Again", DAY + 2000);
        Device.addSms("sent", "+1555", "Sent one", DAY + 3000);
        activity = Robolectric.setupActivity(SMSInfo.class);
        total = activity.findViewById(R.id.listView_total_sms);
        list = activity.findViewById(R.id.listView_sms);
    }

    static String date(long millis) {
        // Same pattern as MySimpleCursorAdapter and the same default time zone, so expected dates
        // match the shown text.
        return new SimpleDateFormat("yyyy-MM-dd  kk:mm:ss").format(new Date(millis));
    }

    static java.util.List<String> stored() {
        // Address and body of every stored message, in the store's order, whatever the box.
        return rows(Uri.parse("content://sms"), "address", "body");
    }

    @Test
    public void showsEachBox() {
        assertEquals("Inbox", text(total, 0, R.id.textView1));
        assertEquals("3", text(total, 0, R.id.textView2));
        // Row 0 is +1555 with its latest inbox message, Again, sent at DAY + 2000.
        assertEquals("+1555", text(list, 0, R.id.textView1));
        assertEquals("Again", text(list, 0, R.id.textView2));
        assertEquals("3", text(list, 0, R.id.textView3));
        assertEquals(date(DAY + 2000), text(list, 0, R.id.textView_Date));

        tapRow(total, 0);
        // Choice 1 switches to the sent box, and the total row's title and count follow the box.
        choose(1);
        assertEquals("Sent", text(total, 0, R.id.textView1));
        assertEquals("1", text(total, 0, R.id.textView2));
        assertEquals("Sent one", text(list, 0, R.id.textView2));

        tapRow(total, 0);
        // Choice 2 picks a box with no messages, so the count is 0 and the list is left with no
        // adapter at all.
        choose(2);
        assertEquals("0", text(total, 0, R.id.textView2));
        assertNull(list.getAdapter());
    }

    @Test
    public void exportsAllMessages() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_export_all_sms);
        // The export menu asks for confirmation, and the file is written only after OK.
        ok();
        // Newest first. Each line has an empty first field, a number running from 4 down to 1, the
        // date, and the address in ="..." form. The body is quoted with its inner quotes doubled,
        // so Hi "there" becomes "Hi ""there""".
        assertEquals("\ufeff"
                + ",=\"4\",=\"" + date(DAY + 3000) + "\",=\"+1555\",\"Sent one\"\n"
                + ",=\"3\",=\"" + date(DAY + 2000) + "\",=\"+1555\",\"Again\"\n"
                + ",=\"2\",=\"" + date(DAY + 1000) + "\",=\"+1666\",\"Other\"\n"
                + ",=\"1\",=\"" + date(DAY) + "\",=\"+1555\",\"Hi \"\"there\"\"\"\n", read(download("simplus_SMS.csv")));

        download("simplus_SMS.csv").delete();
        // A directory in the file's place makes the write fail, which gives the FAILED_TO_EXPORT
        // toast.
        download("simplus_SMS.csv").mkdir();
        shadowOf(activity).clickMenuItem(R.id.action_export_all_sms);
        ok();
        assertEquals(activity.getString(R.string.FAILED_TO_EXPORT), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsBoxOnceReadPermissionIsGranted() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.denyPermissions(Manifest.permission.READ_SMS);
        ActivityController<SMSInfo> waiting = Robolectric.buildActivity(SMSInfo.class).setup();
        ListView waitingTotal = waiting.get().findViewById(R.id.listView_total_sms);
        // Without READ_SMS the count reads N/A. After the grant, pausing and resuming the same
        // screen makes it reload and show 3.
        assertEquals("N/A", text(waitingTotal, 0, R.id.textView2));

        application.grantPermissions(Manifest.permission.READ_SMS);
        waiting.pause().resume();
        assertEquals("3", text(waitingTotal, 0, R.id.textView2));
    }

    @Test
    public void deleteAllNeedsOldAndroidButEmptiesTheStoreThere() {
        // On this SDK the delete-all menu is refused by version and all four messages stay.
        // EmptyOutSMSBox, called directly, still empties the store and resets the count.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all_sms);
        assertEquals("Android < v4.4 is required.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, stored().size());

        activity.EmptyOutSMSBox();
        assertEquals(0, stored().size());
        assertEquals("0", text(total, 0, R.id.textView2));
    }

    SMSInfoActivity openAddress() {
        tapRow(list, 0);
        // Robolectric only records started activities, so the intent the tap produced is used to
        // build SMSInfoActivity by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SMSInfoActivity.class, intent).setup().get();
    }

    @Test
    public void showsMessagesOfOneAddress() {
        SMSInfoActivity messages = openAddress();
        assertEquals("+1555", shown(messages, R.id.textView_address));
        assertEquals("Inbox", shown(messages, R.id.textView_box));
        // +1555 has two inbox messages, listed newest first, and its sent message is not counted.
        assertEquals("2", shown(messages, R.id.textView_totalSMS));
        ListView rows = messages.findViewById(R.id.listView_smsinfo_activity);
        assertEquals("Again", text(rows, 0, R.id.textView2));
        assertEquals("Hi \"there\"", text(rows, 1, R.id.textView2));
    }

    @Test
    public void deletingMessagesNeedsOldAndroidButWorksThere() {
        SMSInfoActivity messages = openAddress();
        // Deleting a single message by tapping it is refused by version, just like delete-all.
        tapRow((ListView) messages.findViewById(R.id.listView_smsinfo_activity), 0);
        assertEquals("Android < 4.4 is required.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, stored().size());

        // Removes only the message Again, leaving the other three in store order.
        messages.DeleteSMS("+1555", "3");
        assertEquals(Arrays.asList("+1555|Sent one", "+1666|Other", "+1555|Hi \"there\""), stored());
        // Removes +1555's remaining inbox message but keeps its sent one, and the shown total
        // drops to 0.
        messages.DeleteAllSMS("+1555", "1");
        assertEquals(Arrays.asList("+1555|Sent one", "+1666|Other"), stored());
        assertEquals("0", shown(messages, R.id.textView_totalSMS));
    }
}
