/*
 * Binds each row of a rider's check-in cursor to a list row, showing a checkpoint label and a
 * display time. Columns are read by position: 0 is the checkpoint code, 1 the check-in type and 2
 * the stored timestamp. DNS and DNF rows show that word instead of a checkpoint name, and SKIP
 * rows show "Skip" instead of the time.
 */
package org.calteza.checkpoint;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;

public class RiderCheckinsAdapter extends SimpleCursorAdapter {
	private static final String TAG = "Checkpoint";

	RiderCheckinsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.d(TAG, "RiderCheckinsAdapter.bindView");
		super.bindView(view, context, cursor);
		
		// The cursor's query must return code, type and timestamp in this order, because nothing
		// here looks columns up by name.
		int index = 0;
		int code = cursor.getInt(index++);
		String type = cursor.getString(index++);
		String db_timestamp = cursor.getString(index++);
		
		Date date;
		String timestamp;
		try {
			date = Util.databaseDateFormat.parse(db_timestamp);
			timestamp = Util.displayTimeFormat.format(date);
		} catch (ParseException e) {
			Log.d(TAG, "Could not parse: " + db_timestamp);
			// An unparsable timestamp still fills the row, with "???" in place of the time.
			timestamp = "???";
		}
		TextView tv;
		tv = view.findViewById(R.id.rc_checkpoint);
		TextView ts = view.findViewById(R.id.rc_timestamp);

		if (type.equals("DNS"))
			tv.setText("DNS");
		else if (type.equals("DNF"))
			tv.setText("DNF");
		else {
			Resources res = context.getResources();
			String[] names = res.getStringArray(R.array.checkpoint_names);
			// The code is used directly as an index into checkpoint_names, so it must lie within
			// that array.
			tv.setText(names[code]);
		}

		ts.setText(type.equals("SKIP") ? "Skip" : timestamp);
	}
}
