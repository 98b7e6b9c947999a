/*
 * Stand-in for the phone's print service: what the system does after PrintManager.print(...).
 * Like the spooler it works after print() returns, on the main looper: it calls the adapter's
 * onStart, onLayout for a US Letter page, onWrite for all pages into a PDF file, then onFinish.
 */
package device;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** The last job's PDF, once written. */
    public static File document;
    /** Why the last job's layout or write failed, or null. */
    public static String failure;

    /**
     * The attributes argument is ignored and the result is always null, whereas Android returns a
     * PrintJob for the queued job.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        document = null;
        failure = null;
        new Handler(Looper.getMainLooper()).post(() -> spool(printJobName, adapter));
        return null;
    }

    private static void spool(String printJobName, PrintDocumentAdapter adapter) {
        PrintAttributes letter = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        boolean[] laidOut = new boolean[1];
        adapter.onStart();
        adapter.onLayout(null, letter, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = true;
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                failure = String.valueOf(error);
            }
        }, new Bundle());
        // Only a layout that finishes before onLayout returns counts, so an adapter that reports
        // later never gets onWrite here, whereas the real spooler waits for the callback.
        if (laidOut[0]) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), printJobName + ".pdf");
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                document = file;
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                failure = String.valueOf(error);
                            }
                        });
            } catch (IOException e) {
                failure = e.toString();
            }
        }
        adapter.onFinish();
    }
}
