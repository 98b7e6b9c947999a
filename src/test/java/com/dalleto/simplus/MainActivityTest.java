package com.dalleto.simplus;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import device.Device;

public class MainActivityTest extends AppTest {

    @Test
    public void startScreenShowsTheCounts() throws Exception {
        Device.addSim("Ann", "5551234");
        Device.addPhone("Bob", "555 0101");
        Device.addSms("inbox", "+1555", "hi", 1765000000000L);
        Device.addSms("sent", "+1555", "hello", 1765000000001L);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Thread.sleep(5200);
        idle();
        assertEquals("SIM contacts: 1", ((TextView) activity.findViewById(R.id.tvTotalCount_SIM)).getText().toString().trim());
        assertEquals("Phone contacts: 1", ((TextView) activity.findViewById(R.id.tvTotalCount_Phone)).getText().toString().trim());
        assertEquals("Inbox SMS: 1", ((TextView) activity.findViewById(R.id.tvTotalCount_InBox)).getText().toString().trim());
    }
}
