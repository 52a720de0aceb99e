/*
 * Records each rider number the data-entry fragments report as a check-in at the checkpoint chosen
 * in Settings, and lists this checkpoint's check-ins below. reportRiderNumber picks one status,
 * stores it through BaseActivity.storeCheckin, which then calls refreshData to requery the list
 * fragment, and speaks the outcome. Speech is set up in onCreate and released in onDestroy.
 */
package org.calteza.checkpoint;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * The app's start: the check-in screen, where a checkpoint's volunteer records each arriving
 * rider through the data-entry fragments, and this checkpoint's check-ins are listed below.
 */
public class CheckinActivity extends DataEntryActivity implements DataEntryListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Checkpoint", "Checkin.onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_data_entry);
		initDataEntryFragment(savedInstanceState);
		// a restored screen keeps its list fragment
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container_results, new CheckinListFragment()).commit();
		}
		Audio.initSpeech(this);
	}

	@Override
	protected void onDestroy() {
		// Releases the speech set up by Audio.initSpeech in onCreate.
		Audio.cleanupSpeech();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(getActivityTitle());
		// loads a newer rider list from the cloud, once per run
		if (prefUseCloud())
			getRiderDatabase().getUpdateInfoFromCloud(this);
	}

	@Override
	protected int getDefaultKeyboard() {
		return COLLECTION_TYPE.TYPE_KEYPAD;
	}

	@Override
	public String getHelpFileName() {
		return "checkin.html";
	}

	@Override
	public void reportRiderNumber(int riderNumber) {
		Log.d("Checkpoint", "Checkin.reportRiderNumber " + riderNumber);
		Integer checkpoint = getCheckpointNumber();
		// Without a chosen checkpoint nothing is stored or spoken; only a toast is shown.
		if (checkpoint == null) {
			Toast.makeText(this, R.string.no_checkpoint, Toast.LENGTH_LONG).show();
			return;
		}

		RiderDatabase database = getRiderDatabase();
		String said;
		// The first matching case wins, so a rider already checked in here is stored as DUP even
		// if marked DNS or DNF. For example, rider 123 reported twice is stored as OK, then as
		// DUP, with "Rider 123 was checked in already" spoken.
		if (database.getRiderRegistration(riderNumber) == null) {
			storeCheckin(riderNumber, RiderDatabase.STATUS_UNREG);
			said = "Rider " + riderNumber + " is not registered";
		} else if (database.didRiderCheckIn(riderNumber, checkpoint)) {
			storeCheckin(riderNumber, RiderDatabase.STATUS_DUP);
			said = "Rider " + riderNumber + " was checked in already";
		} else if (database.isRiderZombie(riderNumber, RiderDatabase.STATUS_DNS)) {
			storeDNSZombie(riderNumber);
			said = "Rider " + riderNumber + ", marked did not start, checked in";
		} else if (database.isRiderZombie(riderNumber, RiderDatabase.STATUS_DNF)) {
			storeDNFZombie(riderNumber);
			said = "Rider " + riderNumber + ", marked did not finish, checked in";
		} else {
			storeValidCheckin(riderNumber);
			said = "Rider " + riderNumber + " checked in";
		}
		Audio.speakText(this, said);
	}

	@Override
	public void refreshData() {
		FragmentManager manager = getFragmentManager();
		// A null means no list fragment is in the container, so there is nothing to requery.
		CheckinListFragment checkinList = (CheckinListFragment) manager.findFragmentById(R.id.container_results);
		if (checkinList != null)
			checkinList.refresh();
	}
}
