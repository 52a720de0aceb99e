/*
 * Lists one rider's registration details and check-in history as plain text lines, which are built
 * once when the view is created. While building them, createTextToDisplay records the list
 * positions of the rider phone line, the emergency phone line and the DNF line in fields. The
 * adapter and the click handler compare row positions against these fields to colour the DNF row,
 * place call buttons on the phone rows and open the withdrawal confirmation. Confirming that
 * dialog calls storeDNF on the host activity. The fragment needs a rider-number argument, and its
 * host must be a BaseActivity.
 */
package org.calteza.checkpoint;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchResultsFragment extends ListFragment {
	private static final String TAG = "Checkpoint";
	
	/**
	 * List positions of the phone rows, or -1 when that row is absent; both are set in
	 * createTextToDisplay.
	 */
	int mRiderPhoneLineNumber;
	int mEmergencyPhoneLineNumber;
	/**
	 * Stays -1 until the lines are built, so no row matches it before then.
	 */
	int mDNFLineNumber = -1;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		Log.d(TAG, "Search results fragment onCreateView");
		  
		List<String> lines = new ArrayList<String>();
		Context c = inflater.getContext();
		// The lines, and with them the recorded row positions, are ready before the adapter
		// exists.
		createTextToDisplay(lines, c);
		
		MyArrayAdapter aa = new MyArrayAdapter(c, R.layout.list_item_search_results, R.id.text, lines);
		setListAdapter(aa);
		
		// This is the list containing the results of the search
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public int getRiderNumber() {
		Bundle args = getArguments();
		// Falls back to 0 when the argument is missing, but the arguments bundle itself must have
		// been set.
		return args.getInt(SearchActivity.ARG_RIDER_NUMBER, 0);
	}
	
	protected void createTextToDisplay(List<String> list, Context c) {
		Resources res = getResources();
		BaseActivity ca = (BaseActivity) getActivity();
		
		// Reset first, so a rider without phone numbers leaves no row marked for a call button.
		setRiderPhoneLineNumber(-1);
		setEmergencyPhoneLineNumber(-1);

		int riderNum = getRiderNumber();
		
		// The registration is dereferenced without a null check; SearchActivity only creates this
		// fragment after the lookup returned one.
		RiderDatabase.RiderRegistration rr = getRiderDatabase().getRiderRegistration(riderNum);
		String[] checkpointNames = c.getResources().getStringArray(R.array.checkpoint_names);

		String first = rr.getFirstName();
		String last = rr.getLastName();
		String rider_phone = rr.getPhone();
		String ecName = rr.getEmergencyContact();
		String ecPhone = rr.getEmergencyPhone();
		String shirt_size = rr.getTshirtSize();
		
		// The numbers are stored on the activity before the lines are built, which is where the
		// row call buttons lead.
		ca.setRiderPhoneNumber(rider_phone);
		ca.setEmergencyPhoneNumber(ecPhone);
		
		String line1 = res.getString(R.string.sr_label_line1) + " " + riderNum 
				+ ": " + first + " " + last;
		
		// linenumber is the position the next added line will have, so each recorded position
		// matches the adapter's position. With both phones present, the rows are name 0, phone 1,
		// contact 2, emergency phone 3, shirt 4 and DNF 5.
		int linenumber = 0;
		list.add(line1);
		linenumber++;
		
		String phonestr;
		// The no-phone text still takes position 1, but it is not marked as a phone row, so it
		// gets no call button.
		if ((rider_phone == null) || (rider_phone.length() == 0)) {
			phonestr = res.getString(R.string.sr_no_phone);
		} else {
			phonestr = res.getString(R.string.sr_label_phone) + " " + rider_phone;
			setRiderPhoneLineNumber(linenumber);
		}
		list.add(phonestr);
		linenumber++;
		
		String line3 = res.getString(R.string.sr_label_emergency_contact) + "  " + ecName;
		list.add(line3);
		linenumber++;
		
		String line4 = res.getString(R.string.sr_label_emergency_phone) + " " + ecPhone;
		// An empty emergency phone drops the whole line, so later rows move up by one; in that
		// case DNF lands at 4.
		if ((ecPhone != null) && ecPhone.length() > 0) {
			setEmergencyPhoneLineNumber(linenumber);
			list.add(line4);
			linenumber++;
		}
		
		String line5 = res.getString(R.string.sr_label_tshirt) + " " + shirt_size;
		list.add(line5);
		linenumber++;

		// The DNF line is an action row; tapping it opens the withdrawal dialog.
		String line6 = res.getString(R.string.sr_dnf);
		list.add(line6);
		setDNFLineNumber(linenumber);
		linenumber++;

		Cursor cursor = getRiderDatabase().getRiderCheckinsCursor(riderNum);
		int num_checkins = cursor.getCount();
		// No positions are recorded after the DNF line, so linenumber is no longer advanced from
		// here on.
		if (num_checkins == 0) {
			String line7 = res.getString(R.string.sr_no_checkins);
			list.add(line7);
		} else {
			String line7 = res.getString(R.string.sr_header_checkins1) + num_checkins + res.getString(R.string.sr_header_checkins2);
			list.add(line7);

			// moveToFirst and moveToNext return false when no row remains, which ends the loop.
			boolean done = cursor.moveToFirst();
			while (done) {
				int code = cursor.getInt(0);
				String type = cursor.getString(1);
				String db_timestamp = cursor.getString(2);
				Date date;
				String timestamp;
				try {
					date = Util.databaseDateFormat.parse(db_timestamp);
					timestamp = Util.displayTimeFormat.format(date);			
				} catch (ParseException e) {
					Log.d(TAG, "Could not parse: " + db_timestamp);
					timestamp = "???";
				}

				// SKIP shows "Skip" even when its timestamp parsed.
				if (type.equals("SKIP"))
					timestamp = "Skip";

				// DNF is the default label; DNS keeps its own, and any other type indexes
				// checkpointNames by its code.
				String checkpoint = "DNF";
				if (type.equals("DNS")) {
					checkpoint = "DNS";
				} else if (!type.equals("DNF")) {
					checkpoint = checkpointNames[code];
				}
				list.add(timestamp + " - " + checkpoint);
				done = cursor.moveToNext();
			}
		}
		// All values have been copied into strings by now, so the cursor can be closed.
		cursor.close();
	}

	@Override
	public void onListItemClick(ListView lv, View view, int position, long rowid) {
		Log.d(TAG, "SRF.onItemClick, row # " + rowid + ", pos = " + position);

		// Only the DNF row reacts to a tap; the phone rows act through their buttons instead.
		if (position == getDNFLineNumber()) {
			askRiderWithdraw();
		}
	}
	
	public void askRiderWithdraw() {
		int riderNum = getRiderNumber();
		RiderDatabase.RiderRegistration rr = getRiderDatabase().getRiderRegistration(riderNum);
		String riderName = rr.getFirstName() + " " + rr.getLastName();
		String rider = riderName + " (Rider #" + riderNum + ")"; 

		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_confirm);
		builder.setMessage("Are you sure that you want to mark " + rider 
				+ " as withdrawing from the Ride (Did Not Finish)?");	
		// The listener is given the rider number when the dialog is built.
		builder.setPositiveButton(R.string.dialog_button_ok, new DnfDialogListener(riderNum));
		// A null listener just dismisses the dialog without storing anything.
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		alert = builder.create();
		alert.show();
	}

	// -----------------------------------
	// Response to DNF button
	// -----------------------------------
	public class DnfDialogListener implements DialogInterface.OnClickListener {
		/**
		 * The rider to be marked as withdrawn when OK is pressed.
		 */
		int rider;
		public DnfDialogListener(int rider) {
			this.rider = rider;
		}
		@Override
		public void onClick (DialogInterface dialog, int which) {
			BaseActivity ca = (BaseActivity) getActivity();

			// The DNF is stored through the host activity, and the toast follows as confirmation.
			ca.storeDNF(rider);
			String msg = "Rider " + rider + " has been marked as Did Not Finish";
			Toast.makeText(ca, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * An array adapter that colours the DNF line and shows call buttons on the phone lines
	 */
	protected class MyArrayAdapter extends ArrayAdapter<String> {

		MyArrayAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	    	// Row views are reused for other positions, so every branch below must set the colour
	    	// and the button state explicitly.
	    	View row = super.getView(position, convertView, parent);
			if (row instanceof ViewGroup) {
		    	ViewGroup group = (ViewGroup) row;
		    	int num_children = group.getChildCount();
		    	// Checked once per row and applied to every button child.
		    	boolean hasTelephone = Util.deviceHasTelephone(getContext());
		    	
				for (int i = 0; i < num_children; i++) {
		    		View view = group.getChildAt(i);
		    		if (view instanceof TextView) {
		    			TextView tv = (TextView) view;
		    			
		    			// the row's own colours, kept for when it is reused for another line
		    			if (tv.getTag() == null)
		    				tv.setTag(tv.getTextColors());
		    			// If this is the DNF row, turn on the warning colors
		    			if (position == getDNFLineNumber()) {
		    				// The DNF colour only replaces the saved colours, which are restored
		    				// by the else branch when the view comes back for another line.
		    				tv.setTextColor(getResources().getColor(R.color.sr_dnf));
		    			} else {
		    				tv.setTextColor((ColorStateList) tv.getTag());
		    			}
		    		}
		    		if (view instanceof ImageButton) {
		    			ImageButton button = (ImageButton) view;
		                // On a device without telephony, buttons are hidden on every row.
		                if (!hasTelephone) {
		                    button.setVisibility(View.INVISIBLE);
		                }
		    			else if (position == getRiderPhoneLineNumber()) {
		    				button.setImageResource(R.drawable.phone_green_24);
		    				button.setVisibility(View.VISIBLE);
		    				button.setContentDescription("call rider");
		    				button.setOnClickListener(new View.OnClickListener() {
		    				    @Override
		    				    public void onClick(View v) {
		    				        callRider(v);
		    				    }
		    				});
		    			} else if (position == getEmergencyPhoneLineNumber()) {
		    				button.setImageResource(R.drawable.phone_red_24);
		    				button.setVisibility(View.VISIBLE);
		    				button.setContentDescription("call emergency contact");
		    				button.setOnClickListener(new View.OnClickListener() {
		    				    @Override
		    				    public void onClick(View v) {
		    				        callEmergencyContact(v);
		    				    }
		    				});
		    			} else {
			    			// Rows that are not phone rows hide the button, so a reused view does
			    			// not keep an earlier call action.
			    			button.setVisibility(View.INVISIBLE);
		    			}
		    		}
		    	}
			}
	        
			return row;
		}

	}
	/**
	 * Uses the host activity, so this only works while the fragment is attached.
	 */
	public RiderDatabase getRiderDatabase() {
		BaseActivity ca = (BaseActivity) getActivity();
		return ca.getRiderDatabase();
	}
	public void callRider(View v) {
		BaseActivity ca = (BaseActivity) getActivity();
		
		ca.callRider(v);
	}

	public void callEmergencyContact(View v) {
		BaseActivity ca = (BaseActivity) getActivity();
		
		ca.callEmergencyContact(v);
	}
	
	/**
	 * Row positions as recorded by createTextToDisplay, with -1 meaning no such row.
	 */
	int getDNFLineNumber() {
		return mDNFLineNumber;
	}
	int getEmergencyPhoneLineNumber() {
		return mEmergencyPhoneLineNumber;
	}
	int getRiderPhoneLineNumber() {
		return mRiderPhoneLineNumber;
	}
	void setDNFLineNumber(int n) {
		mDNFLineNumber = n;
	}
	void setEmergencyPhoneLineNumber(int n) {
		mEmergencyPhoneLineNumber = n;
	}
	void setRiderPhoneLineNumber(int n) {
		mRiderPhoneLineNumber = n;
	}
}
