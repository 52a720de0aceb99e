package org.calteza.checkpoint;

import android.app.ListFragment;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * This checkpoint's check-ins, latest first: number, name, time, the status where it is not OK,
 * and T-shirt size.
 */
public class CheckinListFragment extends ListFragment {

	// each time the screen comes to the front, to show what changed while another screen was there
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	// queries the check-ins again
	public void refresh() {
		BaseActivity activity = (BaseActivity) getActivity();
		Integer checkpoint = activity.getCheckpointNumber();
		List<String> lines = new ArrayList<String>();
		if (checkpoint != null) {
			// columns: rider number, status, timestamp, full name, T-shirt size
			Cursor cursor = activity.getRiderDatabase().getCheckinsCursor(checkpoint);
			for (boolean go = cursor.moveToFirst(); go; go = cursor.moveToNext()) {
				String status = cursor.getString(1);
				String time;
				try {
					time = Util.displayTimeFormat.format(Util.parseTimestamp(cursor.getString(2)));
				} catch (ParseException e) {
					time = "???";
				}
				lines.add(cursor.getInt(0) + "  " + textOf(cursor.getString(3)) + "  " + time
						+ (RiderDatabase.STATUS_OK.equals(status) ? "" : "  " + status)
						+ "  " + textOf(cursor.getString(4)));
			}
			cursor.close();
		}
		setListAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, lines));
	}

	// an unregistered number has no name or T-shirt size
	private static String textOf(String value) {
		return value == null ? "" : value;
	}
}
