/*
 * Binds cursor rows into list layouts as SimpleCursorAdapter does, but converts the
 * epoch-millisecond text bound to the date view into local date-time text first.
 */
package com.dalleto.simplus;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SimpleCursorAdapter that shows the SMS "date" column (epoch milliseconds) as
 * "yyyy-MM-dd  kk:mm:ss", the form the SMS export writes. Other columns bind as usual.
 */
public class MySimpleCursorAdapter extends SimpleCursorAdapter {

    public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void setViewText(TextView v, String text) {
        // Only non-empty text bound to the date view is converted, so an empty date stays blank.
        // Text that is not a whole number makes Long.parseLong throw NumberFormatException.
        if (v.getId() == R.id.textView_Date && text != null && !text.isEmpty()) {
            // kk counts hours 1 to 24, so half past midnight shows as 24:30:00.
            text = new SimpleDateFormat("yyyy-MM-dd  kk:mm:ss").format(new Date(Long.parseLong(text)));
        }
        super.setViewText(v, text);
    }
}
