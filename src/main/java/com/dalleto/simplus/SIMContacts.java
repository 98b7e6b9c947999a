package com.dalleto.simplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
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
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class SIMContacts extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Top list; its single row holds the TOTAL string and the SIM row count, backed by
	 * alTotalSIMContacts.
	 */
	ListView lvTotal;
	private SimpleAdapter adapterTotal;
	ArrayList<HashMap<String,String>> alTotalSIMContacts = new ArrayList<HashMap<String,String>>();

	/**
	 * Entry list backed by alSIMContacts, whose maps use the keys "name" and "number" that the
	 * adapters and onItemClick read.
	 */
	ListView lv;
	ArrayList<HashMap<String,String>> alSIMContacts = new ArrayList<HashMap<String,String>>();
	private SimpleAdapter adapter;
	private EditText ebName;
	private EditText ebPhoneNo;
	ProgressDialog PDialog;
	/**
	 * Message.what codes that the handler matches; each has the same value as the FUNC_ code of
	 * the action that posts it.
	 */
	int UPDATE_DIALOG_CATP = 0;//Copy All Contacts to Phone

	int UPDATE_DIALOG_DAFS = 1;//Delete All From Sim
	int UPDATE_DIALOG_CATS = 2;//Copy All TO Sim
	int UPDATE_DIALOG_DAFP = 4;//Delete All From Phone
	int UPDATE_DIALOG_EATF = 8;//Export All To File

	/**
	 * Codes passed to ShowProgressDialog, whose switch matches the literal values 0, 1 and 8, so
	 * these fields must keep those numbers.
	 */
	int FUNC_COPY_ALL_TO_PHONE = 0;
	int FUNC_DELE_ALL_FROM_SIM = 1;
	int FUNC_COPY_ALL_TO_SIM = 2;
	int FUNC_DELE_ALL_FROM_PHONE = 4;
	int FUNC_EXPO_ALL_TO_FILE = 8;

	/**
	 * Written by each worker thread and read by the handler to spot the last progress message, so
	 * a worker sets it before it posts any progress.
	 */
	int MAX = 100;
	/**
	 * Rows handled so far by the running worker; ShowProgressDialog and the worker both reset it
	 * to 0.
	 */
	int CurrentProgress = 0;

	/**
	 * Binds both adapters to the list fields before calling CreateArrayList, because that method
	 * calls notifyDataSetChanged on them and would fail on a null adapter.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sim_contacts);

		lvTotal = (ListView) findViewById(R.id.listView_total_sim_contacts);
		lvTotal.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv = (ListView) findViewById(R.id.listView_sim_contacts);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// A projection of "*" returns every column; rows are read back by the column names "name"
		// and "number".
		final Uri simUri  = Uri.parse("content://icc/adn");

		String[] projection = new String[] {
				"*"
		};

		Cursor cursorSim = null;
		if( simUri != null ) {
			// The query can return null, which the code shows as "N/A" on the total row.
			cursorSim = getContentResolver().query(simUri, projection, null, null, null);
		}
		alTotalSIMContacts.clear();
		alSIMContacts.clear();

		HashMap<String, String> item0 = new HashMap<String, String>();
		item0.put( "name", getString(R.string.TOTAL) );
		// When the SIM has rows but the cursor is empty, no number is put here; the
		// CreateArrayList call at the end puts "0" instead.
		if( cursorSim == null )
			item0.put( "number", "N/A" );
		else if( cursorSim.getCount() > 0 ) {
			if (cursorSim.moveToFirst()) {
				item0.put("number", String.valueOf(cursorSim.getCount()));
			}
		}
		alTotalSIMContacts.add( item0 );

		// SimpleAdapter copies the value under "name" into textView1 and the value under "number"
		// into textView2 of each row layout.
		adapterTotal = new SimpleAdapter(SIMContacts.this, alTotalSIMContacts, R.layout.sim_contacts_item,
											new String[] { "name", "number" },
											new int[] { R.id.textView1, R.id.textView2} );
		lvTotal.setAdapter( adapterTotal );
		lvTotal.setTextFilterEnabled(true);
		// Both lists share this activity as their click listener; onItemClick tells them apart by
		// the parent's view id.
		lvTotal.setOnItemClickListener(this);

		if( cursorSim != null && cursorSim.getCount() > 0 ) {
			while (cursorSim.moveToNext())
			{
				String SimPhoneName = cursorSim.getString(cursorSim.getColumnIndex("name"));
				String SimPhoneNo = cursorSim.getString(cursorSim.getColumnIndex("number"));
				if (SimPhoneNo != null) {
					SimPhoneNo.replaceAll("\\D", "");
					SimPhoneNo.replaceAll("&", "");
				}
				// A "|" is removed from names, so "Ann|B" becomes "AnnB".
				if( SimPhoneName != null )
					SimPhoneName = SimPhoneName.replace("|","");

				HashMap<String, String> item = new HashMap<String, String>();
				item.put( "name", SimPhoneName );
				item.put( "number", SimPhoneNo );
				alSIMContacts.add( item );
			}
		}
		if( cursorSim != null )
			cursorSim.close();

		// Sorts by name with the default locale's collator; a null name is compared as a single
		// space, so compare never receives null.
		final Collator myCollator = Collator.getInstance();
		myCollator.setDecomposition(Collator.NO_DECOMPOSITION);
		Collections.sort(alSIMContacts, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> item0, HashMap<String, String> item1) {
				String sComp0 = item0.get("name");
				if (sComp0 == null) sComp0 = " ";
				String sComp1 = item1.get("name");
				if (sComp1 == null) sComp1 = " ";
				return myCollator.compare(sComp0, sComp1);
			}
		});

		adapter = new SimpleAdapter( SIMContacts.this, alSIMContacts, R.layout.sim_contacts_item1,
									new String [] {"name", "number"},
									new int[]{R.id.textView1, R.id.textView2} );
		lv.setAdapter( adapter );
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(this);

		// Rebuilds both lists from a fresh query, so the lists shown come from this call.
		CreateArrayList();
	}

	/**
	 * Dismisses a progress dialog that is still up when the activity ends, so the dialog does not
	 * outlive its window.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		if(PDialog != null)
			PDialog.dismiss();
	}

	/**
	 * Only the quit item is handled (it finishes the activity); every item is still passed to the
	 * superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_quit_sim_contact:
			finish();
			break;
			default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sim_contact, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Name and number are read from the row's map under their keys, so a comma in either stays.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView)parent;
		HashMap<?, ?> tmpItem = (HashMap<?, ?>) listView.getItemAtPosition(position);
		String tmpName = String.valueOf(tmpItem.get("name"));
		String tmpPhoneNo = String.valueOf(tmpItem.get("number"));
		// SimpleAdapter ids equal positions, starting at 0, so entry ids are shifted up by one:
		// the first entry, id 0, becomes 1 and gets the per-contact dialog, while ID 0 comes only
		// from the total row and opens the bulk actions.
		switch(parent.getId()) {
			case R.id.listView_sim_contacts:
			ShowSIMContactsDialog( id+1, tmpName, tmpPhoneNo );
			break;
			case R.id.listView_total_sim_contacts:
			ShowSIMContactsDialog( id, tmpName, tmpPhoneNo );
			break;
			default:
			ShowSIMContactsDialog( id, tmpName, tmpPhoneNo );
			break;
		}
	}

	/**
	 * Re-queries the SIM provider, refills both lists in place, sorts the entries, then notifies
	 * both adapters. It runs on the UI thread, including when called from the handler, because it
	 * touches the adapters.
	 */
	public void CreateArrayList() {
		final Uri simUri  = Uri.parse("content://icc/adn");

		String[] projection = new String[] {
			"*"
		};

		Cursor cursorSim = null;
		if( simUri != null ) {
			cursorSim = getContentResolver().query(simUri, projection, null, null, null);
		}
        alTotalSIMContacts.clear();
        alSIMContacts.clear();

		HashMap<String, String> item0 = new HashMap<String, String>();
		item0.put( "name", getString(R.string.TOTAL) );
		// A null cursor shows "N/A"; otherwise the row count shows, which is "0" for an empty SIM.
		if( cursorSim == null )
			item0.put( "number", "N/A" );
		else
			item0.put( "number", String.valueOf(cursorSim.getCount()) );
		alTotalSIMContacts.add( item0 );

		// A new cursor sits before its first row, so this moveToNext loop visits every row,
		// starting with the first.
		if( cursorSim != null && cursorSim.getCount() > 0 ) {
			while (cursorSim.moveToNext())
			{
				String SimPhoneName = cursorSim.getString(cursorSim.getColumnIndex("name"));
				String SimPhoneNo = cursorSim.getString(cursorSim.getColumnIndex("number"));
				if (SimPhoneNo != null) {
					SimPhoneNo.replaceAll("\\D", "");
					SimPhoneNo.replaceAll("&", "");
				}
				if( SimPhoneName != null )
					SimPhoneName = SimPhoneName.replace("|","");

				HashMap<String, String> item = new HashMap<String, String>();
				item.put( "name", SimPhoneName );
				item.put( "number", SimPhoneNo );
				alSIMContacts.add( item );
			}
		}
		if( cursorSim != null )
			cursorSim.close();

		final Collator myCollator = Collator.getInstance();
		myCollator.setDecomposition(Collator.NO_DECOMPOSITION);
		Collections.sort(alSIMContacts, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> item0, HashMap<String, String> item1) {
				String sComp0 = item0.get("name");
				if (sComp0 == null) sComp0 = " ";
				String sComp1 = item1.get("name");
				if (sComp1 == null) sComp1 = " ";
				return myCollator.compare(sComp0, sComp1);
			}
		});
		// Notifying after the sort makes the views redraw in sorted order.
		adapterTotal.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
	}

	/**
	 * ID 0 builds the bulk-action dialog for the total row; any other ID builds the per-contact
	 * dialog for sName and sPhoneNo. sName and sPhoneNo are copied into final locals so the
	 * anonymous listeners can use them.
	 */
	public void ShowSIMContactsDialog( long ID, String sName, String sPhoneNo ) {
		final String sName2Deal = sName;
		final String sPhoneNo2Deal = sPhoneNo;
		if( ID == 0 ) {
            // A one-element array lets the anonymous listener write the chosen index while the OK
            // listener reads it.
            final int[] iChoice = new int[1];
            // Item 0 is preselected and iChoice starts at 0, so pressing OK without tapping an
            // item picks "copy all to phone".
            new AlertDialog.Builder(SIMContacts.this, AlertDialog.THEME_HOLO_DARK)
				.setTitle("[" + sName + "] [" + sPhoneNo +"]")
				.setIcon(android.R.drawable.ic_menu_edit)
                .setSingleChoiceItems(new String[]{getString(R.string.COPY_ALL_TO_PHONE), getString(R.string.DELETE_ALL_FROM_SIM), getString(R.string.EXPORT_ALL_TO_CSV_FILE), getString(R.string.ADD_A_NEW_CONTACT_TO_SIM)}, 0,
					new DialogInterface.OnClickListener()
					{
                        public void onClick(DialogInterface dialog, int which)
                        {
                            iChoice[0] = which;
                        }
                    }
                ).setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which)
					{
                        // Index 0 copies all, 1 deletes all and 2 exports; each asks for
                        // confirmation before any work starts, and any other index, here 3, opens
                        // the add form at once.
                        if( iChoice[0] == 0 ) {
                        	new AlertDialog.Builder(SIMContacts.this, AlertDialog.THEME_HOLO_LIGHT)
						    .setTitle(getString(R.string.COPY_ALL_CONTACTS_FROM_SIM_TO_PHONE))
						    .setMessage(R.string.ARE_YOU_SURE)
						    .setIcon(android.R.drawable.ic_input_add)
						    .setNegativeButton(R.string.CANCEL, null)
						    .setPositiveButton(R.string.OK,
						    new DialogInterface.OnClickListener() {
							    @Override public void onClick(DialogInterface dialog, int which)
							    {
								    // The FUNC_ code picks the worker thread that
								    // ShowProgressDialog starts.
								    ShowProgressDialog(getString(R.string.COPYING), FUNC_COPY_ALL_TO_PHONE);
							    }
						    }
						    ).show();
						} else if( iChoice[0] == 1 ) {
							new AlertDialog.Builder(SIMContacts.this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(getString(R.string.DELETE_ALL_CONTACTS_FROM_SIM_TO_PHONE))
							.setMessage(R.string.ARE_YOU_SURE)
							.setIcon(android.R.drawable.ic_menu_delete)
							.setNegativeButton(R.string.CANCEL, null)
							.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which)
								{
									ShowProgressDialog(getString(R.string.DELETING), FUNC_DELE_ALL_FROM_SIM);
								}
							}
							).show();
						} else if( iChoice[0] == 2 ) {
							// The title shows the same path that ExportAllToFileThread writes:
							// external storage, then the Download directory, then this file name.
							String fileName = "simplus_sim.csv";
							new AlertDialog.Builder(SIMContacts.this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(getString(R.string.EXPORT_TO) + " " + Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + fileName)
							.setMessage(R.string.ARE_YOU_SURE)
							.setIcon(android.R.drawable.ic_menu_save)
							.setNegativeButton(R.string.CANCEL, null)
							.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which)
								{
									ShowProgressDialog(getString(R.string.EXPORTING), FUNC_EXPO_ALL_TO_FILE);
								}
							}
							).show();
						} else {
							ShowAddNewContact2SIMDlg();
						}
					}
				}
				).show();
		} else {
            final int[] iChoice = new int[1];
            new AlertDialog.Builder(SIMContacts.this, AlertDialog.THEME_HOLO_DARK)
				.setTitle("[" + sName + "] [" + sPhoneNo +"]")
				.setIcon(android.R.drawable.ic_menu_edit)
                .setSingleChoiceItems(new String[]{getString(R.string.EDIT), getString(R.string.DELETE), getString(R.string.COPY_TO_PHONE)}, 0,
					new DialogInterface.OnClickListener()
					{
                        public void onClick(DialogInterface dialog, int which)
                        {
                            iChoice[0] = which;
                        }
                    }
                ).setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
                        // Index 0 opens the edit form, 1 deletes the entry and any other index
                        // copies it to the phone contacts.
                        if( iChoice[0] == 0 ) {
                            ShowEditContactDlg(sName2Deal, sPhoneNo2Deal);
                        } else if( iChoice[0] == 1 ) {
	                        DeleteFromSim(sName2Deal, sPhoneNo2Deal);
                            // Rebuilds the list so the deleted entry disappears from view.
                            CreateArrayList();
                        } else {
							// AddToPhone returns false for a null or empty name or number, or when
							// the batch throws.
							if( !AddToPhone(sName2Deal, sPhoneNo2Deal) )
								Toast.makeText(SIMContacts.this, "Failed to copy the contact from SIM to phone.", Toast.LENGTH_SHORT).show();
						}
					}
				}
				).show();
		}
	}

	/**
	 * Inflates the add form and stores its two EditTexts in ebName and ebPhoneNo, which the OK
	 * listener reads. ShowEditContactDlg assigns the same fields, so the listener reads whichever
	 * form set them last.
	 */
	public void ShowAddNewContact2SIMDlg() {
		View sim_info_addnew_item_dlg = LayoutInflater.from(SIMContacts.this).inflate(R.layout.sim_info_addnew_item_dlg, null);
		ebName = (EditText) sim_info_addnew_item_dlg.findViewById(R.id.editAddNewTextDialog_name);
		ebPhoneNo = (EditText) sim_info_addnew_item_dlg.findViewById(R.id.editAddNewTextDialog_phone);
		ebName.setText("");
		ebPhoneNo.setText("");

		new AlertDialog.Builder(SIMContacts.this, AlertDialog.THEME_HOLO_LIGHT )
				.setView(sim_info_addnew_item_dlg)
				.setTitle(getString(R.string.ADD_A_NEW_CONTACT_TO_SIM))
				.setIcon(android.R.drawable.ic_input_add)
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						String newName = ebName.getText().toString();
						String newPhoneNo = ebPhoneNo.getText().toString();
						// An empty name or number shows a toast instead of inserting; the list is
						// rebuilt either way.
						if( newName.isEmpty() || newPhoneNo.isEmpty() )
							Toast.makeText(SIMContacts.this, getString(R.string.EMPTY_DATA), Toast.LENGTH_SHORT).show();
						else
							AddNewContactToSIM(newName, newPhoneNo);
						CreateArrayList();
					}
				}
				).show();
	}

	/**
	 * Removes every non-digit from the number, so "(555) 010-9999" becomes "5550109999". It then
	 * inserts the name under "tag" and the number under "number". Returns the Uri from insert, or
	 * null when nothing is inserted.
	 */
	public Uri AddNewContactToSIM(String name, String number) {
		if( number != null ) {
			number = number.replaceAll("\\D", "");
			number = number.replaceAll("&", "");
		}
		Uri simUri  = Uri.parse("content://icc/adn");
		Uri result = null;
		ContentValues CVS = new ContentValues();
		CVS.put("tag", name);
		CVS.put("number", number);
		if( simUri != null )
			result = getContentResolver().insert(simUri, CVS);

		return result;
	}

	/**
	 * The original name and number are kept in locals so the OK listener can pass them as the
	 * entry to match, while the fields are prefilled for editing.
	 */
	public void ShowEditContactDlg( String SimPhoneName, String SimPhoneNo ) {
		String tmpSimPhoneName = SimPhoneName;
		String tmpSimPhoneNo = SimPhoneNo;
		View sim_info_item_dlg = LayoutInflater.from(SIMContacts.this).inflate(R.layout.sim_info_item_dlg, null);
		ebName = (EditText) sim_info_item_dlg.findViewById(R.id.editTextDialog_name);
		ebPhoneNo = (EditText) sim_info_item_dlg.findViewById(R.id.editTextDialog_phone);
		ebName.setText(SimPhoneName);
		ebPhoneNo.setText(SimPhoneNo);

		new AlertDialog.Builder(SIMContacts.this, AlertDialog.THEME_HOLO_LIGHT )
				.setView(sim_info_item_dlg)
				.setTitle("[" + SimPhoneName + "] [" + SimPhoneNo +"]")
				.setIcon(android.R.drawable.ic_menu_edit)
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						String newName = ebName.getText().toString();
						String newPhoneNo = ebPhoneNo.getText().toString();
						if( newName.isEmpty() || newPhoneNo.isEmpty() )
							Toast.makeText(SIMContacts.this, getString(R.string.EMPTY_DATA), Toast.LENGTH_SHORT).show();
						else
							UpdateFromSim(tmpSimPhoneName, tmpSimPhoneNo, newName, newPhoneNo);
						CreateArrayList();
					}
				}
				).show();
	}

	/**
	 * The ContentValues carry the old tag and number to identify the entry and newTag and
	 * newNumber as its replacement. Returns the count from the last update call, or 0 when the SIM
	 * has no rows.
	 */
	public int UpdateFromSim(  String oldSimPhoneName, String oldSimPhoneNo, String newSimPhoneName, String newSimPhoneNo ) {
		int cnt = 0;
		Uri simUri  = Uri.parse("content://icc/adn");
		ContentValues CVS = new ContentValues();
		CVS.put("tag", oldSimPhoneName);
		CVS.put("number", oldSimPhoneNo);
		CVS.put("newTag", newSimPhoneName);
		CVS.put("newNumber", newSimPhoneNo);
		String[] projection = new String[] {
			"*"
		};

		if( simUri != null )  {
			Cursor cursorSim = getContentResolver().query(simUri, projection, null, null, null);

			if( cursorSim.getCount() > 0 ) {
				while (cursorSim.moveToNext()) {
					cnt = getContentResolver().update(simUri, CVS, null, null);
				}
				cursorSim.close();
			}
		}

		return(cnt);
	}

	/**
	 * Shows which entry will be deleted, then deletes with a where clause naming both tag and
	 * number, so only an entry matching both is targeted. Returns the count from the last delete
	 * call, or 0 when the SIM has no rows.
	 */
	public int DeleteFromSim(  String SimPhoneName, String SimPhoneNo ) {
		int cnt = 0;
		Uri simUri  = Uri.parse("content://icc/adn");

		String[] projection = new String[] {
			"*"
		};

		if( simUri != null ) {
			Cursor cursorSim = getContentResolver().query(simUri, projection, null, null, null);
			Toast.makeText(this, getString(R.string.WILL_DELETE) + " [" + SimPhoneName + "] [" + SimPhoneNo +"]", Toast.LENGTH_SHORT).show();
			String where = "tag='" + SimPhoneName + "' AND number='" + SimPhoneNo + "'";

			if( cursorSim.getCount() > 0 ) {
				while (cursorSim.moveToNext())
				{
					cnt = getContentResolver().delete(simUri, where, new String[] { SimPhoneName, SimPhoneNo });

				}
				cursorSim.close();
			}
		}

		return(cnt);
	}

	/**
	 * Builds three inserts applied as one batch: a raw contact with a null account and aggregation
	 * disabled, then a name row and a phone row. Returns true only when applyBatch completes
	 * without throwing.
	 */
	public boolean AddToPhone( String name, String number ) {
		boolean success = false;
		if (CheckEmptyData( name, number )) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue("account_type", null)
					.withValue("account_name", null)
					.withValue("aggregation_mode", ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
					.build());

			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference("raw_contact_id", 0)
					.withValue("mimetype", "vnd.android.cursor.item/name")
					.withValue("data1", name)
					.build());

			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference("raw_contact_id", 0)
					.withValue("mimetype", "vnd.android.cursor.item/phone_v2")
					.withValue("data1", number)
					.build());
			try {
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				success = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	public boolean AddToFile( String name, String number ) {
		FileWriter myFW;
		String strExtStorage = Environment.getExternalStorageDirectory().getPath().toString();
		String strSIM_FileName = "simplus_sim.csv";
		String filename = strExtStorage + "/" + strSIM_FileName;

		try {
			myFW = new FileWriter(filename);
			myFW.append(name);
			myFW.append(',');
			myFW.append(number);
			myFW.append('\n');
			myFW.append(name);
			myFW.append(',');
			myFW.append(number);
			myFW.append('\n');
			myFW.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(false);
	}

	/**
	 * Resets the progress, then shows a horizontal dialog that cannot be cancelled, so back cannot
	 * close it while a worker runs. The dialog is created before the thread starts because each
	 * worker calls PDialog.setMax.
	 */
	public void ShowProgressDialog(String Msg, int func) {
		 CurrentProgress = 0;
		 PDialog = new ProgressDialog(SIMContacts.this);
		 PDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 PDialog.setMessage(Msg);
		 PDialog.setMax(MAX);
		 PDialog.setCancelable(false);
		 PDialog.show();
		 switch(func)
		 {
		 	case 0:
			CopyAllToPhoneThread uThread = new CopyAllToPhoneThread();
			uThread.start();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
			case 1:
			DelAllFromSIMThread dThread = new DelAllFromSIMThread();
			dThread.start();
			break;
			case 8:
			ExportAllToFileThread eThread = new ExportAllToFileThread();
			eThread.start();
			break;
			default:
			break;
		 }
	}

	/**
	 * Created with the no-argument constructor on the UI thread, this handler runs handleMessage
	 * there, so worker threads post progress here instead of touching views. In each message, arg1
	 * is the number of rows done and arg2 is the result for that row. The lock at arg1 == 1 keeps
	 * the screen from rotating while the dialog is up. Reaching arg1 == MAX dismisses the dialog
	 * and unlocks. For example, 250 rows means it closes on the 250th message. An export that
	 * cannot write its file sends arg1 MAX and arg2 -1.
	 */
	Handler handler = new Handler()
	{
		@Override public void handleMessage(Message msg) {
			if(msg.what == UPDATE_DIALOG_CATP) {
				if(msg.arg1 == MAX) {
					PDialog.setProgress(msg.arg1);
					PDialog.dismiss();
					lockOrientation(false);
				} else {
					PDialog.setProgress(msg.arg1);
					if(msg.arg1 == 1) {
						lockOrientation(true);
					}
				}
				// The copy worker sends 1 for a copied row and 0 for a failed one, so each failed
				// row raises its own toast.
				if(msg.arg2 <= 0) {
					Toast.makeText(SIMContacts.this, getString(R.string.FAILED_TO_COPY_ALL_FROM_SIM_TO_PHONE), Toast.LENGTH_SHORT).show();
				}
			}  else if(msg.what == UPDATE_DIALOG_DAFS) {
				if(msg.arg1 == MAX) {
					PDialog.setProgress(msg.arg1);
					PDialog.dismiss();
					// After delete-all, the list is rebuilt once, when the last row is reported.
					CreateArrayList();
					lockOrientation(false);
				} else {
					PDialog.setProgress(msg.arg1);
					if(msg.arg1 == 1) {
						lockOrientation(true);
					}
				}
				// Here arg2 is a delete count, so a row that deletes nothing (0) raises no toast;
				// only a negative value does.
				if(msg.arg2 < 0) {
					Toast.makeText(SIMContacts.this, getString(R.string.FAILED_TO_DELETE_ALL_FROM_SIM), Toast.LENGTH_SHORT).show();
				}
			} else if(msg.what == UPDATE_DIALOG_EATF) {
				if(msg.arg1 == MAX) {
					PDialog.setProgress(msg.arg1);
					PDialog.dismiss();
					lockOrientation(false);
				} else {
					PDialog.setProgress(msg.arg1);
					if(msg.arg1 == 1) {
						lockOrientation(true);
					}
				}
				// Row messages from the export worker leave arg2 at 0, the default from
				// obtainMessage, so only the failure message with -1 raises this toast.
				if(msg.arg2 < 0) {
					Toast.makeText(SIMContacts.this, getString(R.string.FAILED_TO_EXPORT), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Runs off the UI thread. It copies each SIM row into the phone contacts with AddToPhone and
	 * posts one UPDATE_DIALOG_CATP message per row.
	 */
	class CopyAllToPhoneThread extends Thread {
		public void run()
		{
			Uri simUri  = Uri.parse("content://icc/adn");
			String[] projection = new String[] {
				"*"
			};
			boolean ret = false;
			Cursor cursorSim = null;

			if( simUri != null ) {
				cursorSim = getContentResolver().query(simUri, projection, null, null, null);
				// MAX is replaced by the row count so the handler's arg1 == MAX test fires on the
				// last row; a SIM that cannot be read counts as empty. The value 100 only applies
				// until a thread runs.
				MAX = cursorSim == null ? 0 : cursorSim.getCount();
				PDialog.setMax(MAX);
				CurrentProgress = 0;
				// With MAX at 0, arg1 0 equals MAX, so the handler dismisses the dialog, and arg2
				// 1 keeps the failure toast from showing.
				if( MAX == 0 ) {//Nothing to copy from SIM
					Message msg = handler.obtainMessage();
					msg.what = UPDATE_DIALOG_CATP;
					msg.arg1 = CurrentProgress;
					msg.arg2 = 1;// Success but nothing
					handler.sendMessage(msg);
				}
				if( cursorSim != null && cursorSim.getCount() > 0 ) {
					// The inner loop uses up the cursor and adds one per row, so CurrentProgress
					// reaches the row count, which equals MAX, and the outer loop ends after one
					// pass.
					while( CurrentProgress < MAX ) {
						while (cursorSim.moveToNext()) {
							String SimPhoneName = cursorSim.getString(cursorSim.getColumnIndex("name"));
							String SimPhoneNo = cursorSim.getString(cursorSim.getColumnIndex("number"));

							if (SimPhoneNo != null) {
								SimPhoneNo.replaceAll("\\D", "");
								SimPhoneNo.replaceAll("&", "");
							}
							if( SimPhoneName != null )
								SimPhoneName = SimPhoneName.replace("|","");

							// A row missing its name or number is reported as a failure but still
							// moves the progress forward.
							if (SimPhoneName != null && SimPhoneNo != null) {
								ret = AddToPhone( SimPhoneName, SimPhoneNo );
							} else {
								ret = false;
							}
							CurrentProgress++;
							Message msg = handler.obtainMessage();
							msg.what = UPDATE_DIALOG_CATP;
							msg.arg1 = CurrentProgress;
							msg.arg2 = (ret ? 1:0);
							handler.sendMessage(msg);
						}
					}
				}
				if( cursorSim != null )
					cursorSim.close();
				super.run();
			}
		}
	}

	/**
	 * Runs off the UI thread. It deletes each SIM row matched by its own name and number and posts
	 * the delete count as arg2 in one message per row.
	 */
	class DelAllFromSIMThread extends Thread {
		public void run() {
			Uri simUri  = Uri.parse("content://icc/adn");
			String[] projection = new String[] {
				"*"
			};
			int cnt = 0;
			Cursor cursorSim = null;

			if( simUri != null ) {
				cursorSim = getContentResolver().query(simUri, projection, null, null, null);
				MAX = cursorSim == null ? 0 : cursorSim.getCount();
				PDialog.setMax(MAX);
				CurrentProgress = 0;
				// As in the copy worker, arg1 0 equals MAX 0, so the dialog closes at once.
				if( MAX == 0 ) {//Nothing to delete from SIM
					Message msg = handler.obtainMessage();
					msg.what = UPDATE_DIALOG_DAFS;
					msg.arg1 = CurrentProgress;
					msg.arg2 = 1;// Success but nothing
					handler.sendMessage(msg);
				}
				if( cursorSim != null && cursorSim.getCount() > 0 ) {
					while( CurrentProgress < MAX ) {
						while (cursorSim.moveToNext()) {
							String name = cursorSim.getString(cursorSim.getColumnIndex("name"));
							String phone = cursorSim.getString(cursorSim.getColumnIndex("number"));
							String where = "tag='" + name + "' AND number='" + phone + "'";
							cnt = getContentResolver().delete(simUri, where, new String[]{name, phone});
							CurrentProgress++;
							Message msg = handler.obtainMessage();
							msg.what = UPDATE_DIALOG_DAFS;
							msg.arg1 = CurrentProgress;
							msg.arg2 = cnt;
							handler.sendMessage(msg);
						}
					}
				}
				if( cursorSim != null )
					cursorSim.close();
				super.run();
			}
		}
	}

	/**
	 * Returns true only when both strings are non-null and non-empty; AddToPhone goes ahead only
	 * on true.
	 */
	public boolean CheckEmptyData( String name, String number )
	{
		if( name == null || number == null || name.isEmpty() || number.isEmpty() )
			return(false);
		else
			return(true);
	}

	/**
	 * Runs off the UI thread. It writes each SIM row as one line of the export file and posts one
	 * UPDATE_DIALOG_EATF message per row. try-with-resources closes the writer even when a write
	 * fails.
	 */
	class ExportAllToFileThread extends Thread {
		public void run() {
			Uri simUri  = Uri.parse("content://icc/adn");
			String[] projection = new String[] {
				"*"
			};
			String strSIM_FileName = "simplus_sim.csv";
			String filename = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + strSIM_FileName;
			Cursor cursorSim = null;

			if( simUri != null ) {
				cursorSim = getContentResolver().query(simUri, projection, null, null, null);
				MAX = cursorSim == null ? 0 : cursorSim.getCount();
				PDialog.setMax(MAX);
				CurrentProgress = 0;
				// With no rows the writer is never opened, so a file left by an earlier export
				// stays as it was.
				if( MAX == 0 ) {//Nothing to copy from SIM
					Message msg = handler.obtainMessage();
					msg.what = UPDATE_DIALOG_EATF;
					msg.arg1 = CurrentProgress;
					handler.sendMessage(msg);
				}

				if( cursorSim != null && cursorSim.getCount() > 0 ) {
					// FileWriter opens without append, so each export replaces the file's
					// contents.
					try (FileWriter myFW = new FileWriter(filename)) {
						myFW.append('\ufeff');//BOM (Byte Order Mark)
						while( CurrentProgress < MAX ) {
							while (cursorSim.moveToNext()) {
								String SimPhoneName = cursorSim.getString(cursorSim.getColumnIndex("name"));
								String SimPhoneNo = cursorSim.getString(cursorSim.getColumnIndex("number"));

								if (SimPhoneNo != null) {
									SimPhoneNo.replaceAll("\\D", "");
									SimPhoneNo.replaceAll("&", "");
								}
								if( SimPhoneName != null )
									SimPhoneName = SimPhoneName.replace("|","").replace("\"", "\"\"");
								// The name is quoted, with its quotes doubled, so a comma stays in it.
								myFW.append('\"');
								myFW.append(SimPhoneName);
								myFW.append('\"');
								myFW.append(',');
								// Each line comes out as the quoted name, a comma, then = and the
								// quoted number, e.g. "Desk, Front",="5550100". A null name or
								// number is written as the text null, as Writer.append does with
								// null.
								myFW.append('=');
								myFW.append('\"');
								myFW.append(SimPhoneNo);
								myFW.append('\"');
								myFW.append('\n');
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
				}
				if( cursorSim != null )
					cursorSim.close();
				super.run();
			}
		}
	}

	/**
	 * Combines the display rotation with the configuration's landscape flag to get a fixed
	 * orientation that lockOrientation can pin. For example, ROTATION_90 with a landscape
	 * configuration gives SCREEN_ORIENTATION_LANDSCAPE. A rotation value outside the four cases
	 * gives UNSPECIFIED.
	 */
	private int getCurentOrientation() {
		Display d = ((WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		boolean isWide;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isWide = true;
		} else {
			isWide = false;
		}
		switch(d.getRotation()) {
			case Surface.ROTATION_0:
			orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; // 0, 1
			break;
			case Surface.ROTATION_90:
			orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; // 0, 9
			break;
			case Surface.ROTATION_180:
			orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; // 8, 9
			break;
			case Surface.ROTATION_270:
			orientation = isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; // 8, 1
			break;
			default:
			orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			break;
		}
		return(orientation);
	}

	/**
	 * true pins the orientation the screen has now; false hands rotation back to the sensor, in
	 * all four directions.
	 */
	private void lockOrientation(boolean lock) {
		if (lock) {
			setRequestedOrientation(getCurentOrientation());
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}
}
