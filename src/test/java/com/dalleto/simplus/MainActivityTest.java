/*
 * Tests the start screen. It checks the counts shown once the device holds SIM contacts, phone
 * contacts and messages. It checks that permissions are requested one at a time and that the
 * screen closes when reading contacts is refused. It checks that the navigation drawer starts each
 * screen and that Back closes the drawer, and it prints both contact lists. It also checks
 * SIMInfo's telephony table for a ready SIM and for two error states, and that each screen's quit
 * menu item closes it.
 */
package com.dalleto.simplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import device.Device;
import device.ShadowPrintManager;

public class MainActivityTest extends AppTest {

    @Test
    public void startScreenShowsTheCounts() throws Exception {
        Device.addSim("Ann", "5551234");
        Device.addPhone("Bob", "555 0101");
        Device.addSms("inbox", "+1555", "hi", 1765000000000L);
        Device.addSms("sent", "+1555", "hello", 1765000000001L);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The real-time sleep gives a background thread time to finish before idle() runs what it
        // posted back. With a shorter wait the counts may not be set yet.
        Thread.sleep(5200);
        idle();
        assertEquals("SIM contacts: 1", shown(activity, R.id.tvTotalCount_SIM));
        assertEquals("Phone contacts: 1", shown(activity, R.id.tvTotalCount_Phone));
        // Only one of the two messages is in the inbox, so the inbox count is 1 and the sent
        // message is not included.
        assertEquals("Inbox SMS: 1", shown(activity, R.id.tvTotalCount_InBox));
    }

