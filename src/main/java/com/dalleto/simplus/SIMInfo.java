/*
 * Reads SIM and network details once, in onCreate, from the system TelephonyManager. It shows them
 * as label/value rows in a list, with two header text views for the line number and the operator
 * name. When the SIM is not ready, the list gets a single "Error" row naming the SIM state and
 * both headers are set to empty text; otherwise ten rows are built. Every row is a map with the
 * keys "item" and "value", which the SimpleAdapter binds to textView1 and textView2 of
 * sim_info_item. The options menu only offers quitting.
 */
package com.dalleto.simplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SIMInfo extends AppCompatActivity {

    TextView tvL1Number,tvOPName;
    ListView lv;

    String SIMStatus,NetworkOperatorName,imei,imsi,NetworkCountry,NetworkOperator,NetworkType,PhoneType,line1Number;

    boolean IsRoaming = false;

    String Data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sim_info);

        tvL1Number = (TextView)findViewById(R.id.textView_line1_number);
        tvOPName = (TextView)findViewById(R.id.textView_network_operator_name);

        lv = (ListView)findViewById(R.id.listView_smsinfo_activity);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayList<HashMap<String,String>> alSIMInfo = new ArrayList<HashMap<String,String>>();

        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Indexed by the value getSimState() returns, so index 5 is the ready state; the order of
        // these strings must stay aligned with those constants.
        String[]  SIMStateArray = {"UNKNOWN", "SIM card is not available in slot1.", "Locked : Requires the user's SIM PIN to unlock.", "Locked : Requires the user's SIM PUK to unlock.", "Locked : Requires a network PIN to unlock.", "Ready"};

        int myStatus = TelephonyMgr.getSimState();

        alSIMInfo.clear();

        // Only a ready SIM is queried for identifiers; in every other state the list gets one
        // error row and no other getter is called.
        if(myStatus != TelephonyManager.SIM_STATE_READY){

            // Any state outside 0..5 is shown as "UNKNOWN", which keeps the index in range; for
            // example, a state of 7 becomes index 0.
            if(myStatus < 0 || myStatus > 5){myStatus = 0;}
            SIMStatus = SIMStateArray[myStatus];

            HashMap<String,String> item0 = new HashMap<String,String>();
            item0.put("item","Error");
            item0.put("value",SIMStatus);

            alSIMInfo.add(item0);

            tvL1Number.setText("");
            tvOPName.setText("");
        }
        else {

            // Any of these getters may return null, and the row map then stores null as its value.
            imei = TelephonyMgr.getDeviceId();

            line1Number = TelephonyMgr.getLine1Number();
            tvL1Number.setText(line1Number);

            imsi = TelephonyMgr.getSubscriberId();

            IsRoaming = TelephonyMgr.isNetworkRoaming();

            NetworkCountry = TelephonyMgr.getNetworkCountryIso();
            NetworkOperator = TelephonyMgr.getNetworkOperator();
            NetworkOperatorName = TelephonyMgr.getNetworkOperatorName();
            tvOPName.setText(NetworkOperatorName);

            // Both tables are looked up by the constant the manager returns, so the positions must
            // stay aligned with those constants; for example, a network type of 13 selects "LTE"
            // and a phone type of 1 selects "GSM".
            String[] NetworkTypeArray = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO 0EVDO", "EVDO A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO B", "LTE", "eHRPD", "HSPAP"};
            String[] PhoneTypeArray = {"NONE", "GSM", "CDMA", "SIP"};
            int tmp;

            tmp = TelephonyMgr.getNetworkType();
            // A network type below 0 or above 15 is shown as "UNKNOWN" instead of indexing past
            // the 16-entry table; the same clamp to 0 guards the 4-entry phone table below.
            if(tmp < 0 || tmp> 15){tmp = 0;}
            NetworkType = NetworkTypeArray[tmp];

            tmp = TelephonyMgr.getPhoneType();
            if(tmp < 0 || tmp> 3){tmp = 0;}
            PhoneType = PhoneTypeArray[tmp];

            HashMap<String,String> item1 = new HashMap<String,String>();
            item1.put("item","IMEI");
            item1.put("value",imei);
            alSIMInfo.add(item1);

            HashMap<String,String> item2 = new HashMap<String,String>();
            item2.put("item","Line1 Number");
            item2.put("value",line1Number);
            alSIMInfo.add(item2);

            HashMap<String,String> item3 = new HashMap<String,String>();
            item3.put("item","IMSI");
            item3.put("value",imsi);
            alSIMInfo.add(item3);

            HashMap<String,String> item4 = new HashMap<String,String>();
            item4.put("item","Roaming");
            // The boolean is turned into "Yes" or "No" because the adapter binds string values.
            item4.put("value",(IsRoaming? "Yes" : "No"));
            alSIMInfo.add(item4);

            HashMap<String,String> item5 = new HashMap<String,String>();
            item5.put("item","Network Country");
            item5.put("value",NetworkCountry);
            alSIMInfo.add(item5);

            HashMap<String,String> item6 = new HashMap<String,String>();
            item6.put("item","Network Operator");
            item6.put("value",NetworkOperator);
            alSIMInfo.add(item6);

            HashMap<String,String> item7 = new HashMap<String,String>();
            item7.put("item","Network Operator Name");
            item7.put("value",NetworkOperatorName);
            alSIMInfo.add(item7);

            HashMap<String,String> item8 = new HashMap<String,String>();
            item8.put("item","Network Type");
            item8.put("value",NetworkType);
            alSIMInfo.add(item8);

            HashMap<String,String> item9 = new HashMap<String,String>();
            item9.put("item","Phone Type");
            item9.put("value",PhoneType);
            alSIMInfo.add(item9);

            HashMap<String,String> item10 = new HashMap<String,String>();
            item10.put("item","Voice Mail");
            // String concatenation turns a null tag or number into the text "null", so a missing
            // number shows as, for instance, "Voicemail[null]".
            item10.put("value",TelephonyMgr.getVoiceMailAlphaTag() + "[" + TelephonyMgr.getVoiceMailNumber() + "]");
            alSIMInfo.add(item10);
        }

        // Both branches feed this one adapter, so the "from" keys "item" and "value" must match
        // the keys put into every row map.
        SimpleAdapter adapter = new SimpleAdapter(this,alSIMInfo,R.layout.sim_info_item,new String[]{"item","value"},new int[] {R.id.textView1,R.id.textView2});

        lv.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sim_info, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.action_quit_sim_info:
                // finish() closes this screen, and control still falls through to the superclass
                // call below.
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
