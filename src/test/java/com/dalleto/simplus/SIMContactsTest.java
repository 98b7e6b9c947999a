/*
 * Tests the SIM-contacts screen over three SIM contacts added before it opens, with the same menu
 * indices as the phone screen. On the total row these are copy all to phone, delete all, export
 * and add. On a contact row they are edit, delete and copy to phone. It also covers numbers
 * reduced to digits on add, an empty SIM that leaves no export file, and a SIM store that cannot
 * be queried, which must still end every bulk job.
 */
package com.dalleto.simplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import device.Device;

public class SIMContactsTest extends AppTest {

    SIMContacts activity;
    ListView total;
    ListView list;

    @Before
    public void start() {
        Device.addSim("Zed", "5550003");
        Device.addSim("Ann", "5550001");
        Device.addSim("Mia", "5550002");
        activity = Robolectric.setupActivity(SIMContacts.class);
        total = activity.findViewById(R.id.listView_total_sim_contacts);
        list = activity.findViewById(R.id.listView_sim_contacts);
    }

    @Test
    public void listsEveryContactSortedByName() {
        // The total is 3, and the list is sorted by name to Ann, Mia, Zed whatever the store
        // order.
        assertEquals("3", text(total, 0, R.id.textView2));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ann", text(list, 0, R.id.textView1));
        assertEquals("5550001", text(list, 0, R.id.textView2));
        assertEquals("Zed", text(list, 2, R.id.textView1));
    }

    @Test
    public void addsContactWithDigitsOnlyAndRefusesEmptyFields() {
        tapRow(total, 0);
        choose(3);
        // 555-12 34 is stored as 5551234, since only digits are written to the SIM.
        fill(new int[]{R.id.editAddNewTextDialog_name, R.id.editAddNewTextDialog_phone}, "Eve", "555-12 34");
        assertTrue(sim().contains("Eve|5551234"));
        assertEquals(4, list.getAdapter().getCount());

        tapRow(total, 0);
        choose(3);
        // An empty number is refused just like an empty name, and the SIM keeps four contacts.
        fill(new int[]{R.id.editAddNewTextDialog_name, R.id.editAddNewTextDialog_phone}, "Kim", "");
        assertEquals(activity.getString(R.string.EMPTY_DATA), ShadowToast.getTextOfLatestToast());
        assertEquals(4, sim().size());
    }

    @Test
    public void editsContact() {
        // Row 1 of Ann, Mia, Zed is Mia. Mia is replaced in place in the store, and Max takes the
        // same list position.
        tapRow(list, 1);
        choose(0);
        fill(new int[]{R.id.editTextDialog_name, R.id.editTextDialog_phone}, "Max", "5559999");
        assertEquals(Arrays.asList("Zed|5550003", "Ann|5550001", "Max|5559999"), sim());
        assertEquals("Max", text(list, 1, R.id.textView1));
    }

    @Test
    public void deletesContact() {
        // Kay was added after the list loaded, so row 0 is still Ann and Ann is deleted. The
        // reloaded list then has three rows.
        Device.addSim("Kay", "555,0004");
        tapRow(list, 0);
        choose(1);
        assertEquals(Arrays.asList("Zed|5550003", "Mia|5550002", "Kay|555,0004"), sim());
        assertEquals(3, list.getAdapter().getCount());

        // Kay now sorts first, and the entry whose number holds a comma is still matched and
        // deleted.
        tapRow(list, 0);
        choose(1);
        assertEquals(Arrays.asList("Zed|5550003", "Mia|5550002"), sim());
    }

    @Test
    public void copiesContactToPhone() {
        // Row 2 of Ann, Mia, Zed is Zed, the only contact copied.
        tapRow(list, 2);
        choose(2);
        assertEquals(Arrays.asList("Zed|5550003"), phone());
    }

    @Test
    public void copiesAllToPhoneAndCountsRowsWithoutNumberAsFailed() throws Exception {
        // The contact with an empty number is not copied. The other three are copied in SIM store
        // order, and the job ends with the FAILED_TO_COPY_ALL_FROM_SIM_TO_PHONE toast.
        Device.addSim("Nobody", "");
        runBulkJob(total, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Zed|5550003", "Ann|5550001", "Mia|5550002"), phone());
        assertEquals(activity.getString(R.string.FAILED_TO_COPY_ALL_FROM_SIM_TO_PHONE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesAllFromSim() throws Exception {
        runBulkJob(total, 1);
        assertTrue(sim().isEmpty());
        assertEquals("0", text(total, 0, R.id.textView2));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void exportsToCsvAndWritesNothingForEmptySim() throws Exception {
        runBulkJob(total, 2);
        // Rows are written in SIM store order, not in the list's sorted order.
        assertEquals("\ufeff\"Zed\",=\"5550003\"\n\"Ann\",=\"5550001\"\n\"Mia\",=\"5550002\"\n", read(download("simplus_sim.csv")));

        download("simplus_sim.csv").delete();
        // DeleteFromSim is called directly to empty the SIM. The export that follows must close
        // its dialog and create no file.
        activity.DeleteFromSim("Zed", "5550003");
        activity.DeleteFromSim("Ann", "5550001");
        activity.DeleteFromSim("Mia", "5550002");
        runBulkJob(total, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(download("simplus_sim.csv").exists());

        // One contact is added back so the export gets as far as writing, which the directory in
        // the file's place then makes fail.
        activity.AddNewContactToSIM("Ann", "5550001");
        download("simplus_sim.csv").mkdir();
        runBulkJob(total, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.FAILED_TO_EXPORT), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bulkJobsEndWhenTheSimCannotBeRead() throws Exception {
        // Registering null for the icc authority leaves no provider for SIM queries. Every bulk
        // job must still close its progress dialog, and the total then shows N/A.
        ShadowContentResolver.registerProviderInternal("icc", null);
        for (int job = 0; job < 3; job++) {
            runBulkJob(total, job);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals("N/A", text(total, 0, R.id.textView2));
    }
}