    @Test
    public void deniedReadPermissionClosesTheScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Sends a denial straight to the callback with request code 102, which the screen handles
        // as the contacts-read request. It must show the toast and finish.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Can't read contacts until you grant the permission.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForEachMissingPermissionInTurn() {
        String[] missing = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // All five permissions are denied before launch, so the screen has to ask for each one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(missing);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each pass checks that the screen asked for exactly the next permission in this order,
        // then grants it. The next request is expected only after that answer arrives.
        for (String permission : missing) {
            assertFalse(activity.isFinishing());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(permission, request.requestedPermissions[0]);
            // The answer comes back the way the system sends it.
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
            // dispatchActivityResult is not public, so ReflectionHelpers calls it. The
            // permission-request who string sends the result to onRequestPermissionsResult rather
            // than onActivityResult, and the screen can then move on to its next request.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                    ClassParameter.from(String.class, "@android:requestPermissions:"),
                    ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                    ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "test"));
        }
        // The screen keeps its grants in these public fields, which the callback sets.
        assertTrue(activity.Permission_Read_Phone_State && activity.Permission_Read_Contacts && activity.Permission_Read_SMS);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawerOpensEachScreenAndBackClosesIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_sim_info, R.id.nav_sim_contacts, R.id.nav_phone_contacts, R.id.nav_sms_info};
        Class<?>[] screens = {SIMInfo.class, SIMContacts.class, PhoneContacts.class, SMSInfo.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction fires the item's selection listener without the drawer being
            // open. getNextStartedActivity removes each started intent, so every pass sees only
            // its own.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so that isDrawerOpen is true at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        // Back must close the drawer, not finish the screen. One second of looper time lets the
        // closing animation run its scheduled steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the closing slide
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    static String print(MainActivity activity, int item) throws Exception {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        // Reads the file ShadowPrintManager.document names after the print item has run. null
        // means no document was produced.
        return ShadowPrintManager.document == null ? null : read(ShadowPrintManager.document);
    }

    @Test
    public void printsContactListsPageByPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With the SIM empty, no document is produced and the failure reported is the
        // page_count_fail string.
        assertNull(print(activity, R.id.nav_print_sim_contacts));
        assertEquals(activity.getString(R.string.page_count_fail), ShadowPrintManager.failure);

        // Adds Name10 to Name42, which is 33 contacts, each with 5550 followed by its index as the
        // number. 33 contacts span two pages, so the footers read 1 / 2 and 2 / 2 with Total : 33.
        for (int i = 10; i < 43; i++) {
            Device.addSim("Name" + i, "5550" + i);
        }
        Device.addPhone("Bob", "555 0101");
        String sim = print(activity, R.id.nav_print_sim_contacts);
        // Text is matched inside parentheses, the form in which PDF content streams hold strings.
        assertTrue(sim.contains("(Simplus - SIM Contact List 1)"));
        assertTrue(sim.contains("(Page : 1 / 2  Total : 33 Contacts)"));
        assertTrue(sim.contains("(Name41  555041)"));
        assertTrue(sim.contains("(Page : 2 / 2  Total : 33 Contacts)"));
        assertTrue(sim.contains("(Name42  555042)"));
        // Name43 was never added, so its absence shows no extra row is printed after the last
        // contact.
        assertFalse(sim.contains("(Name43"));

        // The phone list is printed from the other store, so it has its own title and fits one
        // contact on a single page.
        String phone = print(activity, R.id.nav_print_phone_contacts);
        assertTrue(phone.contains("(Simplus - Phone Contact List 1)"));
        assertTrue(phone.contains("(Page : 1 / 1  Total : 1 Contacts)"));
        assertTrue(phone.contains("(Bob  555 0101)"));
    }

    @Test
    public void simInfoShowsReadySimOrItsError() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // Fills every telephony field that SIMInfo lists. The SIM state is left at the shadow's
        // default, which this test treats as ready.
        telephony.setDeviceId("490154203237518");
        telephony.setLine1Number("+15550100");
        telephony.setSubscriberId("310150123456789");
        telephony.setIsNetworkRoaming(true);
        telephony.setNetworkCountryIso("us");
        telephony.setNetworkOperator("310150");
        telephony.setNetworkOperatorName("Example");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setVoiceMailAlphaTag("VM");
        telephony.setVoiceMailNumber("123");
        SIMInfo ready = Robolectric.setupActivity(SIMInfo.class);
        ListView rows = ready.findViewById(R.id.listView_smsinfo_activity);
        // Label and value pairs in row order. true roaming shows as Yes, the LTE and GSM constants
        // show as their names, and the voice-mail tag and number combine as VM[123].
        String[] expected = {"IMEI", "490154203237518", "Line1 Number", "+15550100", "IMSI", "310150123456789",
                "Roaming", "Yes", "Network Country", "us", "Network Operator", "310150",
                "Network Operator Name", "Example", "Network Type", "LTE", "Phone Type", "GSM", "Voice Mail", "VM[123]"};
        assertEquals(10, rows.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            assertEquals(expected[2 * i], text(rows, i, R.id.textView1));
            assertEquals(expected[2 * i + 1], text(rows, i, R.id.textView2));
        }
        assertEquals("+15550100", shown(ready, R.id.textView_line1_number));
        assertEquals("Example", shown(ready, R.id.textView_network_operator_name));

        // An absent SIM replaces the whole table with a single Error row.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ListView error = Robolectric.setupActivity(SIMInfo.class).findViewById(R.id.listView_smsinfo_activity);
        assertEquals(1, error.getAdapter().getCount());
        assertEquals("Error", text(error, 0, R.id.textView1));
        assertEquals("SIM card is not available in slot1.", text(error, 0, R.id.textView2));

        // NOT_READY gives UNKNOWN as the value of the first row.
        telephony.setSimState(TelephonyManager.SIM_STATE_NOT_READY);
        ListView unknown = Robolectric.setupActivity(SIMInfo.class).findViewById(R.id.listView_smsinfo_activity);
        assertEquals("UNKNOWN", text(unknown, 0, R.id.textView2));
    }

    @Test
    public void quitMenusCloseTheirScreens() {
        Class<?>[] screens = {SIMInfo.class, SIMContacts.class, PhoneContacts.class, SMSInfo.class};
        int[] quit = {R.id.action_quit_sim_info, R.id.action_quit_sim_contact, R.id.action_quit_phone_contact,
                R.id.action_quit_sms_info};
        // quit is matched to screens by index, and each screen must be finishing after its own
        // item is clicked.
        for (int i = 0; i < screens.length; i++) {
            Activity screen = (Activity) Robolectric.setupActivity(screens[i].asSubclass(Activity.class));
            shadowOf(screen).clickMenuItem(quit[i]);
            assertTrue(screen.isFinishing());
        }
    }
}
