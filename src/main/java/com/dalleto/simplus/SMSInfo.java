/*
 * Shows the count and the messages of one SMS box (inbox, sent, draft or outbox) from the system
 * SMS content provider. It also offers switching boxes, exporting every message to a CSV file, and
 * deleting all messages. ShowSMSBox is the one loader: it closes the previous cursor, queries the
 * chosen box, fills a one-row summary list and binds the message list to the live cursor.
 * mCurrentBox, mBoxURI and cursorSMS are state that ShowSMSBox rewrites and that onResume, clicks
 * and delete reuse. Tapping the summary row opens a box chooser; tapping a message opens
 * SMSInfoActivity for that address.
 */
package com.dalleto.simplus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SMSInfo extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView lvTotal,lv;

    /**
     * Cursor of the box on screen; the message list adapter reads from it, so it stays open until
     * the next ShowSMSBox or onDestroy closes it.
     */
    Cursor cursorSMS;
    /**
     * Index 0 is inbox, 1 sent, 2 draft and 3 outbox; ShowSMSBox turns any other value into 0, and
     * the value is passed to SMSInfoActivity as "currentBox".
     */
    int mCurrentBox;

    ArrayList<HashMap<String,String>> alTotalSMS = new ArrayList<HashMap<String,String>>();
    ArrayList<HashMap<String,Object>> alSMS = new ArrayList<HashMap<String,Object>>();
    Uri mBoxURI = Uri.parse("content://sms/inbox");

    private SimpleAdapter adapterTotal;
    private SimpleCursorAdapter adapter;

    /**
     * Set per box by ShowSMSBox, but ExportBoxMessage overwrites it with one fixed name because it
     * exports all boxes together.
     */
    String strSMS_FileName;
    String strExtStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_info);

        // The permission answer arrives later, so if READ_SMS is not yet granted the load just
        // below runs without it.
        requestPermission(Manifest.permission.READ_SMS, 106);
        lvTotal = (ListView)findViewById(R.id.listView_total_sms);
        lvTotal.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv = (ListView)findViewById(R.id.listView_sms);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mCurrentBox=0;
        ShowSMSBox(mCurrentBox);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads each time the activity comes to the front, so on first start the box is queried
        // twice, and counts refresh after returning from SMSInfoActivity or a permission dialog.
        ShowSMSBox(mCurrentBox);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sms, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_quit_sms_info:
                finish();
                break;

            case R.id.action_delete_all_sms:
                // The delete dialog is offered only below API 19 (KitKat); on newer releases this
                // menu item only shows a toast.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    ShowDeleteAllSMSDialog();
                }
                else{
                    Toast.makeText(this, "Android < v4.4 is required.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.action_export_all_sms:
                ShowExportAllSMSDialog();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void ShowSMSBox(int Box){

        // Besides the URI and file name, the switch rewrites mCurrentBox, so an out-of-range Box
        // such as 7 loads the inbox and stores 0.
        switch(Box){
            case 0:
                mCurrentBox =0;mBoxURI = Uri.parse("content://sms/inbox");strSMS_FileName = "simplus_SMS_inbox.csv";
                break;
            case 1:
                mCurrentBox =1 ;mBoxURI = Uri.parse("content://sms/sent"); strSMS_FileName = "simplus_SMS_sent.csv";
                break;
            case 2:
                mCurrentBox =2 ;mBoxURI = Uri.parse("content://sms/draft"); strSMS_FileName = "simplus_SMS_draft.csv";
                break;
            case 3:
                mCurrentBox =3 ;mBoxURI = Uri.parse("content://sms/outbox"); strSMS_FileName = "simplus_SMS_outbox.csv";
                break;
            default:
                mCurrentBox =0 ;mBoxURI = Uri.parse("content://sms/inbox"); strSMS_FileName = "simplus_SMS_inbox.csv";
                break;
        }

        // "_id" is requested because SimpleCursorAdapter requires that column in its cursor.
        String[] reqCols= {"_id","address","body","date"};
        // Closing before replacing keeps at most one cursor open at a time; both list adapters are
        // replaced below, so neither keeps the closed cursor.
        if(cursorSMS != null){
            cursorSMS.close();
        }
        // Until READ_SMS is granted the box shows N/A; onResume reads it again after the answer.
        cursorSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                ? getContentResolver().query(mBoxURI,reqCols,null,null, null) : null;

        alSMS.clear();
        alTotalSMS.clear();

        lvTotal.setAdapter(null);
        lv.setAdapter(null);

        HashMap<String,String> item0 = new HashMap<String,String>();
        // The label switch uses Box rather than mCurrentBox, but both fall back to the inbox for
        // values outside 0..3.
        switch(Box) {
            case 0:item0.put("name", getString(R.string.inbox));break;
            case 1:item0.put("name",getString(R.string.sent));  break;
            case 2:item0.put("name",getString(R.string.draft)); break;
            case 3:item0.put("name",getString(R.string.outbox));break;
            default:item0.put("name",getString(R.string.inbox));break;
        }

        // The summary shows "N/A" when there is no cursor (permission missing or the query
        // returned null); otherwise it shows the row count, for example "0" for an empty box.
        if(cursorSMS == null){
            item0.put("number","N/A");
        }
        else if (cursorSMS.getCount() > 0) {
            if (cursorSMS.moveToFirst()) {
                item0.put("number",String.valueOf(cursorSMS.getCount()));
            }
        }
        else if (cursorSMS.getCount() == 0) {
                item0.put("number",String.valueOf(0));
        }

        alTotalSMS.add(item0);
        adapterTotal = new SimpleAdapter(this, alTotalSMS, R.layout.sms_info_item, new String[]{"name", "number"}, new int[]{R.id.textView1, R.id.textView2});
        lvTotal.setAdapter(adapterTotal);
        lvTotal.setTextFilterEnabled(true);
        lvTotal.setOnItemClickListener(this);

        // The message list is bound only when the box has rows; for an empty or unreadable box it
        // keeps the null adapter set above.
        if (cursorSMS != null && cursorSMS.getCount() > 0) {
            // Columns address, body, _id and date fill textView1, textView2, textView3 and
            // textView_Date. Flag 0 registers no content observer, so new messages appear only
            // after ShowSMSBox runs again.
            adapter = new MySimpleCursorAdapter(this,R.layout.sms_info_item1,cursorSMS,new String[]{"address","body","_id","date"},new int[]{R.id.textView1,R.id.textView2,R.id.textView3,R.id.textView_Date},0);
            lv.setAdapter(adapter);
        }
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(this);

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Closes the cursor still held by the message list before the activity is destroyed.
        if(cursorSMS != null){
            cursorSMS.close();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id){

        // Both lists share this listener, so the parent's id decides which one was tapped.
        ListView listView = (ListView)parent;
        switch (parent.getId()){
            case R.id.listView_sms:
                // In the message list the item at a position is the adapter's cursor moved to that
                // row, so the address is read from the tapped message.
                Cursor cursor = (Cursor)listView.getItemAtPosition(position);
                String tmpAddress = cursor.getString(cursor.getColumnIndex("address"));
                Intent intent = new Intent(SMSInfo.this,SMSInfoActivity.class);
                Bundle b = new Bundle();
                b.putString("address",tmpAddress);
                b.putInt("currentBox",mCurrentBox);
                intent.putExtras(b);
                startActivity(intent);
                break;
            case R.id.listView_total_sms:

                ShowSMSBoxDialog();
                break;

            default:
                break;
        }

    }

    public void ShowSMSBoxDialog(){
        // A one-element array lets the anonymous listeners write and read the choice, since they
        // may only capture final locals; it starts at 0 to match the preselected inbox.
        final int iChoice[] = new int[1];

        new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK)
                .setTitle(getString(R.string.SMS))
                .setIcon(android.R.drawable.ic_menu_edit)
                .setSingleChoiceItems(new String[]{getString(R.string.inbox),getString(R.string.sent),getString(R.string.draft),getString(R.string.outbox)}, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {iChoice[0] = which;
                            }
                        })
                .setNegativeButton(getString(R.string.CANCEL), null)
                .setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (iChoice[0]) {
                                    case 0:ShowSMSBox(0);break;
                                    case 1:ShowSMSBox(1);break;
                                    case 2:ShowSMSBox(2);break;
                                    case 3:ShowSMSBox(3);break;
                                    default:ShowSMSBox(0);break;
                                }
                            }
                        }).show();
    }

    public void ShowExportAllSMSDialog(){
        new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getString(R.string.EXPORT_ALL_SMS))
                .setMessage(R.string.ARE_YOU_SURE)
                .setIcon(android.R.drawable.ic_menu_save)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ExportBoxMessage();
                    }
                }).show();
    }

    public void ShowDeleteAllSMSDialog(){
        new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.DELETE_ALL_SMS)
                .setMessage(R.string.ARE_YOU_SURE)
                .setIcon(android.R.drawable.ic_menu_delete)
                .setNegativeButton(R.string.CANCEL,null)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                        EmptyOutSMSBox();
                    }
                }).show();
    }

    public void EmptyOutSMSBox(){
        Uri boxURI = Uri.parse("content://sms");
        try {
            getContentResolver().delete(boxURI,null,null);
            // The list is reloaded only when delete returns normally; any exception is printed and
            // the screen stays as it was.
            ShowSMSBox(mCurrentBox);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void ExportBoxMessage(){
        // Export reads the base URI too, so one file holds the messages of all boxes.
        Uri boxURI = Uri.parse("content://sms");
        String reqCols[] = {"_id", "address", "body", "date"};
        Cursor cursorSMS = getContentResolver().query(boxURI,reqCols,null,null,null);
        strSMS_FileName = "simplus_SMS.csv";
        String filename = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + strSMS_FileName;
        // The toast appears before writing and shows the path even when the export later fails or
        // finds no rows.
        Toast.makeText(this, getString(R.string.SHOW_EXPORT_SMS_TOAST)+"\n"+filename, Toast.LENGTH_SHORT).show();
        // With no cursor or no rows, no file is created or overwritten.
        if (cursorSMS != null && cursorSMS.getCount()>0) {
            String exID;
            String exAddress;
            String exBody;
            String exDate;
            // try-with-resources closes the writer on success or failure; FileWriter replaces any
            // existing file with that name.
            try (FileWriter myFW = new FileWriter(filename)) {
                // A byte order mark is written first so spreadsheet programs read the file as
                // Unicode.
                myFW.append('\ufeff');
                // A fresh cursor starts before the first row, so moveToNext visits every row from
                // the first.
                while (cursorSMS.moveToNext()) {
                    exID = cursorSMS.getString(cursorSMS.getColumnIndex("_id"));
                    exAddress = cursorSMS.getString(cursorSMS.getColumnIndex("address"));
                    exBody = cursorSMS.getString(cursorSMS.getColumnIndex("body"));
                    exDate = cursorSMS.getString(cursorSMS.getColumnIndex("date"));
                    // Double embedded quotes so a field cannot break out of its quoting
                    if (exAddress != null) { exAddress = exAddress.replace("\"", "\"\""); }
                    if (exBody != null) { exBody = exBody.replace("\"", "\"\""); }
                    // Every line begins with a comma, so the first column is empty and id, date,
                    // address and body fill columns two to five. The first three are written as
                    // ="..." formulas so a spreadsheet keeps them as text; the body is a plain
                    // quoted field.
                    myFW.append(',');
                    myFW.append('=');
                    myFW.append('"');
                    myFW.append(exID);
                    myFW.append('"');
                    myFW.append(',');
                    myFW.append('=');
                    myFW.append('"');
                    // The date column holds epoch milliseconds as text. Long.parseLong throws on
                    // null or non-numeric text, which reaches the catch below: lines already
                    // written stay in the file and the failure toast is shown.
                    myFW.append(getDate(Long.parseLong(exDate), "yyyy-MM-dd  kk:mm:ss"));
                    myFW.append('"');
                    myFW.append(',');
                    myFW.append('=');
                    myFW.append('"');
                    myFW.append(exAddress);
                    myFW.append('"');
                    myFW.append(',');
                    myFW.append('"');
                    myFW.append(exBody);
                    myFW.append('"');
                    myFW.append('\n');
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this, getString(R.string.FAILED_TO_EXPORT), Toast.LENGTH_SHORT).show();
            }
        }
        // Closing here, outside the try, also covers a cursor with zero rows.
        if (cursorSMS != null) {
            cursorSMS.close();
        }
    }

    public String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    protected void requestPermission(String permissionType, int requestCode) {
        int permission = ContextCompat.checkSelfPermission(this,
                permissionType);

        // Asks only when the permission is not yet granted; the answer comes back asynchronously
        // with requestCode, which is 106 from onCreate.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permissionType}, requestCode);
        }
    }


}
