package org.calteza.checkpoint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Common superclass for activities displaying a sortable list of riders with a per-rider
 * context menu.
 */

public class DisplayRidersActivity extends BaseActivity  {

    // the available sort orders; sorts[] is referenced by disableCurrentSortButton
    public interface SORT_ORDER_TYPE {
        int SORT_BY_NUMBER = 1;
        int SORT_BY_NAME = 2;
        int SORT_BY_EARLIEST = 3;
        int SORT_BY_LATEST = 4;
    }

    protected static final String KEY_SORT_ORDER = "SortBy";
    /**
     * sorts, button_ids and sort_descriptions are parallel arrays. Index i of each must describe
     * the same order, so they need the same length and order.
     */
    protected static final int sorts[] = {
            SORT_ORDER_TYPE.SORT_BY_NUMBER,
            SORT_ORDER_TYPE.SORT_BY_NAME,
            SORT_ORDER_TYPE.SORT_BY_EARLIEST,
            SORT_ORDER_TYPE.SORT_BY_LATEST,
    };

    // N.B. this list is in the same ORDER as sorts[], i.e. by the order of SORT_ORDER_TYPE
    protected final static int button_ids[] = new int[] {
            R.id.button_sort_by_number,
            R.id.button_sort_by_name,
            R.id.button_sort_by_earliest,
            R.id.button_sort_by_latest,
    };

    protected static final String[] sort_descriptions = {
            "sorted by rider number", "sorted by name", "sorted by time, earliest first",
            "sorted by time, most recent first",
    };

    // the list item view being long-pressed
    View mCurrentListItem;

    /**
     * Saved under KEY_SORT_ORDER in onSaveInstanceState.
     */
    protected int mSortOrder = SORT_ORDER_TYPE.SORT_BY_NUMBER;
        
    // rider number of the long-pressed list item
    int mCurrentRiderNumber;

    @Override
    public void onResume() {
        Log.d("Checkpoint", "DRA.onResume");

        // set the app title based on the checkpoint
        if ( getCheckpointNumber() == null ) {
            // A null checkpoint number means none has been chosen yet.
            setTitle("No checkpoint set");
        } else {
            setTitle(getActivityTitle());
        }

        super.onResume();
    }

