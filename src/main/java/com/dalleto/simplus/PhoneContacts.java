/*
 * Shows the device's phone-number rows from the contacts provider in two lists, a single total row
 * and one row per number sorted by name, and lets the user edit, delete or copy one number to the
 * SIM, or act on all of them at once. A click on the total row opens the bulk actions (copy all to
 * SIM, delete all, export to a CSV file, add a contact); a click on a number row opens the
 * per-contact actions. Bulk jobs run on worker threads that share the MAX and CurrentProgress
 * fields and the progress dialog with the UI, and post each row's result to the handler, which
 * moves the dialog, locks the screen orientation for the job and reloads the lists after deleting.
 * Successful edits and deletes, and every add attempt, end in CreateArrayList, which requeries the
 * provider and refills the lists the adapters already hold, so onCreate must have built both
 * adapters first.
 */
package com.dalleto.simplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PhoneContacts extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView lvTotal;
    ListView lv;
    /**
     * Backing list of adapterTotal; it is cleared and refilled in place because the adapter keeps
     * this same list, and after each load it holds exactly one map with the TOTAL label under name
     * and the row count, or N/A, under number.
     */
    ArrayList<HashMap<String, String>> alTotalPhoneContacts = new ArrayList<>();
    /**
     * One map per phone-number row, with keys name, number and id, the id being the raw contact id
     * as a Long; a contact with two numbers gives two entries. Like the total list it is only
     * refilled in place, never replaced, so the adapter sees the new rows.
     */
    ArrayList<HashMap<String, Object>> alPhoneContacts = new ArrayList<>();
    private SimpleAdapter adapter;
    private SimpleAdapter adapterTotal;
    /**
     * Fields rather than locals because the OK listeners read them after the dialog is shown; each
     * add or edit dialog reassigns both, so they point at the most recently inflated form.
     */
    private EditText ebName;
    private EditText ebPhoneNo;

    /**
     * Made anew for each bulk job by ShowProgressDialog, then resized by the worker thread and
     * closed by the handler once progress reaches MAX.
     */
    ProgressDialog PDialog;
    /**
     * Message codes for the handler; they reuse the numbers of the matching FUNC_ codes below, and
     * only CATS, DAFP and EATF have a branch in handleMessage.
     */
    int UPDATE_DIALOG_CATP = 0;
    int UPDATE_DIALOG_DAFS = 1;
    int UPDATE_DIALOG_CATS = 2;
    int UPDATE_DIALOG_DAFP = 4;
    int UPDATE_DIALOG_EATF = 8;

    /**
     * Job codes passed to ShowProgressDialog, whose switch repeats these numbers as literals.
     */
    int FUNC_COPY_ALL_TO_PHONE = 0;
    int FUNC_DELE_ALL_FROM_SIM = 1;
    int FUNC_COPY_ALL_TO_SIM = 2;
    int FUNC_DELE_ALL_FROM_PHONE = 4;
    int FUNC_EXPO_ALL_TO_FILE = 8;

    /**
     * Row total of the running job, shared across threads: UpdateFromPhone, DeleteFromPhone and
     * each worker thread overwrite it with their row count, and the handler compares arg1 against
     * it to know a job is done. It starts at 100.
     */
    int MAX = 100;
    /**
     * Rows handled so far by the running worker; ShowProgressDialog and each worker reset it to
     * zero before counting.
     */
    int CurrentProgress = 0;

    /**
     * Created while the activity is built, so it runs on the main thread; worker threads send
     * progress here so dialog and list updates happen on the UI thread. msg.what picks the job,
     * arg1 is rows done, arg2 is 1 for a successful row and 0 for a failed one; an export that
     * cannot write its file sends arg1 MAX and arg2 -1.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Copy-to-SIM progress. When a job has no rows the worker sends arg1 0 while MAX is 0,
            // so this first test closes the dialog straight away.
            if (msg.what == UPDATE_DIALOG_CATS) {
                if (msg.arg1 == MAX) {
                    PDialog.setProgress(msg.arg1);
                    PDialog.dismiss();
                    lockOrientation(false);
                } else {
                    PDialog.setProgress(msg.arg1);
                    // Locking on the first row keeps a rotation from recreating the activity
                    // during the job; a one-row job sends arg1 1, equal to MAX, so it takes the
                    // branch above and is never locked.
                    if (msg.arg1 == 1)
                        lockOrientation(true);
                }
                // Checked for every message, so each row that failed to copy shows its own toast;
                // the zero-row message carries arg2 1 and shows none.
                if (msg.arg2 <= 0) {
                    Toast.makeText(
                            PhoneContacts.this,
                            getString(R.string.FAILED_TO_COPY_ALL_FROM_PHONE_TO_SIM),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == UPDATE_DIALOG_DAFP) {
                // Deleting removes rows, so the last message also reloads both lists; the worker
                // sends it only after its final batch is applied, so the reload sees the
                // deletions.
                if (msg.arg1 == MAX) {
                    PDialog.setProgress(msg.arg1);
                    PDialog.dismiss();
                    CreateArrayList();
                    lockOrientation(false);
                } else {
                    PDialog.setProgress(msg.arg1);
                    if (msg.arg1 == 1)
                        lockOrientation(true);
                }
                if (msg.arg2 <= 0) {
                    Toast.makeText(PhoneContacts.this, getString(R.string.FAILED_TO_DELETE_ALL_FROM_PHONE), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == UPDATE_DIALOG_EATF) {
                if (msg.arg1 == MAX) {
                    PDialog.setProgress(msg.arg1);
                    PDialog.dismiss();
                    lockOrientation(false);
                } else {
                    PDialog.setProgress(msg.arg1);
                    if (msg.arg1 == 1)
                        lockOrientation(true);
                }
                // Progress messages from the export leave arg2 at its default 0, so only the
                // failure message with arg2 -1 shows this toast.
                if (msg.arg2 < 0) {
                    Toast.makeText(PhoneContacts.this, getString(R.string.FAILED_TO_EXPORT), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, which looks both lists up inside it.
        setContentView(R.layout.phone_contacts);
        lvTotal = (ListView) findViewById(R.id.listView_total_phonecontacts);
        lvTotal.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv = (ListView) findViewById(R.id.listView_phonecontacts);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A null projection returns every column, of which only display_name, data1 (the number)
        // and raw_contact_id are read below; each row is one phone number, not one contact.
        Cursor CSphones = getContentResolver().query(
                Phone.CONTENT_URI, null, null, null, null);

        alTotalPhoneContacts.clear();
        alPhoneContacts.clear();

        // The total row reads N/A when the query returned no cursor and the row count otherwise;
        // with zero rows no number key is put here, whereas CreateArrayList writes 0.
        HashMap<String, String> item0 = new HashMap<>();
        item0.put("name", getString(R.string.TOTAL));
        if (CSphones == null)
            item0.put("number", "N/A");
        else
        if (CSphones.getCount() > 0) {
            if (CSphones.moveToFirst()) {
                item0.put("number",
                        String.valueOf(CSphones.getCount()));
            }
        }
        alTotalPhoneContacts.add(item0);
        // Binds the name and number of each map to textView1 and textView2 of the item layout, in
        // that order.
        adapterTotal = new SimpleAdapter(this, alTotalPhoneContacts,
                R.layout.phone_contacts_item, new String[]{"name", "number"},
                new int[]{R.id.textView1, R.id.textView2});
        lvTotal.setAdapter(adapterTotal);
        lvTotal.setTextFilterEnabled(true);
        // This activity handles clicks for both lists; onItemClick tells them apart by the list's
        // view id.
        lvTotal.setOnItemClickListener(this);

        if (CSphones != null) {
            if (CSphones.getCount() > 0) {
                while (CSphones.moveToNext()) {
                    String PhoneName = CSphones.getString(CSphones
                            .getColumnIndex("display_name"));
                    String PhoneNo = CSphones.getString(CSphones
                            .getColumnIndex("data1"));
                    // Boxed so the map can hold it; String.valueOf in onItemClick turns it back
                    // into the text passed on as the raw contact id.
                    Long id = CSphones.getLong(CSphones
                            .getColumnIndex("raw_contact_id"));
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("name", PhoneName);
                    item.put("number", PhoneNo);
                    item.put("id", id);
                    alPhoneContacts.add(item);
                }
            }
            CSphones.close();
        }
        // The collator compares names by the default locale's rules rather than by raw char
        // values; NO_DECOMPOSITION skips Unicode normalization before each comparison.
        final Collator myCollator = Collator.getInstance();
        myCollator.setDecomposition(Collator.NO_DECOMPOSITION);
        // A null name is compared as a single space, so the comparator never hands null to the
        // collator, whose Object compare casts both sides to String.
        Collections.sort(alPhoneContacts,
                new Comparator<HashMap<String, Object>>() {
                    @Override
                    public int compare(HashMap<String, Object> lhs,
                                       HashMap<String, Object> rhs) {
                        return myCollator
                                .compare(
                                        (lhs.get("name") == null ? " " : lhs
                                                .get("name")),
                                        (rhs.get("name") == null ? " " : rhs
                                                .get("name")));
                    }
                });
        // Same binding as the total list plus the raw contact id in textView3, using a different
        // item layout.
        adapter = new SimpleAdapter(this, alPhoneContacts,
                R.layout.phone_contacts_item1, new String[]{"name", "number",
                "id"}, new int[]{R.id.textView1, R.id.textView2,
                R.id.textView3});
        lv.setAdapter(adapter);
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(this);

        // Requeries and refills both lists and notifies both adapters, so what is finally shown
        // comes from this second load.
        CreateArrayList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only set once a bulk job has started; dismissing here keeps a dialog that is still
        // showing from outliving the activity's window.
        if (PDialog != null) {
            PDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishes the activity; the item still goes on to super, whose result is returned.
            case R.id.action_quit_phone_contact:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.phone_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Get the Item from ListView
        ListView listView = (ListView) parent;
        // The list item is a HashMap, so each value is read under its key, commas and all.
        HashMap<?, ?> tmpItem = (HashMap<?, ?>) listView.getItemAtPosition(position);
        // The total row's map has no id key, so tmpID becomes the text null there; it is only used
        // in the per-contact branch.
        String tmpID = String.valueOf(tmpItem.get("id"));
        String tmpPhoneNo = String.valueOf(tmpItem.get("number"));
        String tmpName = String.valueOf(tmpItem.get("name"));
        // SimpleAdapter uses the position as the item id, so adding 1 for the number list maps
        // position 0 to 1 and keeps every number row away from the ID 0 that
        // ShowPhoneContactsDialog reserves for the total row; the total list's single row has id 0
        // and opens the bulk menu.
        switch (parent.getId()) {
            case R.id.listView_phonecontacts:
                ShowPhoneContactsDialog(id + 1, tmpName, tmpPhoneNo, tmpID);
                break;
            case R.id.listView_total_phonecontacts:
                ShowPhoneContactsDialog(id, tmpName, tmpPhoneNo, tmpID);
                break;
            default:
                ShowPhoneContactsDialog(id, tmpName, tmpPhoneNo, tmpID);
        }
    }

    /**
     * Reloads both lists from the provider and redraws them. It notifies adapters, so it must run
     * on the main thread; every call here comes from onCreate, a dialog click or the handler.
     */
    @SuppressWarnings("unchecked")
    public void CreateArrayList() {
        Cursor CSphones = getContentResolver().query(
                Phone.CONTENT_URI, null, null, null, null);

        alTotalPhoneContacts.clear();
        alPhoneContacts.clear();

        HashMap<String, String> item0 = new HashMap<>();
        item0.put("name", getString(R.string.TOTAL));
        // Unlike onCreate, a cursor with no rows gives 0 here, since getCount is always written.
        if (CSphones == null)
            item0.put("number", "N/A");
        else
            item0.put("number", String.valueOf(CSphones.getCount()));
        alTotalPhoneContacts.add(item0);

        if (CSphones != null) {
            if (CSphones.getCount() > 0) {
                // A fresh cursor sits before its first row, so moveToNext visits every row from
                // the first.
                while (CSphones.moveToNext()) {
                    String PhoneName = CSphones.getString(CSphones
                            .getColumnIndex("display_name"));
                    String PhoneNo = CSphones.getString(CSphones
                            .getColumnIndex("data1"));
                    // A primitive long, autoboxed to Long when put into the map.
                    long id = CSphones.getLong(CSphones
                            .getColumnIndex("raw_contact_id"));

                    HashMap<String, Object> item = new HashMap<>();
                    item.put("name", PhoneName);
                    item.put("number", PhoneNo);
                    item.put("id", id);
                    alPhoneContacts.add(item);
                }
            }
            CSphones.close();
        }
        final Collator myCollator = Collator.getInstance();
        myCollator.setDecomposition(Collator.NO_DECOMPOSITION);
        Collections.sort(alPhoneContacts,
                new Comparator<HashMap<String, Object>>() {
                    @Override
                    public int compare(HashMap<String, Object> lhs,
                                       HashMap<String, Object> rhs) {
                        return myCollator
                                .compare(
                                        (lhs.get("name") == null ? " " : lhs
                                                .get("name")),
                                        (rhs.get("name") == null ? " " : rhs
                                                .get("name")));
                    }
                });
        // Both adapters hold the lists filled above, so notifying them is what redraws; this needs
        // both adapters already set by onCreate.
        adapterTotal.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * An ID of 0 opens the bulk menu for the total row; any other value opens the actions for the
     * one number row described by sName, sPhoneNo and sID, where sID is the raw contact id as
     * text.
     */
    public void ShowPhoneContactsDialog(long ID, String sName, String sPhoneNo,
                                        String sID) {
        if (ID == 0) {
            // A one-element array lets the anonymous choice listener write the selection into a
            // final local; it starts at 0, matching the item checked by default, so pressing OK
            // without touching a choice acts on the first item.
            final int[] iChoice = new int[1];

            AlertDialog.Builder infoDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            infoDialog.setTitle("[" + sName + "] [" + sPhoneNo + "]")
                    .setIcon(android.R.drawable.ic_menu_edit)
                    .setSingleChoiceItems(
                            new String[]{getString(R.string.COPY_ALL_TO_PHONE),
                                    getString(R.string.DELETE_ALL_FROM_PHONE),
                                    getString(R.string.EXPORT_ALL_TO_CSV_FILE),
                                    getString(R.string.ADD_A_NEW_CONTACT_TO_PHONE)},
                            0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Choosing a radio item only records it; nothing runs until
                                    // the OK button.
                                    iChoice[0] = which;
                                }
                            }).setNegativeButton(getString(R.string.CANCEL), null)
                    .setPositiveButton(getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Whatever the first item's label says, this branch asks for
                                    // confirmation and then starts FUNC_COPY_ALL_TO_SIM, which
                                    // writes every phone-number row into the SIM phonebook.
                                    if (iChoice[0] == 0) {
                                        AlertDialog.Builder CopyDialog = new AlertDialog.Builder(PhoneContacts.this, AlertDialog.THEME_HOLO_LIGHT);
                                        CopyDialog
                                                .setTitle(getString(R.string.COPY_ALL_CONTACTS_FROM_PHONE_TO_SIM))
                                                .setMessage(
                                                        getString(R.string.ARE_YOU_SURE))
                                                .setIcon(
                                                        android.R.drawable.ic_input_add)
                                                .setNegativeButton(
                                                        getString(R.string.CANCEL),
                                                        null)
                                                .setPositiveButton(
                                                        getString(R.string.OK),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                // Opens the progress dialog and starts the worker
                                                                // thread; the click returns at once and the handler
                                                                // reports progress.
                                                                ShowProgressDialog(
                                                                        getString(R.string.COPYING),
                                                                        FUNC_COPY_ALL_TO_SIM);
                                                            }
                                                        }).show();
                                    } else if (iChoice[0] == 1) {
                                        AlertDialog.Builder DeleteDialog = new AlertDialog.Builder(PhoneContacts.this, AlertDialog.THEME_HOLO_LIGHT);
                                        DeleteDialog
                                                .setTitle(getString(R.string.DELETE_ALL_CONTACTS_FROM_PHONE_TO_SIM))
                                                .setMessage(
                                                        getString(R.string.ARE_YOU_SURE))
                                                .setIcon(
                                                        android.R.drawable.ic_menu_delete)
                                                .setNegativeButton(
                                                        getString(R.string.CANCEL),
                                                        null)
                                                .setPositiveButton(
                                                        getString(R.string.OK),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                // Starts DelAllFromPhoneThread, which deletes every
                                                                // raw contact that has a phone-number row.
                                                                ShowProgressDialog(
                                                                        getString(R.string.DELETING),
                                                                        FUNC_DELE_ALL_FROM_PHONE);
                                                            }
                                                        }).show();
                                    } else if (iChoice[0] == 2) {
                                        // Must match strPhone_FileName in
                                        // ExportAllPhoneToFileThread, which writes the file; this
                                        // copy only feeds the confirmation title.
                                        final String fileName = "simplus_phone.csv";
                                        AlertDialog.Builder ExportDialog = new AlertDialog.Builder(PhoneContacts.this, AlertDialog.THEME_HOLO_LIGHT);
                                        // The title shows the full target path, built the same way
                                        // as in the export thread: the external storage root, the
                                        // downloads directory, then the file name.
                                        ExportDialog
                                                .setTitle(getString(R.string.EXPORT_TO)
                                                        + " "
                                                        + Environment
                                                        .getExternalStorageDirectory()
                                                        + File.separator
                                                        + Environment.DIRECTORY_DOWNLOADS
                                                        + File.separator
                                                        + fileName)
                                                .setMessage(
                                                        getString(R.string.ARE_YOU_SURE))
                                                .setIcon(
                                                        android.R.drawable.ic_menu_save)
                                                .setNegativeButton(
                                                        getString(R.string.CANCEL),
                                                        null)
                                                .setPositiveButton(
                                                        getString(R.string.OK),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                ShowProgressDialog(
                                                                        getString(R.string.EXPORTING),
                                                                        FUNC_EXPO_ALL_TO_FILE);
                                                            }
                                                        }).show();
                                    } else {
                                        // The fourth item, index 3, opens the add-contact form.
                                        ShowAddNewContact2PhoneDlg();
                                    }
                                }
                            }).show();
        } else {
            // Final copies so the OK listener, which runs after this method returns, can use the
            // clicked row's values.
            final int[] iChoice = new int[1];
            final String sName2Deal = sName;
            final String sPhoneNo2Deal = sPhoneNo;
            final String sRawContactID = sID;

            AlertDialog.Builder infoDialog = new AlertDialog.Builder(PhoneContacts.this, AlertDialog.THEME_HOLO_DARK);
            infoDialog.setTitle("[" + sName + "] [" + sPhoneNo + "]")
                    .setIcon(android.R.drawable.ic_menu_edit)
                    .setSingleChoiceItems(
                            new String[]{getString(R.string.EDIT),
                                    getString(R.string.DELETE),
                                    getString(R.string.COPY_TO_SIM)}, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    iChoice[0] = which;
                                }
                            }).setNegativeButton(getString(R.string.CANCEL), null)
                    .setPositiveButton(getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (iChoice[0] == 0) {
                                        // Edit opens a second dialog prefilled with the row; the
                                        // old values go along so the update can find the row
                                        // again.
                                        ShowEditContactDlg(sName2Deal,
                                                sPhoneNo2Deal, sRawContactID);
                                    } else if (iChoice[0] == 1) {
                                        // Runs the delete on the main thread and, on success,
                                        // reloads the lists so the row disappears; on failure the
                                        // lists stay as they were.
                                        boolean ret = DeleteFromPhone(
                                                sName2Deal, sPhoneNo2Deal, sRawContactID);
                                        if (ret) {
                                            Toast.makeText(
                                                    PhoneContacts.this,
                                                    "[" + sName2Deal + "] [" + sPhoneNo2Deal + "]"
                                                            + getString(R.string.CONTACT_DELETED), Toast.LENGTH_SHORT)
                                                    .show();
                                            CreateArrayList();
                                        } else {
                                            Toast.makeText(
                                                    PhoneContacts.this,
                                                    getString(R.string.FAILED_TO_DELETE)
                                                            + " [" + sName2Deal + "] [" + sPhoneNo2Deal + "]", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    } else {
                                        Uri retUri = AddToSIM(sName2Deal,
                                                sPhoneNo2Deal);
                                        if (retUri != null) {
                                            if (retUri
                                                    .toString()
                                                    .contains(
                                                            "content://icc/adn"))
                                                Toast.makeText(
                                                        PhoneContacts.this,
                                                        getString(R.string.CONTACT_COPIED),
                                                        Toast.LENGTH_SHORT).show();
                                            else if (retUri.toString().contains(
                                                    "content://icc/error"))
                                                Toast.makeText(
                                                        PhoneContacts.this,
                                                        getString(R.string.FAILED_TO_COPY_PHONE_TO_SIM),
                                                        Toast.LENGTH_SHORT).show();
                                        } else
                                            Toast.makeText(
                                                    PhoneContacts.this,
                                                    getString(R.string.FAILED_TO_COPY_PHONE_TO_SIM),
                                                    Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).show();
        }
    }

    /**
     * Builds a fresh form on each call and points ebName and ebPhoneNo at its fields, which the OK
     * listener reads.
     */
    public void ShowAddNewContact2PhoneDlg() {
        // Inflated with no parent, as the AlertDialog hosts the view.
        View phone_info_addnew_item_dlg = LayoutInflater.from(this)
                .inflate(R.layout.phone_info_addnew_item_dlg, null);
        ebName = (EditText) phone_info_addnew_item_dlg
                .findViewById(R.id.editAddNewTextDialog_phone_name);
        ebPhoneNo = (EditText) phone_info_addnew_item_dlg
                .findViewById(R.id.editAddNewTextDialog_phone_phone);
        // Both fields are set empty so the form always starts blank.
        ebName.setText("");
        ebPhoneNo.setText("");

        AlertDialog.Builder infoDialog = new AlertDialog.Builder(PhoneContacts.this, AlertDialog.THEME_HOLO_LIGHT);
        infoDialog.setView(phone_info_addnew_item_dlg)
                .setTitle(getString(R.string.ADD_A_NEW_CONTACT_TO_PHONE))
                .setIcon(android.R.drawable.ic_input_add)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String newName = ebName.getText().toString();
                                String newPhoneNo = ebPhoneNo.getText()
                                        .toString();
                                // Both fields must be non-empty; a name of only spaces passes this
                                // test.
                                if (!newName.isEmpty() && !newPhoneNo.isEmpty()) {
                                    if (!AddNewContactToPhone(newName, newPhoneNo)) {
                                        Toast.makeText(PhoneContacts.this, getString(R.string.FAILED_TO_ADD), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(PhoneContacts.this, getString(R.string.EMPTY_DATA), Toast.LENGTH_SHORT).show();
                                }
                                // Reloads even after an empty form or a failed add, so the list
                                // shows the provider's current state either way.
                                CreateArrayList();
                            }
                        }).show();

    }

    /**
     * Returns true only if applyBatch returned without throwing; the add dialog shows a failure
     * toast otherwise, and reloads either way.
     */
    public boolean AddNewContactToPhone(String name, String number) {
        boolean ret = false;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name create a raw contact tied to no sync account, and
        // AGGREGATION_MODE_DISABLED keeps the provider from merging it with other raw contacts
        // into one contact.
        ops.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.AGGREGATION_MODE,
                        RawContacts.AGGREGATION_MODE_DISABLED).build());
        // withValueBackReference(RAW_CONTACT_ID, 0) fills the id from the result of operation 0 in
        // this batch, so the raw-contact insert must stay first; the name and number rows both
        // attach to it.
        ops.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE,
                        Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number).build());
        try {
            // applyBatch runs the three inserts as one call; a RemoteException or
            // OperationApplicationException prints its trace and leaves ret false.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            ret = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Opens a form prefilled with the row's name and number; the originals are kept in finals
     * because UpdateFromPhone uses them to find the row, while the form's values are what it
     * writes.
     */
    public void ShowEditContactDlg(String PhoneName, String PhoneNo,
                                   String RawContactID) {
        final String tmpPhoneName = PhoneName;
        final String tmpPhoneNo = PhoneNo;
        final String tmpRawContactID = RawContactID;
        View phone_info_item_dlg = LayoutInflater.from(this)
                .inflate(R.layout.phone_info_item_dlg, null);
        // Reassigns the shared fields to this dialog's inputs, so the OK listener reads these and
        // not an earlier add form's.
        ebName = (EditText) phone_info_item_dlg
                .findViewById(R.id.editTextDialog_phone_name);
        ebPhoneNo = (EditText) phone_info_item_dlg
                .findViewById(R.id.editTextDialog_phone_phone);
        ebName.setText(PhoneName);
        ebPhoneNo.setText(PhoneNo);

        AlertDialog.Builder infoDialog = new AlertDialog.Builder(PhoneContacts.this, AlertDialog.THEME_HOLO_LIGHT);
        infoDialog
                .setView(phone_info_item_dlg)
                .setTitle("[" + PhoneName + "] [" + PhoneNo + "]")
                .setIcon(android.R.drawable.ic_menu_edit)
                .setNegativeButton(getString(R.string.CANCEL), null)
                .setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String newName = ebName.getText().toString();
                                String newPhoneNo = ebPhoneNo.getText()
                                        .toString();
                                // An empty field stops here with a toast and no provider call.
                                if (!newName.isEmpty() && !newPhoneNo.isEmpty()) {
                                    boolean ret = UpdateFromPhone(tmpPhoneName,
                                            tmpPhoneNo, newName, newPhoneNo,
                                            tmpRawContactID);
                                    if (ret) {
                                        Toast.makeText(
                                                PhoneContacts.this,
                                                " [" + newName + "] [" + newPhoneNo + "] "
                                                        + getString(R.string.CONTACT_UPDATED), Toast.LENGTH_SHORT)
                                                .show();
                                        // The lists reload only on success; after a failure they
                                        // still show the old values.
                                        CreateArrayList();
                                    } else {
                                        Toast.makeText(
                                                PhoneContacts.this,
                                                getString(R.string.FAILED_TO_UPDATE)
                                                        + " [" + newName + "] [" + newPhoneNo + "]", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(PhoneContacts.this, getString(R.string.EMPTY_DATA), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).show();
    }

    /**
     * Finds rows whose display name, number and raw contact id still match the old values, then
     * rewrites that raw contact's name row and phone rows. A row changed since the list was loaded
     * gives no match and false. The MIMETYPE selection sends the name only to the StructuredName
     * row and the number only to the Phone row that holds the old number.
     */
    public boolean UpdateFromPhone(String oldPhoneName, String oldPhoneNo,
                                   String newPhoneName, String newPhoneNo, String RawContactID) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Only raw_contact_id is projected; each ? is filled in order from the argument array, so
        // names or numbers with quotes need no escaping.
        Cursor cursorPhone = getContentResolver().query(
                Phone.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID},
                Data.DISPLAY_NAME + "=? AND " + Phone.NUMBER + "=? AND "
                        + Data.RAW_CONTACT_ID + "=?",
                new String[]{oldPhoneName, oldPhoneNo, RawContactID}, null);
        boolean ret = false;
        int CNT = 0;
        // Writes the shared MAX; the next ShowProgressDialog starts its bar with this count before
        // its worker sets its own.
        MAX = cursorPhone.getCount();
        if (cursorPhone.getCount() > 0) {
            while (cursorPhone.moveToNext()) {
                String id = cursorPhone.getString(cursorPhone
                        .getColumnIndex(Data.RAW_CONTACT_ID));
                // Renames through the raw contact's StructuredName row; the MIMETYPE selection
                // keeps the name from being written into any other data row.
                ops.add(ContentProviderOperation
                        .newUpdate(Data.CONTENT_URI)
                        .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                                new String[]{id, StructuredName.CONTENT_ITEM_TYPE})
                        .withValue(Data.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, newPhoneName)
                        .build());
                // Matching on the old number as well leaves the raw contact's other numbers
                // untouched: with numbers 111 and 222, editing 111 changes only that row.
                ops.add(ContentProviderOperation
                        .newUpdate(Data.CONTENT_URI)
                        .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Phone.NUMBER + "=?",
                                new String[]{id, Phone.CONTENT_ITEM_TYPE, oldPhoneNo})
                        .withValue(Phone.NUMBER, newPhoneNo)
                        .build());
                // CNT counts matched rows: with 120 matches a batch goes at 50, 100 and 120, and
                // with 3 matches once, at 3.
                CNT++;
                // Apply the batch every 50 rows and after the last row
                if (((CNT % 50 == 0) && (CNT >= 49)) || (CNT >= MAX)) {
                    try {
                        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        // ret ends as the result of the last batch applied, so a failed batch
                        // followed by a good one still returns true; with no match no batch runs
                        // and it stays false.
                        ret = true;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        ret = false;
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                        ret = false;
                    }
                    // Clearing keeps the next batch from sending these operations again.
                    ops.clear();
                }
            }
        }
        cursorPhone.close();
        return ret;
    }

    /**
     * Deletes the raw contact behind one number row, but only if its name, number and raw contact
     * id still match the shown values; returns false when nothing matches or the last batch
     * throws.
     */
    public boolean DeleteFromPhone(String PhoneName, String PhoneNo,
                                   String RawContactID) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Cursor cursorPhone = getContentResolver().query(
                Phone.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID},
                Data.DISPLAY_NAME + "=? AND " + Phone.NUMBER + "=? AND "
                        + Data.RAW_CONTACT_ID + "=?",
                new String[]{PhoneName, PhoneNo, RawContactID}, null);

        boolean ret = false;
        int CNT = 0;

        // Writes the shared MAX, as UpdateFromPhone does.
        MAX = cursorPhone.getCount();
        if (cursorPhone.getCount() > 0) {
            while (cursorPhone.moveToNext()) {
                long id = cursorPhone.getLong(cursorPhone
                        .getColumnIndex(Data.RAW_CONTACT_ID));
                // Deletes the whole raw contact by id, not just this number row, so its name and
                // any other numbers go with it.
                ops.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(RawContacts.CONTENT_URI, id))
                        .build());
                // With 250 matches the batches go at 100, 200 and 250; with one match, at 1.
                CNT++;
                // Apply the batch every 100 rows and after the last row
                if (((CNT % 100 == 0) && (CNT >= 99)) || (CNT >= MAX)) {
                    try {
                        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        ret = true;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        ret = false;
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                        ret = false;
                    }
                    ops.clear();
                }
            }
        }
        cursorPhone.close();
        return ret;
    }

    /**
     * Returns the provider's insert result, or null without calling the provider when
     * CheckEmptyData fails.
     */
    public Uri AddToSIM(String name, String number) {
        Uri uri;
        if (CheckEmptyData(name, number)) {
            String numberBak = number;
            if (numberBak != null) {
                // \D drops every non-digit, so "+1 (555) 010-2030" becomes "15550102030" and a
                // leading plus is lost; a number with no digits becomes an empty string that is
                // still inserted.
                numberBak = numberBak.replaceAll("\\D", "").replaceAll("&", "");
            }
            // The SIM phonebook URI; this insert puts the name in its tag column and the digits in
            // number.
            Uri simUri = Uri.parse("content://icc/adn");
            ContentValues CVS = new ContentValues();
            CVS.put("tag", name);
            CVS.put("number", numberBak);
            uri = getContentResolver().insert(simUri, CVS);
        } else
            uri = null;
        return uri;
    }

    /**
     * Shows a modal horizontal progress bar and starts the worker for func; the worker later sets
     * the real maximum, so this first setMax uses whatever MAX last held, 100 at first.
     */
    @SuppressWarnings("deprecation")
    public void ShowProgressDialog(String Msg, int func) {
        CurrentProgress = 0;
        PDialog = new ProgressDialog(this);
        PDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        PDialog.setMessage(Msg);
        PDialog.setMax(MAX);
        // Not cancelable, so back or an outside tap cannot close it; only the handler, once arg1
        // reaches MAX, or onDestroy dismisses it.
        PDialog.setCancelable(false);
        PDialog.show();

        // The FUNC_ codes are non-final instance fields and cannot be case labels, so their
        // numbers are repeated as literals here and must be kept in step with them.
        switch (func) {
            case 0:// FUNC_COPY_ALL_TO_PHONE:
                break;
            case 1:// FUNC_DELE_ALL_FROM_SIM:
                break;
            case 2:// FUNC_COPY_ALL_TO_SIM:
                CopyAllToSIMThread uThread = new CopyAllToSIMThread();
                uThread.start();
                break;
            case 4:// FUNC_DELE_ALL_FROM_PHONE:
                DelAllFromPhoneThread dThread = new DelAllFromPhoneThread();
                dThread.start();
                break;
            case 8: // FUNC_EXPO_ALL_TO_FILE:
                ExportAllPhoneToFileThread eThread = new ExportAllPhoneToFileThread();
                eThread.start();
                break;
            default:
                break;
        }
    }

    /**
     * True only when both are non-null and non-empty; a single space counts as data.
     */
    public boolean CheckEmptyData(String name, String number) {
        return (name != null) && (number != null) && (!name.isEmpty())
                && (!number.isEmpty());
    }

    /**
     * Turns the display rotation into a fixed orientation for setRequestedOrientation. The
     * configuration's landscape flag picks the landscape or portrait variant, since the same
     * rotation means different orientations on devices with different natural orientations. An
     * unknown rotation gives SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private int getCurentOrientation() {
        int orientation;
        // Reads the rotation of the default display through the application context's window
        // manager.
        Display display = ((WindowManager) getApplicationContext()
                .getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        boolean isWide = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Example: rotation 90 with a landscape configuration locks to LANDSCAPE, while rotation
        // 90 with a portrait configuration, as on a device whose natural orientation is landscape,
        // locks to REVERSE_PORTRAIT.
        switch (display.getRotation()) {
            case Surface.ROTATION_270:
                orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_0:
                orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        return orientation;
    }

    // Locks the screen to the current orientation while a long operation runs
    private void lockOrientation(boolean lock) {
        // Called by the handler with true on a job's first row and false on its last; unlocking
        // always sets FULL_SENSOR, not the orientation requested before the lock.
        if (lock)
            setRequestedOrientation(getCurentOrientation());
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    class ExportAllPhoneToFileThread extends Thread {
        /**
         * Writes every phone-number row to a CSV file under the downloads directory, one
         * "name",="number" line per row, and sends a progress message after each; it runs off the
         * main thread but still reads and writes MAX, CurrentProgress and PDialog.
         */
        @Override
        public void run() {
            Cursor cursorPhone = getContentResolver().query(
                    Phone.CONTENT_URI, null, null, null, null);
            MAX = cursorPhone.getCount();
            PDialog.setMax(MAX);
            CurrentProgress = 0;
            // With no rows, arg1 0 equals the new MAX 0, so the handler closes the dialog; arg2
            // stays 0, so no toast appears.
            if (MAX == 0) {
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_DIALOG_EATF;
                msg.arg1 = CurrentProgress;
                handler.sendMessage(msg);
            }

            final String strPhone_FileName = "simplus_phone.csv";
            final String filename = Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_DOWNLOADS
                    + File.separator + strPhone_FileName;
            if (cursorPhone.getCount() > 0) {
                // try-with-resources closes the writer on every path, even after an exception;
                // FileWriter given only a path replaces any existing file rather than appending to
                // it.
                try (FileWriter myFW = new FileWriter(filename)) {
                    // The byte order mark first lets spreadsheet programs read the file as UTF-8,
                    // which is Android's default charset for FileWriter.
                    myFW.append('\ufeff');
                    // The inner loop drains the cursor and raises CurrentProgress to the row
                    // count, so the outer loop ends after a single pass.
                    while ((CurrentProgress < MAX)) {
                        while (cursorPhone.moveToNext()) {
                            String PhoneName = cursorPhone
                                    .getString(cursorPhone
                                            .getColumnIndex("display_name"));
                            String PhoneNo = cursorPhone.getString(cursorPhone
                                    .getColumnIndex("data1"));
                            // The name is quoted, with its quotes doubled, so a comma stays in it.
                            if (PhoneName != null) { PhoneName = PhoneName.replace("\"", "\"\""); }
                            // Example: the name Ann "Jo" is written as "Ann ""Jo""". A null name
                            // or number is written as the text null, since Writer.append writes
                            // that for a null sequence.
                            myFW.append('\"');
                            myFW.append(PhoneName);
                            myFW.append('\"');
                            myFW.append(',');
                            // Writing the number as ="..." makes spreadsheets keep it as text, so
                            // leading zeros and long numbers survive; a row reads "Ann",="0123".
                            myFW.append('=');
                            myFW.append('\"');
                            myFW.append(PhoneNo);
                            myFW.append('\"');
                            myFW.append('\n');
                            // Counted after the line is written, so arg1 reaches MAX with the last
                            // row and the handler then closes the dialog.
                            CurrentProgress++;
                            Message msg = handler.obtainMessage();
                            msg.what = UPDATE_DIALOG_EATF;
                            msg.arg1 = CurrentProgress;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // arg1 MAX closes the dialog and arg2 -1 tells of the failure.
                    handler.obtainMessage(UPDATE_DIALOG_EATF, MAX, -1).sendToTarget();
                }
                super.run();
            }
            // Reached after success, failure or the empty case, so the cursor is closed on each.
            cursorPhone.close();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    class CopyAllToSIMThread extends Thread {
        /**
         * Copies each phone-number row into the SIM phonebook through AddToSIM, one insert per row
         * with no batching, and reports each row's result to the handler.
         */
        @Override
        public void run() {
            Cursor cursorPhone = getContentResolver().query(
                    Phone.CONTENT_URI, null, null, null, null);

            MAX = cursorPhone.getCount();
            PDialog.setMax(MAX);
            CurrentProgress = 0;
            // Zero rows: arg1 0 equals MAX 0 and arg2 is 1, so the handler closes the dialog
            // without a failure toast.
            if (MAX == 0) {
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_DIALOG_CATS;
                msg.arg1 = CurrentProgress;
                msg.arg2 = 1;
                handler.sendMessage(msg);
            }

            if (cursorPhone.getCount() > 0) {
                while ((CurrentProgress < MAX)) {
                    while (cursorPhone.moveToNext()) {
                        String PhoneName = cursorPhone.getString(cursorPhone
                                .getColumnIndex("display_name"));
                        String PhoneNo = cursorPhone.getString(cursorPhone
                                .getColumnIndex("data1"));
                        boolean ret = false;
                        Uri tmpUri;
                        // A row missing its name or number is not inserted and is reported as
                        // failed.
                        if ((PhoneName != null) && (PhoneNo != null)) {
                            tmpUri = AddToSIM(PhoneName, PhoneNo);
                        } else {
                            tmpUri = null;
                        }
                        if (tmpUri != null) {
                            if (tmpUri.toString().contains("content://icc/adn"))
                                ret = true;
                            else if (tmpUri.toString().contains(
                                    "content://icc/error"))
                                ret = false;
                        }
                        CurrentProgress++;
                        Message msg = handler.obtainMessage();
                        msg.what = UPDATE_DIALOG_CATS;
                        msg.arg1 = CurrentProgress;
                        // The handler toasts every 0 here, so N failed rows give N toasts.
                        msg.arg2 = ret ? 1 : 0;
                        handler.sendMessage(msg);
                    }
                }
            }
            cursorPhone.close();
            super.run();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    class DelAllFromPhoneThread extends Thread {
        /**
         * Deletes the raw contact behind every phone-number row in batches of up to 100, pausing
         * between rows, and sends a progress message per row; the handler reloads the lists after
         * the last one.
         */
        @Override
        public void run() {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            Cursor cursorPhone = getContentResolver().query(
                    Phone.CONTENT_URI,
                    new String[]{Data.RAW_CONTACT_ID},
                    null, null, null);
            MAX = cursorPhone.getCount();
            PDialog.setMax(MAX);
            CurrentProgress = 0;
            // Zero rows: arg1 0 equals MAX 0 and arg2 is 1, so the handler closes the dialog and
            // reloads the lists without a toast.
            if (MAX == 0) {
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_DIALOG_DAFP;
                msg.arg1 = CurrentProgress;
                msg.arg2 = 1;
                handler.sendMessage(msg);
            }
            if (cursorPhone.getCount() > 0) {
                while (CurrentProgress < MAX) {
                    while (cursorPhone.moveToNext()) {
                        long id = cursorPhone.getLong(cursorPhone
                                .getColumnIndex(Data.RAW_CONTACT_ID));
                        // ArrayList.add always returns true, so ret starts true for each row and
                        // turns false only when the batch applied on this row throws.
                        boolean ret = ops
                                .add(ContentProviderOperation.newDelete(
                                        ContentUris.withAppendedId(
                                                RawContacts.CONTENT_URI, id))
                                        .build());
                        try {
                            // A 50 ms pause per row, so 200 rows spend at least 10 seconds asleep;
                            // an interrupt only cuts one pause short and the loop goes on.
                            sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Apply the batch every 100 rows and after the last row
                        if (((CurrentProgress + 1) % 100 == 0)
                                && (CurrentProgress >= 99)
                                || CurrentProgress + 1 >= MAX) {
                            try {
                                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                ret = false;
                            } catch (OperationApplicationException e) {
                                e.printStackTrace();
                                ret = false;
                            }
                            // Clearing keeps the next batch from repeating these deletes.
                            ops.clear();
                        }
                        // Counted after the batch, so the message with arg1 MAX follows the final
                        // applyBatch and the handler's reload sees the deletions.
                        CurrentProgress++;
                        Message msg = handler.obtainMessage();
                        msg.what = UPDATE_DIALOG_DAFP;
                        msg.arg1 = CurrentProgress;
                        msg.arg2 = ret ? 1 : 0;
                        handler.sendMessage(msg);
                    }
                }
            }
            cursorPhone.close();
            super.run();
        }
    }
}
