/*
 * Shows the riders still missing at the current checkpoint as a list, with each row coloured and
 * its context menu pruned by its DNS, DNF and skip flags. At the start checkpoint it also lets the
 * user mark riders as DNS. displayMissingRiders queries the rider database with the current sort
 * order and binds the cursor through MissingRidersAdapter. It runs on every resume and whenever
 * refreshData is called. The DNS button opens a confirmation dialog whose OK listener starts
 * CreateDnsThread, which writes the checkins off the UI thread and then posts a list refresh and a
 * toast back to it.
 */
package org.calteza.checkpoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

public class MissingRidersActivity extends DisplayRidersActivity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if( savedInstanceState != null ) {
			// The sort order is restored before the layout is set up, so that
			// disableCurrentSortButton below greys out the button for the restored order.
			// SORT_BY_NUMBER is used when the bundle lacks the key.
			mSortOrder = savedInstanceState.getInt( KEY_SORT_ORDER, SORT_ORDER_TYPE.SORT_BY_NUMBER );
		}
		Log.d( "Checkpoint", "MRA.onCreate, sort order = " + mSortOrder );
		setContentView( R.layout.activity_missing_riders );
		disableCurrentSortButton( );
		View dns_button = findViewById( R.id.button_dns );
		if( ! checkpointIsStart( ) ) {
			// INVISIBLE rather than GONE keeps the button's space in the layout; the button is
			// only offered at the start checkpoint.
			dns_button.setVisibility( View.INVISIBLE );
		}
	}

	@Override
	public String getActivityTitle( ) {
		return super.getActivityTitle( ) + " - " + getResources().getString( R.string.title_activity_missing_riders );
	}
	
	@Override
	public String getHelpFileName( ) { 
		String ch;
		if( checkpointIsStart( ) ) {
			ch = "missing-riders-start-checkpoint.html";
		}
		else {
			ch = "missing-riders.html";
		}
		return ch;
	}
	
	@Override
	protected void modifyOptionsMenu( Menu menu ) {
		super.modifyOptionsMenu( menu );
		// Drops the missing-riders action from the menu the superclass built while this screen is
		// the one showing.
		menu.removeItem( R.id.action_missing_riders );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );
		// Prune the context menu depending on which rider was clicked
		// if any
	    AdapterView.AdapterContextMenuInfo info =
	    		(AdapterView.AdapterContextMenuInfo) menuInfo;
	    // targetView is the long-pressed row. Its flag TextViews hold the bound DNS, DNF and SKIP
	    // column values as text, so "1" means the flag is set. For example, a DNS row loses
	    // withdraw and skip, while a row with only SKIP set loses just skip.
	    View view = info.targetView;
	    if( view != null ) {
			TextView dns_tv = view.findViewById( R.id.mr_dns );
			TextView dnf_tv = view.findViewById( R.id.mr_dnf );
			TextView skip_tv = view.findViewById( R.id.mr_skip );
			if( dns_tv != null && dns_tv.getText().toString().equals( "1" ) ) {
				// No withdraw or skip option
				menu.removeItem( R.id.rider_withdraw );
				menu.removeItem( R.id.rider_skip );
			}
			else if( dnf_tv != null && dnf_tv.getText().toString().equals( "1" ) ) {
				// No withdraw or skip option
				menu.removeItem( R.id.rider_withdraw );
				menu.removeItem( R.id.rider_skip );
			}
			// Checked apart from the DNS/DNF chain; removing an item that is already gone does
			// nothing, so a row with both DNF and SKIP set is handled too.
			if( skip_tv != null && skip_tv.getText().toString().equals( "1" ) ) {
				menu.removeItem( R.id.rider_skip );
			}
	    }
	}
	
	@Override
	public void onResume( ) {
		Log.d( "Checkpoint", "MRA.onResume" );
		// The list is rebuilt on every resume, so checkins recorded on other screens show up here.
		displayMissingRiders( );
		super.onResume( );	
	}
	
	@Override
	public void refreshData( ) {
		displayMissingRiders( );
	}
	
	protected void displayMissingRiders( ) {
		Log.d( "Checkpoint", "displayMissingRiders" );
		final int checkpoint = getCheckpointNumber( );
		// Cursor over the riders that are missing at this checkpoint
		final Cursor c = getRiderDatabase( ).getMissingRidersCursor( 
				checkpoint, mSortOrder );
		ListView list_view = findViewById( R.id.missing_list );
		TextView empty_text_view = findViewById( 
				R.id.empty_missing_list );
		// With no rows, no adapter takes the cursor, so it is closed here. The list is hidden and
		// the empty-list message is shown instead.
		if( c.getCount() == 0 ) {
			Log.d( "Checkpoint", "No arrived riders" );
			empty_text_view.setText( getResources().getString( R.string.no_missing_riders ) );
			list_view.setVisibility( View.INVISIBLE );
			c.close( );
		}
		else {
			list_view.setVisibility( View.VISIBLE );
			empty_text_view.setText( "" );
			// Create simpleCursorAdapter
			String[] cursor_columns = { "RiderNumber", "FullName", 
					"DNS", "DNF", "SKIP" };
			// Columns and views are paired by position: RiderNumber to mr_rider_num, FullName to
			// mr_rider_name, and so on to SKIP to mr_skip. bindView and onCreateContextMenu read
			// the three flag views back.
			int[] list_item_views = { R.id.mr_rider_num, R.id.mr_rider_name,
					R.id.mr_dns, R.id.mr_dnf, R.id.mr_skip };
			// The cursor passes to the adapter with flags 0, so it is not requeried automatically;
			// new data only appears when displayMissingRiders runs again.
			SimpleCursorAdapter ca = new MissingRidersAdapter( 
					this, R.layout.list_item_missing_riders, c, 
					cursor_columns, list_item_views );
			Util.replaceListAdapter( list_view, ca );
			// Context menus
			registerForContextMenu( list_view );
		}
	}
   

	public class MissingRidersAdapter extends SimpleCursorAdapter {

		MissingRidersAdapter( 	Context context, int layout, Cursor c, 
								String[] from, int[] to ) {
			super( context, layout, c, from, to, 0 );
		}
		
		@Override
		public void bindView( View view, Context context, Cursor cursor ) {
			super.bindView( view, context, cursor );
			// Add accessibility content description to the rider number
    		TextView rnum = view.findViewById( R.id.mr_rider_num );
    		// The spoken description is "rider number" plus Util.pronounceNumber of the value.
    		// parseInt needs the bound RiderNumber text to be a decimal integer.
    		rnum.setContentDescription( "rider number " + 
    				Util.pronounceNumber( Integer.parseInt( rnum.getText().toString() ) ) );
			TextView dns_tv = view.findViewById( R.id.mr_dns );
			TextView dnf_tv = view.findViewById( R.id.mr_dnf );
			TextView skip_tv = view.findViewById( R.id.mr_skip );
			String dns = dns_tv.getText().toString();
			String dnf = dnf_tv.getText().toString();
			String skip = skip_tv.getText().toString();
			// Default background
			view.setBackgroundColor( getResources().getColor( 
					R.color.default_background ) );
			// The default colour is set on every bind so that a reused row view does not keep its
			// previous colour. Later checks overwrite earlier ones, giving skip over DNS over DNF
			// over default; for example, a row with DNF 1 and SKIP 1 ends up skip-coloured.
			if( dnf.equals( "1" ) ) {
				view.setBackgroundColor( getResources().getColor( 
						R.color.dnf_background ) );
			}
			if( dns.equals( "1" ) ) {
				view.setBackgroundColor( getResources().getColor( 
						R.color.dns_background ) );
			}
			if( skip.equals( "1" ) ) {
				view.setBackgroundColor( getResources().getColor( 
						R.color.skip_background ) );
			}			
		}	
	}
	
	public void onDNS( View view ) {
		// Show confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// The negative button has no listener, so Cancel only closes the dialog and writes
		// nothing.
		builder.setTitle( R.string.dialog_title_confirm );
		builder.setMessage( R.string.dialog_msg_confirm_dns );
		builder.setPositiveButton( R.string.dialog_button_ok, 
				new DnsDialogListener( this ) );				
		builder.setNegativeButton( R.string.dialog_button_cancel, null );
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public class DnsDialogListener implements DialogInterface.OnClickListener {
		
		Context mContext;

		public DnsDialogListener( Context context ) {
			mContext = context;
		}
		
		@Override
		public void onClick( DialogInterface dialog, int which ) {
			// Create DNS records for missing Starting checkpoint riders
			Log.d( "Checkpoint", "DNSlistener.onClick" );
			// These values are captured on the UI thread at the moment OK is pressed. The single
			// Date is shared by every record, so all DNS checkins from one confirmation carry the
			// same timestamp.
			CreateDnsThread cdt = new CreateDnsThread( 
					getCheckpointNumber( ), 
					new Date( ), 
					Util.getDeviceID(), 
					prefUseCloud( ) );
			cdt.start();
		}
		
	}
	
	public class CreateDnsThread extends Thread {
		
		protected int mCheckpoint;
		protected Date mTimestamp;
		protected String mDeviceID;
		protected boolean mUseCloud;

		public CreateDnsThread( int checkpoint, Date timestamp, 
				String device_id, boolean use_cloud ) {
			mCheckpoint = checkpoint;
			mTimestamp = timestamp;
			mDeviceID = device_id;
			mUseCloud = use_cloud;
		}

		public void run( ) {
			final MissingRidersActivity mra = MissingRidersActivity.this;
			final RiderDatabase rdb = mra.getRiderDatabase( );
			try {
				// Get cursor to the list of rider numbers for which 
				// DNSs are needed
				Cursor c = rdb.getDNS2BCursor( mCheckpoint );
				// For each rider number, create a check-in with 
				// action = DNS, device id and timestamp
				boolean more = c.moveToFirst( );
				while( more ) {
					// Column 0 of the DNS query cursor holds the rider number.
					int rider_num = c.getInt( 0 );
					Log.d( "Checkpoint", "Need to create DNS for rider # " + rider_num );
					// One DNS checkin is written per rider at mCheckpoint, with the shared
					// timestamp and device id; mUseCloud is passed through unchanged.
					rdb.insertAndOptionallyPropagateCheckin(
							rider_num, 
							mCheckpoint,
							mTimestamp,
							RiderDatabase.STATUS_DNS, 
							mDeviceID, 
							mUseCloud, 
							"" );
					more = c.moveToNext( );
				}
				c.close( );
				// Update display of missing riders
				mra.runOnUiThread( new Runnable() {
				    public void run( ) {
				    	// Views may only be touched on the UI thread, so the refresh and the toast
				    	// are posted there instead of running on this worker thread.
				    	MissingRidersActivity.this.refreshData( );
				    }
				});
				mra.runOnUiThread( new Util.UIToast( 
						mra, "Riders have been marked as DNS" ) );			
			}
			catch( Exception e ) {
				// Any exception ends the loop. Checkins inserted before the failure are not undone
				// here, and the user gets the error toast instead of the success one.
				Log.d( "Checkpoint", "Error creating DNS records: " + e );
				mra.runOnUiThread( new Util.UIToast( mra, "Error creating DNS records" ) );
			}
		}
	}
	
	@Override
	protected int getContextMenuLayout( ) {
		// Supplies the menu resource for rider context menus, which onCreateContextMenu then
		// prunes row by row.
		return R.menu.missing_rider_options;
	}

}