    /**
     * Disables only the button for the current order and never re-enables the others. If
     * mSortOrder is not in sorts, nothing changes.
     */
    protected void disableCurrentSortButton() {

        TextView sort_label = findViewById(R.id.sort_label);

        for ( int i = 0; i < sorts.length; i++ ) {
            if ( mSortOrder == sorts[i]) {
                // disable this button
                Button whichButton = findViewById(button_ids[i]);
                whichButton.setEnabled(false);
                // and set the content description of the label for a11y purposes
                if ( sort_label != null )
                    sort_label.setContentDescription(sort_descriptions[i]);
                // Orders are unique, so at most one button matches.
                break;
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("Checkpoint", "DRA.onSaveInstanceState");

        outState.putInt(KEY_SORT_ORDER, mSortOrder);
        super.onSaveInstanceState(outState);
    }

    // sort button callbacks

    //called when the Sort by name button is pressed
    public void onSortByName(View view) {
        Log.d("Checkpoint", "DR.onSortByName");

        mSortOrder = SORT_ORDER_TYPE.SORT_BY_NAME;
        refresh();
    }

    //called when the Sort by rider number button is pressed
    public void onSortByNumber(View view) {
        Log.d("Checkpoint", "DR.onSortByNumber");

        mSortOrder = SORT_ORDER_TYPE.SORT_BY_NUMBER;
        refresh();
    }

    //called when the Sort by earliest time button is pressed
    public void onSortByEarliest(View view) {
        Log.d("Checkpoint", "DR.onSortByEarliest");

        mSortOrder = SORT_ORDER_TYPE.SORT_BY_EARLIEST;
        refresh();
    }

    //called when the Sort by latest time button is pressed
    public void onSortByLatest(View view) {
        Log.d("Checkpoint", "DR.onSortByLatest");

        mSortOrder = SORT_ORDER_TYPE.SORT_BY_LATEST;
        refresh();
    }

    // long-pressing a list item records the rider and list item and shows the context menu
    @Override
    public void onCreateContextMenu ( ContextMenu menu,
                                      View view,
                                      ContextMenu.ContextMenuInfo menuInfo ) {
        Log.d("Checkpoint", "onCreateContextView, view is a " + view.getClass());

        // cast view argument and menuInfo to a ListView and AdapterContextMenuInfo respectively
        ListView listView = (ListView) view;
        // The list must be backed by a SimpleCursorAdapter. The rider number is read from cursor
        // column 0.
        SimpleCursorAdapter simpleCursorAdapter = (SimpleCursorAdapter) listView.getAdapter();

        // set the current rider # and list item view
        Cursor cursor = simpleCursorAdapter.getCursor();
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        View listChild = info.targetView; // returns the list item that was long clicked
        int rowPos = info.position;       // returns the row number that you long clicked
        Log.d("Checkpoint", "position = " + rowPos);
        // info.position is used directly as the cursor row, so list positions must line up
        // one-to-one with cursor rows.
        cursor.moveToPosition(rowPos);
        setCurrentRiderNumber(cursor.getInt(0));
        setCurrentListItem(listChild);

        // The rider and item are recorded before the menu is built, so the item handlers act on
        // this long-press.
        super.onCreateContextMenu(menu, view, menuInfo);

        // Subclasses supply a different menu by overriding getContextMenuLayout.
        int menuID = getContextMenuLayout();
        getMenuInflater().inflate(menuID, menu);
    }

    // which menu layout to show for the context menu
    protected int getContextMenuLayout() {
        return R.menu.rider_options;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Every handler acts on the rider recorded in onCreateContextMenu.
        switch (item.getItemId()) {
            case R.id.rider_info:
                showRiderInfo();
                return true;
            case R.id.rider_check_in:
                askRiderCheckin();
                return true;
            case R.id.rider_skip:
                askRiderSkip();
                return true;
            case R.id.rider_withdraw:
                askRiderWithdraw();
                return true;
            case R.id.rider_checkins:
                showRiderCheckins();
                return true;
            default:
                // Unrecognised items go to the superclass.
                return super.onContextItemSelected(item);
        }
    }

    // hooks operating on the current rider
    protected void showRiderInfo() {
        showRiderInfo(getCurrentRiderNumber());
    }

    public void askRiderWithdraw() {

        // Read once here; the listener keeps this number even if another row is long-pressed
        // before OK is pressed.
        int currentRiderNumber = getCurrentRiderNumber();

        // build the rider's name and number for the confirmation dialog
        RiderDatabase rDB = getRiderDatabase();
        RiderDatabase.RiderRegistration rider = rDB.getRiderRegistration(currentRiderNumber);
        String riderFullName = rider.getFirstName() + " " + rider.getLastName();
        String riderNamePlusNumber = riderFullName + " (Rider #" + currentRiderNumber + ")";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DisplayRidersActivity.this);
        alertDialogBuilder.setTitle(R.string.dialog_title_confirm);
        alertDialogBuilder.setMessage("Are you sure that you want to mark " + riderNamePlusNumber +
                " as withdrawing from the Ride (Did Not Finish)?");

        // the listener captures the currently selected rider
        alertDialogBuilder.setPositiveButton ( R.string.dialog_button_ok,
                new DnfDialogListener(currentRiderNumber) );
        // A null listener means Cancel just dismisses the dialog.
        alertDialogBuilder.setNegativeButton ( R.string.dialog_button_cancel, null );
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    public void askRiderSkip () {

        // Captured when the dialog is built, as in askRiderWithdraw.
        int currentRiderNumber = getCurrentRiderNumber();

        // build the rider's name and number for the confirmation dialog
        RiderDatabase rDB = getRiderDatabase();
        RiderDatabase.RiderRegistration rider = rDB.getRiderRegistration(currentRiderNumber);
        String riderFullName = rider.getFirstName() + " " + rider.getLastName();
        String riderNamePlusNumber = riderFullName + " (Rider #" + currentRiderNumber + ")";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DisplayRidersActivity.this);
        alertDialogBuilder.setTitle(R.string.dialog_title_confirm);
        alertDialogBuilder.setMessage ( "Are you sure that you want to mark " + riderNamePlusNumber +
                " as skipping this checkpoint?" );

        // the listener captures the currently selected rider
        alertDialogBuilder.setPositiveButton ( R.string.dialog_button_ok,
                new SkipDialogListener(currentRiderNumber) );
        alertDialogBuilder.setNegativeButton ( R.string.dialog_button_cancel, null );
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    public void askRiderCheckin() {

        // Captured when the dialog is built, as in askRiderWithdraw.
        int currentRiderNumber = getCurrentRiderNumber();

        // build the rider's name and number for the confirmation dialog
        RiderDatabase rDB = getRiderDatabase();
        RiderDatabase.RiderRegistration rider = rDB.getRiderRegistration(currentRiderNumber);
        String riderFullName = rider.getFirstName() + " " + rider.getLastName();
        String riderNamePlusNumber = riderFullName + " (Rider #" + currentRiderNumber + ")";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DisplayRidersActivity.this);
        alertDialogBuilder.setTitle ( R.string.dialog_title_confirm );
        alertDialogBuilder.setMessage ( "Are you sure that you want to check " +
                riderNamePlusNumber + " in?" );

        // the listener captures the currently selected rider
        alertDialogBuilder.setPositiveButton ( R.string.dialog_button_ok,
                new CheckInDialogListener(currentRiderNumber) );
        alertDialogBuilder.setNegativeButton ( R.string.dialog_button_cancel, null );
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    // shows the checkins of the current rider
    protected void showRiderCheckins()
    {
        showRiderCheckins(getCurrentRiderNumber());
    }

    // whether the current checkpoint is the start
    public boolean checkpointIsStart() {
        return Util.checkpointIsStart(this);
    }

    // return the currently-in-focus ListView item, used e.g. by our interior classes
    public View getCurrentListItem() {
        return mCurrentListItem;
    }

    // the rider number, updated whenever a long-press occurs
    public int getCurrentRiderNumber() {
        return mCurrentRiderNumber;
    }

    public void setCurrentListItem(View listItem) {
        mCurrentListItem = listItem;
    }

    public void setCurrentRiderNumber(int riderNumber) {
        mCurrentRiderNumber = riderNumber;
    }

    //
    //  INTERIOR CLASSES
    //
        
    public class DnfDialogListener implements DialogInterface.OnClickListener {

        /**
         * The rider fixed when the dialog was built.
         */
        int mRiderNumber;

        public DnfDialogListener ( int riderNumber ) {
            mRiderNumber = riderNumber;
        }
            
        @Override
        public void onClick(DialogInterface dialog, int which) {
            storeDNF(mRiderNumber);
            String mess = "Rider " + mRiderNumber + " has been marked as Did Not Finish";
            Toast.makeText(DisplayRidersActivity.this, mess, Toast.LENGTH_LONG).show();
        }
            
    }

    public class SkipDialogListener implements DialogInterface.OnClickListener {

        int mRiderNumber;

        public SkipDialogListener ( int riderNumber ) {
            mRiderNumber = riderNumber;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            storeSkip(mRiderNumber);
            String mess = "Rider " + mRiderNumber + " has been marked as skipping this checkpoint";
            Toast.makeText(DisplayRidersActivity.this, mess, Toast.LENGTH_LONG).show();
        }
    }
        
    public class CheckInDialogListener implements DialogInterface.OnClickListener {

        int mRiderNumber;

        public CheckInDialogListener ( int riderNumber ) {
            mRiderNumber = riderNumber;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // a rider already marked DNS or DNF is checked in as a 'zombie'
            View view = getCurrentListItem();
            boolean DNSflag = false;
            boolean DNFflag = false;
            if ( view != null ) {
                TextView tv = view.findViewById(R.id.mr_dns);
                if (tv != null)
                    DNSflag = tv.getText().toString().equals("1");

                tv = view.findViewById(R.id.mr_dnf);
                if (tv != null)
                    DNFflag = tv.getText().toString().equals("1");
            }
            // DNS takes precedence over DNF. A rider with neither flag gets a normal check-in.
            if ( DNSflag )
                storeDNSZombie(mRiderNumber);
            else if ( DNFflag )
                storeDNFZombie(mRiderNumber);
            else
                storeValidCheckin(mRiderNumber);
            // The message is the same whichever kind of check-in was stored.
            String mess = "Rider " + mRiderNumber + " has been checked in";
            Toast.makeText(DisplayRidersActivity.this, mess, Toast.LENGTH_LONG).show();
        }
            
    }
}
