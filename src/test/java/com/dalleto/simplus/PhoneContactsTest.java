/*
 * Tests the phone-contacts screen over two phone contacts added before it opens. The total row's
 * menu offers, by index, copy all to SIM, delete all, export CSV and add. A contact row's menu
 * offers edit, delete and copy to SIM. Each test acts through these menus, then checks the
 * contacts store, the lists and the latest toast.
 */
package com.dalleto.simplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import device.Device;

public class PhoneContactsTest extends AppTest {

    PhoneContacts activity;
    ListView total;
    ListView list;

    @Before
    public void start() {
        // Zed is stored first, so the store's order differs from the list, which is sorted by
        // name.
        Device.addPhone("Zed", "555 0003");
        Device.addPhone("Ann", "+1 555 0001");
        activity = Robolectric.setupActivity(PhoneContacts.class);
        total = activity.findViewById(R.id.listView_total_phonecontacts);
        list = activity.findViewById(R.id.listView_phonecontacts);
    }

    @Test
    public void listsNumberRowsSortedByName() {
        assertEquals("2", text(total, 0, R.id.textView2));
        assertEquals("Ann", text(list, 0, R.id.textView1));
        assertEquals("+1 555 0001", text(list, 0, R.id.textView2));
        assertEquals("2", text(list, 0, R.id.textView3));
        assertEquals("Zed", text(list, 1, R.id.textView1));
    }

    @Test
    public void addsContactAndRefusesEmptyFields() {
        tapRow(total, 0);
        choose(3);
        // The list then holds three rows, which shows it was reloaded from the store after the
        // add.
        fill(new int[]{R.id.editAddNewTextDialog_phone_name, R.id.editAddNewTextDialog_phone_phone}, "Eve", "555 0005");
        assertTrue(phone().contains("Eve|555 0005"));
        assertEquals(3, list.getAdapter().getCount());

        tapRow(total, 0);
        choose(3);
        // An empty name is refused with the EMPTY_DATA toast, and the store keeps its three
        // numbers.
        fill(new int[]{R.id.editAddNewTextDialog_phone_name, R.id.editAddNewTextDialog_phone_phone}, "", "555");
        assertEquals(activity.getString(R.string.EMPTY_DATA), ShadowToast.getTextOfLatestToast());
        assertEquals(3, phone().size());
    }

    @Test
    public void editsContactAndFailsOnChangedRow() {
        // The list was loaded before Kim was added, so row 1 is still Zed. It is Zed's row that
        // becomes Max.
        Device.addPhone("Kim", "555 0007", "555 0008");
        tapRow(list, 1);
        choose(0);
        fill(new int[]{R.id.editTextDialog_phone_name, R.id.editTextDialog_phone_phone}, "Max", "555 0009");
        assertEquals(Arrays.asList("Max|555 0009", "Ann|+1 555 0001", "Kim|555 0007", "Kim|555 0008"), phone());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.CONTACT_UPDATED)));

        // After the reload the sorted list holds Ann, the two Kim rows and Max, and row 1 is Kim's
        // 555 0007. Only that data row changes, and Kim's second number is left alone.
        tapRow(list, 1);
        choose(0);
        fill(new int[]{R.id.editTextDialog_phone_name, R.id.editTextDialog_phone_phone}, "Kim", "555 0006");
        assertEquals(Arrays.asList("Max|555 0009", "Ann|+1 555 0001", "Kim|555 0006", "Kim|555 0008"), phone());

        // Calls UpdateFromPhone directly, so Ann's stored row no longer matches the row the list
        // still shows. Confirming the unchanged edit dialog must then fail with FAILED_TO_UPDATE.
        activity.UpdateFromPhone("Ann", "+1 555 0001", "Ann", "1", "2");
        tapRow(list, 0);
        choose(0);
        ok();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.FAILED_TO_UPDATE)));
    }

    @Test
    public void deletesContact() {
        // Doe, Jane was added after the list loaded, so row 0 is still Ann, and Ann is the one
        // deleted. The reloaded list then has two rows.
        Device.addPhone("Doe, Jane", "555 0002");
        tapRow(list, 0);
        choose(1);
        assertEquals(Arrays.asList("Zed|555 0003", "Doe, Jane|555 0002"), phone());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.CONTACT_DELETED)));
        assertEquals(2, list.getAdapter().getCount());

        // Now Doe, Jane sorts first, and the comma in the name does not stop the delete.
        tapRow(list, 0);
        choose(1);
        assertEquals(Arrays.asList("Zed|555 0003"), phone());
    }

    @Test
    public void copiesContactToSimAsDigits() {
        tapRow(list, 0);
        choose(2);
        // Copying to the SIM keeps only digits, so +1 555 0001 is stored as 15550001.
        assertEquals(Arrays.asList("Ann|15550001"), sim());
        assertEquals(activity.getString(R.string.CONTACT_COPIED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiesAllToSim() throws Exception {
        runBulkJob(total, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Copy-all goes in store order, Zed then Ann, with both numbers reduced to digits.
        assertEquals(Arrays.asList("Zed|5550003", "Ann|15550001"), sim());
    }

    @Test
    public void deletesAllFromPhone() throws Exception {
        runBulkJob(total, 1);
        assertTrue(phone().isEmpty());
        // After delete-all the total row is reloaded and reads 0.
        assertEquals("0", text(total, 0, R.id.textView2));
    }

    @Test
    public void exportsToCsv() throws Exception {
        runBulkJob(total, 2);
        // The file begins with a UTF-8 byte order mark. Each line holds a quoted name and the
        // number in ="..." form, which spreadsheets show as text, and ends with \n.
        assertEquals("\ufeff\"Zed\",=\"555 0003\"\n\"Ann\",=\"+1 555 0001\"\n", read(download("simplus_phone.csv")));

        download("simplus_phone.csv").delete();
        // A directory in the file's place makes the write fail. The progress dialog must still
        // close, and FAILED_TO_EXPORT is toasted.
        download("simplus_phone.csv").mkdir();
        runBulkJob(total, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.FAILED_TO_EXPORT), ShadowToast.getTextOfLatestToast());
    }
}
