/*
 * Data-entry screen that looks up a rider number, entered on the keypad by default, and shows that
 * rider's record. reportRiderNumber checks the rider database and puts a no-results fragment or a
 * results fragment into the results container, passing the number as a fragment argument. Each new
 * lookup replaces whatever that container held. refreshCheckinList asks the fragment in the same
 * container to reload its check-ins.
 */
package org.calteza.checkpoint;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

public class SearchActivity extends DataEntryActivity implements DataEntryListener {
    /**
     * Bundle key for the rider number handed to the result fragments;
     * SearchResultsFragment.getRiderNumber reads it back.
     */
    public static final String ARG_RIDER_NUMBER = "RiderNumber";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Checkpoint", "Search.onCreate");
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_data_entry);
		initDataEntryFragment(savedInstanceState);
	}
	
	@Override
	protected int getDefaultKeyboard() {
		return COLLECTION_TYPE.TYPE_KEYPAD;
	}

	@Override
	protected boolean requireAlphaSelectionConfirmation() {
		return false;
	}
	
	@Override
	protected boolean limitNamesToMissingRiders() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The shared data-entry layout's divider is recoloured on every resume to mark this as the
		// search screen.
		View divider = findViewById(R.id.divider);
		divider.setBackgroundColor(getResources().getColor(R.color.divider_search));
	}
	
	@Override
	protected void modifyOptionsMenu(Menu menu) {
		super.modifyOptionsMenu(menu);		
		// The inherited menu's search action is removed while this screen is showing.
		menu.removeItem(R.id.action_search);
	}
	@Override
	public String getHelpFileName() {
		return "search.html";
	}

	@Override
	public void reportRiderNumber(int riderNum) {
		Log.d("Checkpoint", "Search.reportRiderNumber " + riderNum);

		// A null registration means no rider has this number, which selects the no-results
		// fragment below.
		RiderDatabase.RiderRegistration rr = this.getRiderDatabase().getRiderRegistration(riderNum);
		
		Fragment fragment;
		FragmentManager manager = getFragmentManager();
		
		View empty_container = findViewById(R.id.container_results);
		// With no results container in the current layout, nothing is shown and the lookup is
		// dropped.
		if (empty_container == null) {
			Log.d("Checkpoint", "results fragment container does not exist");
			return;
		}
		if (rr == null) {  // the rider doesn't exist
			fragment = new NoSearchResultsFragment();
		} else {
			fragment = new SearchResultsFragment();
		}
        Bundle args = new Bundle();
        args.putInt(ARG_RIDER_NUMBER, riderNum);
        fragment.setArguments(args);

		Log.d("Checkpoint", "about to add no-such-rider fragment to the container");
		// replace rather than add, so only the latest lookup's fragment stays in the container.
		manager.beginTransaction().replace(R.id.container_results, fragment).commit();	
	
	}
	
	/* If the activity is showing the results for a search, this routine will cause the CheckinListFragment 
	 * to refresh, thereby reflecting any new changes in the display.
	 */
	public void refreshCheckinList() {
		
		// find the CheckinListFragment that is our results list
		CheckinListFragment checkinListFragment = 
				(CheckinListFragment) getFragmentManager().findFragmentById(R.id.container_results);

		// A null fragment means nothing has been searched yet, so there is nothing to refresh.
		if (checkinListFragment == null) {
			Log.d("Checkpoint", "Could not find fragment to refresh");			
		}
		if (checkinListFragment != null) {
			checkinListFragment.refresh();
		}
	}
	
}
