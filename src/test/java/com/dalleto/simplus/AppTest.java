package com.dalleto.simplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import device.Device;

/** Shared setup: the stand-in phone, and the taps a user makes on lists and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void installDevice() {
        Device.install();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Picks an item of the latest choice dialog and presses OK. */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ok();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Lets the worker thread behind the progress dialog finish. */
    static void waitForProgress() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
