/*
 * Drives the main screen, which holds a navigation drawer, a banner ad, three count labels and
 * printing of contact lists. onCreate asks for each missing runtime permission through a queue, so
 * only one dialog shows at a time, and the answers set the read flags. Once the contacts, SMS and
 * phone-state flags are all true, each resume fills the labels after a delayed background wait.
 * Drawer items open other screens or start a print job. Its inner adapter lays out and draws pages
 * from the SIM or phone contacts, chosen by the shared DocToPrint field and paged by CountPerPage,
 * which is set during layout.
 */
package com.dalleto.simplus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes are distinct, so each can key waitingRequests and pick its own branch in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 101;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 102;
    private static final int PERMISSIONS_REQUEST_WRITE_CONTACTS = 103;
    private static final int PERMISSIONS_REQUEST_READ_SMS = 104;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 105;
    /**
     * Requests still waiting for their turn, by request code. A request made while another one is
     * showing comes back at once with empty results, so they are asked one after another.
     */
    private final LinkedHashMap<Integer, String> waitingRequests = new LinkedHashMap<>();
    /**
     * Each flag is set true when the permission is already held, when the device is below Android
     * M, or when it is granted in a dialog; onPostResume waits for all three.
     */
    boolean Permission_Read_Contacts = false;
    boolean Permission_Read_SMS = false;
    boolean Permission_Read_Phone_State = false;
    /**
     * Count labels are looked up at the end of onCreate and filled first by onPostResume, then by
     * startingUp.
     */
    TextView TotalCount_SIM;
    TextView TotalCount_Phone;
    TextView TotalCount_SMS;
    /**
     * Released in onDestroy.
     */
    public AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adView = (AdView) this.findViewById(R.id.adView_siminfo);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The explicit import of android.Manifest takes precedence over the same-package Manifest
        // class, so these are platform permission names. Below Android M, permissions are granted
        // at install, so the flag is set without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
            // With nothing queued yet, this shows the dialog at once; the later calls in this
            // method only queue their requests.
            requestPermissionInTurn(Manifest.permission.READ_PHONE_STATE,
                    PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            Permission_Read_Phone_State = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
            requestPermissionInTurn(Manifest.permission.READ_CONTACTS,
                    PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            Permission_Read_Contacts = true;
        }

        // The write permissions have no flag; a denial in their dialog finishes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissionInTurn(Manifest.permission.WRITE_CONTACTS,
                        PERMISSIONS_REQUEST_WRITE_CONTACTS);
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
            requestPermissionInTurn(Manifest.permission.READ_SMS,
                    PERMISSIONS_REQUEST_READ_SMS);
        } else {
            Permission_Read_SMS = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissionInTurn(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }

        TotalCount_SIM = (TextView) findViewById(R.id.tvTotalCount_SIM);
        TotalCount_Phone = (TextView) findViewById(R.id.tvTotalCount_Phone);
        TotalCount_SMS = (TextView) findViewById(R.id.tvTotalCount_InBox);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so counting starts at the first resume where all three read flags
        // are true. Each later resume starts another counting thread.
        if (Permission_Read_Contacts &&
                Permission_Read_SMS &&
                Permission_Read_Phone_State) {
            TotalCount_SIM.setText(" " + getString(R.string.reading_sim_contact));
            TotalCount_Phone.setText(" " + getString(R.string.reading_phone_contact));
            TotalCount_SMS.setText(" " + getString(R.string.reading_sms_info));
            startingUp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Read contacts checks the result length inside its branch, so an empty result takes the
        // denial path, shows the toast and finishes. The other codes need a non-empty result, and
        // with an empty one only the queue advances.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Permission_Read_Contacts = true;
            } else {
                Toast.makeText(this, "Can't read contacts until you grant the permission.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (grantResults.length > 0
                && requestCode == PERMISSIONS_REQUEST_WRITE_CONTACTS) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Can't write contacts until you grant the permission.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (grantResults.length > 0
                && requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Permission_Read_Phone_State = true;
            } else {
                Toast.makeText(this, "Can't read phone state until you grant the permission.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (grantResults.length > 0
                && requestCode == PERMISSIONS_REQUEST_READ_SMS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Permission_Read_SMS = true;
            } else {
                Toast.makeText(this, "Can't read SMS until you grant the permission.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (grantResults.length > 0
                && requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Can't write external storage until you grant the permission.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // The answered request leaves the queue and the oldest remaining one is shown, in
        // insertion order; with 101 to 105 queued, answering 101 shows 102. A denial has already
        // called finish, so isFinishing stops the queue there.
        waitingRequests.remove(requestCode);
        if (!waitingRequests.isEmpty() && !isFinishing()) {
            int next = waitingRequests.keySet().iterator().next();
            requestPermissions(new String[]{waitingRequests.get(next)}, next);
        }
    }

    /**
     * The first request is shown immediately and also stored, so the request on screen sits at the
     * head of the queue until its answer removes it. Putting a code that is already queued keeps
     * its original place, because LinkedHashMap keeps insertion order when a key is put again.
     */
    private void requestPermissionInTurn(String permission, int requestCode) {
        if (waitingRequests.isEmpty()) {
            requestPermissions(new String[]{permission}, requestCode);
        }
        waitingRequests.put(requestCode, permission);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the ad view's resources along with the activity.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is closed does back leave the
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_sim_info) {
            Intent intent = new Intent(this, SIMInfo.class);
            startActivity(intent);
        } else if (id == R.id.nav_sim_contacts) {
            Intent intent = new Intent(this, SIMContacts.class);
            startActivity(intent);
        } else if (id == R.id.nav_phone_contacts) {
            Intent intent = new Intent(this, PhoneContacts.class);
            startActivity(intent);
        } else if (id == R.id.nav_sms_info) {
            Intent intent = new Intent(this, SMSInfo.class);
            startActivity(intent);
        } else if (id == R.id.nav_print_sim_contacts) {
            // The print framework needs API 19 (KitKat). Code 1 selects SIM contacts and code 2
            // selects phone contacts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                printDocument(1);
            } else {
                Toast.makeText(this, "Android 4.4+ is required.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_print_phone_contacts) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                printDocument(2);
            } else {
                Toast.makeText(this, "Android 4.4+ is required.", Toast.LENGTH_SHORT).show();
            }
        }

        // Every item closes the drawer and is reported as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Waits five seconds on a new thread, then runs all three provider queries on the UI thread
     * and writes each count into its label, or 0 for a null cursor. If the sleep is interrupted,
     * no query runs and the labels keep their reading text.
     */
    public void startingUp() {

        Thread GettingStart = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(5 * 1000);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // SIM contacts provider; a null cursor shows as 0.
                            Uri simUri = Uri.parse("content://icc/adn");
                            String[] projection = new String[]{"*"};
                            Cursor cursorSim = null;
                            if (simUri != null) {
                                cursorSim = getContentResolver().query(simUri, projection, null, null, null);
                            }
                            if (cursorSim == null) {
                                TotalCount_SIM.setText("  " + getString(R.string.reading_result_sim_contact) + " " + String.valueOf(0));
                            } else {
                                TotalCount_SIM.setText("  " + getString(R.string.reading_result_sim_contact) + " " + String.valueOf(cursorSim.getCount()));
                            }
                            if (cursorSim != null) {
                                cursorSim.close();
                            }

                            // Phone.CONTENT_URI returns one row per phone number, so a contact
                            // with two numbers counts twice.
                            Cursor CSphones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                            if (CSphones == null) {
                                TotalCount_Phone.setText("  " + getString(R.string.reading_result_phone_contact) + " " + String.valueOf(0));
                            } else if (CSphones.getCount() >= 0) {
                                TotalCount_Phone.setText("  " + getString(R.string.reading_result_phone_contact) + " " + String.valueOf(CSphones.getCount()));
                            }
                            if (CSphones != null) {
                                CSphones.close();
                            }

                            // Only the inbox is counted; the column list limits what is fetched
                            // but not the number of rows.
                            String[] reqCols = new String[]{"_id", "address", "body", "date"};
                            Uri uri = Uri.parse("content://sms/inbox");
                            Cursor cursorSMS = getContentResolver().query(uri, reqCols, null, null, null);
                            if (cursorSMS == null) {
                                TotalCount_SMS.setText("  " + getString(R.string.reading_result_sms_info) + " " + String.valueOf(0));
                            } else if (cursorSMS.getCount() >= 0) {
                                TotalCount_SMS.setText("  " + getString(R.string.reading_result_sms_info) + " " + String.valueOf(cursorSMS.getCount()));
                            }
                            if (cursorSMS != null) {
                                cursorSMS.close();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        GettingStart.start();
    }

    /**
     * Chooses which list the adapter lays out and draws, 1 for SIM contacts and 2 for phone
     * contacts; getPages and drawPage read it.
     */
    int DocToPrint = 1;

    public void printDocument(int toPrint) {
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        String jobName = getString(R.string.app_name) + " Document";

        // Null attributes leave the page settings to the print system, which then calls the
        // adapter's onLayout and onWrite.
        printManager.print(jobName, new MyPrintDocumentAdapter(this),
                null);
        DocToPrint = toPrint;
    }

    /**
     * Print adapter. onLayout sizes the page and counts pages with getPages, which also sets
     * CountPerPage. onWrite then draws each requested page with drawPage into a PDF and writes it
     * to the descriptor the print system supplies.
     */
    public class MyPrintDocumentAdapter extends PrintDocumentAdapter {
        Context context;
        /**
         * Page size in PostScript points (1/72 inch), set in onLayout and used for each PageInfo.
         */
        private int pageHeight;
        private int pageWidth;
        /**
         * Built fresh in each onWrite, then closed and cleared before that call returns.
         */
        public PdfDocument myPdfDocument;
        /**
         * Page count from the last layout; onWrite draws pages 0 to totalpages - 1.
         */
        public int totalpages = 0;
        /**
         * Attributes from the last layout, used by onWrite to build the PrintedPdfDocument.
         */
        private PrintAttributes mAttributes;
        /**
         * Rows of contacts per page, set by getPages; drawPage uses it to find each page's first
         * cursor row.
         */
        int CountPerPage;

        public MyPrintDocumentAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle metadata) {
            mAttributes = newAttributes;
            // Mils are thousandths of an inch, and the integer division drops partial inches
            // before converting to points. An A4 height of 11693 mils gives 11 inches, so 792
            // points; an A4 width of 8268 mils gives 8 inches, so 576 points.
            pageHeight =
                    newAttributes.getMediaSize().getHeightMils() / 1000 * 72;
            pageWidth =
                    newAttributes.getMediaSize().getWidthMils() / 1000 * 72;

            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // Also sets CountPerPage, which the drawing in onWrite needs.
            totalpages = getPages(pageHeight); //calculating totalpages

            // No contacts, a null cursor or a page that is too short all give 0 pages, and the
            // layout then fails with the page_count_fail message.
            if (totalpages > 0) {
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                        .Builder(getString(R.string.file_name_pdf))
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(totalpages);

                PrintDocumentInfo info = builder.build();
                // True tells the print system that the layout changed, so it asks for a new write.
                callback.onLayoutFinished(info, true);
            } else {
                callback.onLayoutFailed(getString(R.string.page_count_fail));
            }
        }

        @Override
        public void onWrite(final PageRange[] pageRanges,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback) {

            myPdfDocument = new PrintedPdfDocument(context, mAttributes);


            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                myPdfDocument.close();
                myPdfDocument = null;
                return;
            }

            // Page indexes are zero-based here, matching PageRange, and the same index is stored
            // as the PDF page number.
            for (int i = 0; i < totalpages; i++) {

                if (pageInRange(pageRanges, i)) {
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.
                            Builder(pageWidth, pageHeight, i).create();

                    PdfDocument.Page page =
                            myPdfDocument.startPage(newPage);

                    drawPage(page, i);
                    myPdfDocument.finishPage(page);
                }
            }

            try {
                // On an IOException the failure is reported and the finally block still closes the
                // document; success is reported only after the write completes.
                myPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                myPdfDocument.close();
                myPdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);
        }

        /**
         * Start and end are both inclusive, and a page matches if any range covers it. So
         * PageRange.ALL_PAGES, which runs from 0 to Integer.MAX_VALUE, matches every page.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page) {
            for (int i = 0; i < pageRanges.length; i++) {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }


        private void drawPage(PdfDocument.Page page,
                              int pagenumber) {
            Canvas canvas = page.getCanvas();

            // The index from onWrite is zero-based; the title, the summary and the row arithmetic
            // below all use the one-based number.
            pagenumber++; // Make sure page numbers start at 1
            int titleBaseLine = 72;
            int leftMargin = 54;

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(32);
            if (DocToPrint == 1) {
                canvas.drawText(
                        "Simplus - SIM Contact List " + pagenumber,
                        leftMargin,
                        titleBaseLine,
                        paint);
            } else if (DocToPrint == 2) {
                canvas.drawText(
                        "Simplus - Phone Contact List " + pagenumber,
                        leftMargin,
                        titleBaseLine,
                        paint);
            }
            paint.setTextSize(14);
            if (DocToPrint == 1) {
                // inc is the offset from the title baseline: 21 puts the summary at 93, then each
                // row adds 21 before drawing, so the first row sits at 114.
                String tmpContacts = "";
                int inc = 21;
                Uri simUri = Uri.parse("content://icc/adn");
                String[] projection = new String[]{"*"};
                Cursor cursorSim = getContentResolver().query(simUri, projection, null, null, null);
                if (cursorSim != null) {
                    // The summary is built whenever the cursor exists, even with zero rows; the
                    // phone branch below builds it only when there are rows.
                    tmpContacts = "Page : " + String.valueOf(pagenumber) + " / " + String.valueOf(totalpages) + "  Total : " + String.valueOf(cursorSim.getCount()) + " Contacts";
                }

                paint.setColor(Color.BLUE);
                canvas.drawText(
                        tmpContacts,
                        leftMargin,
                        titleBaseLine + inc,
                        paint);
                paint.setColor(Color.BLACK);
                if (cursorSim != null && cursorSim.getCount() > 0) {
                    // Moves to just before the page's first row, so moveToNext lands on it. With
                    // 32 rows per page, page 2 moves to position 31, reads rows 32 to 63 and stops
                    // when the position reaches 64; page 1 moves to -1, before the first row.
                    cursorSim.moveToPosition((CountPerPage * (pagenumber - 1) - 1));
                    while (cursorSim.moveToNext() && cursorSim.getPosition() < (CountPerPage * pagenumber)) {
                        String SimPhoneName = cursorSim.getString(cursorSim.getColumnIndex("name"));
                        String SimPhoneNo = cursorSim.getString(cursorSim.getColumnIndex("number"));
                        if (SimPhoneNo != null) {
                            SimPhoneNo.replaceAll("\\D", "");
                            SimPhoneNo.replaceAll("&", "");
                        }
                        if (SimPhoneName != null) {
                            // Vertical bars are removed from SIM names before drawing.
                            SimPhoneName = SimPhoneName.replace("|", "");
                        }
                        inc = inc + 21;
                        tmpContacts = SimPhoneName + "  " + SimPhoneNo + "\n";
                        canvas.drawText(
                                tmpContacts,
                                leftMargin,
                                titleBaseLine + inc,
                                paint);
                    }
                    cursorSim.close();
                }
            } else if (DocToPrint == 2) {
                String tmpContacts = "";
                int inc = 21;
                Cursor CSphones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (CSphones != null && CSphones.getCount() > 0) {
                    tmpContacts = "Page : " + String.valueOf(pagenumber) + " / " + String.valueOf(totalpages) + "  Total : " + String.valueOf(CSphones.getCount()) + " Contacts";
                }
                paint.setColor(Color.BLUE);
                canvas.drawText(
                        tmpContacts,
                        leftMargin,
                        titleBaseLine + inc,
                        paint);

                paint.setColor(Color.BLACK);
                if (CSphones != null && CSphones.getCount() > 0) {
                    // Same paging as the SIM branch: page n reads rows CountPerPage*(n-1) through
                    // CountPerPage*n - 1.
                    CSphones.moveToPosition((CountPerPage * (pagenumber - 1) - 1));
                    while (CSphones.moveToNext() && CSphones.getPosition() < (CountPerPage * pagenumber)) {
                        String PhoneName = CSphones.getString(CSphones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String PhoneNo = CSphones.getString(CSphones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        inc = inc + 21;
                        tmpContacts = PhoneName + "  " + PhoneNo + "\n";
                        canvas.drawText(
                                tmpContacts,
                                leftMargin,
                                titleBaseLine + inc,
                                paint);
                    }
                    CSphones.close();
                }
            }
            // Fully opaque light gray, with its baseline at the vertical middle and shifted 32
            // points left of the horizontal middle.
            paint.setColor(Color.LTGRAY);
            paint.setTextSize(32);
            paint.setAlpha(255);
            PdfDocument.PageInfo pageInfo = page.getInfo();
            canvas.drawText(
                    "SIM+",
                    pageInfo.getPageWidth() / 2 - 32,
                    pageInfo.getPageHeight() / 2,
                    paint);
        }

        /**
         * Counts the rows of the chosen provider and divides by the number of 21-point rows that
         * fit below the summary line. A null cursor returns 0 at once; an empty one leaves
         * totalCount at 0 and so gives 0 pages.
         */
        private int getPages(int pageHeight) {
            int totalCount = 0;
            int pageCount = 0;
            if (DocToPrint == 1) {
                Uri simUri = Uri.parse("content://icc/adn");
                String[] projection = new String[]{"*"};
                Cursor cursorSim = getContentResolver().query(simUri, projection, null, null, null);
                if (cursorSim == null) {
                    return pageCount;
                }
                if (cursorSim.getCount() > 0) {
                    if (cursorSim.moveToFirst()) {
                        totalCount = cursorSim.getCount();
                    }
                }
                cursorSim.close();
            } else if (DocToPrint == 2) {
                Cursor CSphones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (CSphones == null) {
                    return pageCount;
                }
                if (CSphones.getCount() > 0) {
                    if (CSphones.moveToFirst()) {
                        totalCount = CSphones.getCount();
                    }
                }
                CSphones.close();
            }
            // Only pages at least 125 points tall get a page count; shorter ones leave
            // CountPerPage unchanged and return 0. For a 792-point page, (792 - 133) / 21 = 31.4
            // rounds up to 32 rows, the 32nd row's baseline is 72 + 21 * 33 = 765, and 100
            // contacts need ceil(100 / 32) = 4 pages.
            if (pageHeight - 104 >= 21) {
                CountPerPage = (int) Math.ceil((pageHeight - 133) / 21.0);
                pageCount = (int) Math.ceil((double) totalCount / CountPerPage);
            }
            return pageCount;
        }
    }
}
