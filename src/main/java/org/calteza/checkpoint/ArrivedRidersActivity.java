package org.calteza.checkpoint;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;

/**
 * The page that displays the riders who have arrived at the current checkpoint.
 */
public class ArrivedRidersActivity extends DisplayRidersActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only a saved state restores the sort order. A state without one gives SORT_BY_NUMBER.
            // Without a saved state, mSortOrder keeps its inherited value.
            mSortOrder = savedInstanceState.getInt(KEY_SORT_ORDER, SORT_ORDER_TYPE.SORT_BY_NUMBER);
        }
        Log.d("Checkpoint", "ARA.onCreate, sort order = " + mSortOrder);

        setContentView(R.layout.activity_arrived_riders);

        disableCurrentSortButton();
    }

    @Override
    public String getActivityTitle() {
        return super.getActivityTitle() + " - " + getResources().getString(R.string.title_activity_arrived_riders);
    }

    @Override
    protected void modifyOptionsMenu(Menu menu) {
        super.modifyOptionsMenu(menu);
        // Remove the menu item that opens this activity
        menu.removeItem(R.id.action_arrived_riders);
    }

    @Override
    public void onResume() {
        Log.d("Checkpoint", "ARA.onResume");
        // The list is re-queried on every resume, so arrivals recorded on other screens show up
        // when returning here.
        displayArrivedRiders();
        super.onResume();
    }

    @Override
    public void refreshData() {
        displayArrivedRiders();
    }

    // Display the list of arrived riders.
    // Show a message if the list is empty.
    protected void displayArrivedRiders() {

        Log.d("Checkpoint", "displayArrivedRiders");
        RiderDatabase riderDatabase = getRiderDatabase();
        Cursor cursor = riderDatabase.getArrivedRidersCursor(getCheckpointNumber(), mSortOrder);

        ListView arrivedRidersListView = findViewById(R.id.arrived_list);
        TextView noArrivedRidersTV = findViewById(R.id.empty_arrived_list);
        // For an empty result only the message shows. INVISIBLE keeps the list's layout space, and
        // any adapter set earlier stays attached but hidden.
        if (cursor.getCount() == 0) {
            Log.d("Checkpoint", "No arrived riders");
            // Empty list - show a message
            noArrivedRidersTV.setText(getResources().getString(R.string.no_arrived_riders));
            arrivedRidersListView.setVisibility(View.INVISIBLE);
            cursor.close();
        } else {
            noArrivedRidersTV.setText("");
            arrivedRidersListView.setVisibility(View.VISIBLE);

            // Adapter to map the desired columns from our list of arrived riders to the list items.
            String[] from = new String[]{"RiderNumber",
                    "FullName", "DNS", "DNF", "SKIP"};
            int[] to = new int[]{R.id.ar_rider_num, R.id.ar_rider_name,
                    R.id.ar_dns, R.id.ar_dnf, R.id.ar_skip};

            // Now create a simple cursor adapter and set it to display
            SimpleCursorAdapter adapter = new ArrivedRidersAdapter(this,
                    R.layout.list_item_arrived_riders, cursor, from, to);
            Util.replaceListAdapter(arrivedRidersListView, adapter);
            registerForContextMenu(arrivedRidersListView);
        }
    }


    // Custom adapter for populating the list.
    // This is necessary to play games like adjusting the arrival time display based on whether
    // there is a time on not.
    public class ArrivedRidersAdapter extends SimpleCursorAdapter {

        ArrivedRidersAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            TextView arrivalTimeTV = view.findViewById(R.id.ar_arrival_time);


            String timeStr;
            String arrivalTimeDescription = "";

            // The arrival time is read by column index 2, not by name, so the cursor's column
            // order must keep it third. Null gives blank text and an empty description.
            String dateStr = cursor.getString(2);
            if (dateStr == null) {
                timeStr = "";
            } else {
                // This description is set before parsing so that a ParseException leaves it in
                // place alongside the "???" display text.
                arrivalTimeDescription = "could not parse arrival time";
                try {
                    Date date = Util.databaseDateFormat.parse(dateStr);
                    timeStr = Util.displayTimeFormat.format(date);
                    arrivalTimeDescription = "arrived at " + timeStr;
                } catch (ParseException e) {
                    timeStr = "???";
                }
            }
            arrivalTimeTV.setText(timeStr);
            arrivalTimeTV.setContentDescription(arrivalTimeDescription);

            TextView numberTV = view.findViewById(R.id.ar_rider_num);
            // This assumes the bound rider number text is numeric. Otherwise parseInt throws.
            numberTV.setContentDescription("rider number " +
                    Util.pronounceNumber(Integer.parseInt(numberTV.getText().toString())));

            // Set the background color based on dns/dnf status.
            TextView dnsTV = view.findViewById(R.id.ar_dns);
            TextView dnfTV = view.findViewById(R.id.ar_dnf);
            TextView skipTV = view.findViewById(R.id.ar_skip);
            String dns = dnsTV.getText().toString();
            String dnf = dnfTV.getText().toString();
            String skip = skipTV.getText().toString();

            // Background color
            // We will set based on flags in reverse order of importance.
            view.setBackgroundColor(getResources().getColor(R.color.default_background));
            if (dnf.equals("1")) {
                view.setBackgroundColor(getResources().getColor(R.color.dnf_background));
            }
            if (dns.equals("1")) {
                view.setBackgroundColor(getResources().getColor(R.color.dns_background));
            }
            if (skip.equals("1")) {
                view.setBackgroundColor(getResources().getColor(R.color.skip_background));
            }
        }
    }

    @Override
    public String getHelpFileName() {
        return "arrived-riders.html";
    }
}
