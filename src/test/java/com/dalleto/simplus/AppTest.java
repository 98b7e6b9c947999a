/*
 * Base class for the Robolectric screen tests. Before every test it calls Device.install. It also
 * gives helpers that act on the UI as a user would and then drain the main looper, so that posted
 * work has run before any assertion. Most helpers act on the latest dialog shown, so each one
 * expects the dialog that the step before it opened. rows, sim and phone read the content stores
 * directly to check what the app wrote. download and read reach the files that the exports leave.
 */
package com.dalleto.simplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import device.Device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Shared setup: the stand-in phone, and the taps a user makes on lists and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void installDevice() {
        Device.install();
    }

    static void idle() {
        // Runs every task now queued on the main looper. Without it, work the app posts to the
        // main thread may not have run when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(ListView list, int position) {
        // Builds the row's view from the adapter and clicks it with the adapter's item id. The
        // screen's item-click listener then gets the same arguments as from a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Picks an item of the latest choice dialog and presses OK. */
    static void choose(int item) {
        // Selecting an item does not confirm the choice dialog, so OK is pressed afterwards.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ok();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Lets the worker thread behind the progress dialog finish. */
    static void waitForProgress() throws InterruptedException {
        // Polls up to 200 times at 20 ms, about four seconds. Each pass idles the looper so the
        // dismissal the worker posts can run. It returns quietly if the dialog is still showing,
        // so callers assert isShowing themselves.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Picks a job from the total row's menu, confirms it and waits for its progress dialog. */
    static void runBulkJob(ListView total, int job) throws InterruptedException {
        // The total row's tap opens the job menu, and choose picks the job and confirms. The
        // following ok answers the confirmation dialog, and only after that does the progress
        // dialog exist to wait on.
        tapRow(total, 0);
        choose(job);
        ok();
        waitForProgress();
    }

    /** The text of view id in row position of a list. */
    static String text(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter rather than reading the one on screen. So it
        // reflects the adapter's current data even if the list was never laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The trimmed text of a TextView on a screen. */
    static String shown(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /** Types into the EditTexts of the latest dialog, in the order given, and presses OK. */
    static void fill(int[] ids, String... values) {
        // ids and values pair by index. If values is shorter than ids, this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(ids[i])).setText(values[i]);
        }
        ok();
    }

    /** "name|number" of each row of a store's query, in its order. */
    static List<String> rows(Uri uri, String name, String number) {
        List<String> rows = new ArrayList<>();
        // Passes no projection, selection or sort order, so rows come back in the store's own
        // order. A null cursor would throw NullPointerException at moveToNext.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex(name)) + "|" + c.getString(c.getColumnIndex(number)));
            }
        }
        return rows;
    }

    static List<String> sim() {
        return rows(Uri.parse("content://icc/adn"), "name", "number");
    }

    static List<String> phone() {
        // Phone.CONTENT_URI gives one row per phone number. display_name is the contact's name and
        // data1 is the number.
        return rows(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name", "data1");
    }

    static File download(String name) {
        // The public Downloads folder on external storage, where the CSV exports are looked for.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + name);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
