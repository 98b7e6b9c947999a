package com.dalleto.simplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class SMSInfoActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Cursor currently backing the list adapter; it is replaced on every refresh, so only the
	 * latest one is still open.
	 */
	Cursor 		cursorSMS;
	private 	SimpleCursorAdapter adapterSMS;
	ListView	lvSMS;
	Bundle 		extras;
	String		myAddress;
	TextView    tvAddress, tvTotalSMS, tvBox;
	int TotalSMS = 0;
	/**
	 * Box index from the "currentBox" extra: 0 inbox, 1 sent, 2 draft, 3 outbox; any other value
	 * falls back to inbox.
	 */
	int mBox = 0;
	/**
	 * Set again by every refresh and read by DeleteAllSMS, so a bulk delete works on the same box
	 * the list shows.
	 */
	Uri mBoxURI = Uri.parse("content://sms/inbox");
	private Context m_Context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_info_activity);
		m_Context = this;
		tvAddress = (TextView)findViewById(R.id.textView_address);
		tvTotalSMS = (TextView)findViewById(R.id.textView_totalSMS);
		tvBox = (TextView)findViewById(R.id.textView_box);
		lvSMS = (ListView)findViewById(R.id.listView_smsinfo_activity);
		lvSMS.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The launching intent is expected to carry an "address" string and a "currentBox" int.
		extras = getIntent().getExtras();
		myAddress = extras.getString("address");
		mBox = extras.getInt("currentBox");
		tvAddress.setText(myAddress);

		RefreshSMSList();
	}
	
	@Override
	protected void onDestroy() {
		if (cursorSMS != null)
			cursorSMS.close();        
		super.onDestroy();        
	}

	public void RefreshSMSList() {

		switch (mBox) {
			case 0:
				tvBox.setText(getString(R.string.inbox));
				mBoxURI = Uri.parse("content://sms/inbox");
				break;
			case 1:
				tvBox.setText(getString(R.string.sent));
				mBoxURI = Uri.parse("content://sms/sent");
				break;
			case 2:
				tvBox.setText(getString(R.string.draft));
				mBoxURI = Uri.parse("content://sms/draft");
				break;
			case 3:
				tvBox.setText(getString(R.string.outbox));
				mBoxURI = Uri.parse("content://sms/outbox");
				break;
			default:
				tvBox.setText(getString(R.string.inbox));
				mBoxURI = Uri.parse("content://sms/inbox");
				break;
		}
		String reqCols[] = new String[] { "_id", "address", "body", "date" };
		if (null !=  cursorSMS) { // 先对指针对象做关闭
			cursorSMS.close();
		}
		
		// The selection matches the address exactly; the null sort order leaves row order to the
		// provider.
		cursorSMS = getContentResolver().query(
				mBoxURI,
				reqCols,
				"address=?",
				new String[] { myAddress },
				null);
		// The adapter is cleared before rebinding, so a null or empty result leaves a blank list
		// rather than rows from the cursor just closed.
		lvSMS.setAdapter(null);
		TotalSMS = (cursorSMS != null) ? cursorSMS.getCount() : 0;
		tvTotalSMS.setText(String.valueOf(TotalSMS));
		if (cursorSMS != null && TotalSMS > 0) {
			// Maps body, _id and date to the three row views. "address" is queried but not shown,
			// because onItemClick reads it from the row.
			adapterSMS = new MySimpleCursorAdapter(
					this,
					R.layout.sms_info_activity_item, 
					cursorSMS,
					new String[] { "body", "_id", "date" },
					new int[] {  R.id.textView2,  R.id.textView3, R.id.textView_Date}, 0
					);

			lvSMS.setAdapter(adapterSMS);
		}
		lvSMS.setTextFilterEnabled(true);
		lvSMS.setOnItemClickListener(this);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView ls = (ListView) parent;
		switch (parent.getId()) {
		case R.id.listView_smsinfo_activity:
			// The adapter's item is its cursor moved to the tapped row, so the column reads below
			// return that message's values.
			Cursor cursor = (Cursor) ls.getItemAtPosition(position);
			String tmpAddress = cursor.getString(cursor.getColumnIndex("address"));
			String tmp_id = cursor.getString(cursor.getColumnIndex("_id"));
			// The delete dialog is offered only below KitKat; on KitKat and later a toast is shown
			// and nothing is deleted.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				ShowDeleteSMSDialog(tmpAddress, tmp_id);
			} else {
				Toast.makeText(this, "Android < 4.4 is required.", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	
	public void ShowDeleteSMSDialog(final String sAddress, final String s_id) {
		// A one-element array lets the anonymous listener record the selection despite the
		// final-capture rule; its 0 matches the preselected first item.
		final int[] iChoice = new int[1];

        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
        	.setTitle(sAddress)
            .setIcon(android.R.drawable.ic_menu_delete)
            .setSingleChoiceItems(
					new String[] { getString(R.string.DELETE_CURRENT_SMS),
								   getString(R.string.DELETE_THESE_SMS)},
					0,
					new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        iChoice[0] = which;
                    }
                }
            )
            .setNegativeButton(R.string.CANCEL, null)
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Choice 0 confirms and deletes the tapped message; choice 1 confirms and
                	// deletes every message from the address in the current box.
                	if (iChoice[0] == 0) {
                		new AlertDialog.Builder(m_Context, AlertDialog.THEME_HOLO_LIGHT)
                		.setTitle(getString(R.string.DELETE_CURRENT_SMS))
                		.setMessage(R.string.ARE_YOU_SURE)
                		.setIcon(android.R.drawable.ic_menu_delete)
                		.setNegativeButton(R.string.CANCEL, null)
                		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) {
	    	            			DeleteSMS(sAddress, s_id);
	                			}
	                		}
	                	).show();
                	} else if (iChoice[0] == 1) {
                		new AlertDialog.Builder(m_Context, AlertDialog.THEME_HOLO_LIGHT)
                		.setTitle(getString(R.string.DELETE_THESE_SMS))
                		.setMessage(R.string.ARE_YOU_SURE)
                		.setIcon(android.R.drawable.ic_menu_delete)
	                	.setNegativeButton(R.string.CANCEL, null)
	                	.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) {
	    	            			DeleteAllSMS(sAddress, s_id);
	                			}
	                		}
                		).show();
                	}
                }
            })
            .show();
	
	}

	public void DeleteSMS (String sAddress, String s_id) {
		// The URI targets the message by _id alone, whatever box it is in.
		Uri boxURI = Uri.parse("content://sms/" + s_id);
		try {
			int i = getContentResolver().delete(boxURI, null, null);
			// Logs the number of rows deleted; the list is refreshed only when delete returns
			// without throwing.
			Log.e("SIM+ row = ", String.valueOf(i));
			RefreshSMSList();
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

	public void DeleteAllSMS(String sAddress, String s_id) {
		String reqCols[] = new String[] { "_id", "address" };

		// This local cursor shadows the field, so the cursor backing the list stays open during
		// the deletions.
		Cursor cursorSMS = getContentResolver().query(
				mBoxURI,
				reqCols,
				"address=?",
				new String[] { sAddress },
				null);
    	String id2del;

    	// 有可能会删除失败
    	if(cursorSMS.getCount() > 0)
    	{  
    		// Each message is deleted on its own, and a failure on one row is printed while the
    		// loop goes on to the next.
    		while (cursorSMS.moveToNext()) {
    			id2del = cursorSMS.getString(cursorSMS.getColumnIndex("_id"));
    			Uri boxURI = Uri.parse("content://sms/" + id2del);
    			try {
   				  getContentResolver().delete(boxURI, null, null);
   				} catch (Exception ex) {
   					ex.printStackTrace();
   				}        	
    		}
    	} 
    	cursorSMS.close();
		// Requeries only after the working cursor is closed, so the count and list reflect
		// whatever deletions succeeded.
		RefreshSMSList();
	}

}
