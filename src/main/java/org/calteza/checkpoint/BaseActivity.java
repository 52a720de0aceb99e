package org.calteza.checkpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Date;

/**
 * Superclass of the app's screens: the options menu, help, settings, check-in storage, dialogs
 * and the rider dialogs and phone calls that several screens share.
 */
public class BaseActivity extends Activity {

	/**
	 * The screen in front, which Util.sendMessage asks to refresh its data.
	 */
	static BaseActivity sForegroundActivity;

	protected ProgressDialog mProgressDialog;
	protected String mRiderPhoneNumber;
	protected String mEmergencyPhoneNumber;

	@Override
	protected void onResume() {
		super.onResume();
		sForegroundActivity = this;
	}

	@Override
	protected void onPause() {
		if (sForegroundActivity == this)
			sForegroundActivity = null;
		super.onPause();
	}

	// shows the Up arrow, which returns to the screen before
	protected void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);
		modifyOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	// each screen removes its own item, then calls super
	protected void modifyOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_search:
				return openScreen(SearchActivity.class);
			case R.id.action_missing_riders:
				return openScreen(MissingRidersActivity.class);
			case R.id.action_arrived_riders:
				return openScreen(ArrivedRidersActivity.class);
			case R.id.action_status:
				return openScreen(StatusActivity.class);
			case R.id.action_synchronize:
				return openScreen(SynchronizeActivity.class);
			case R.id.action_tools:
				return openScreen(ToolsActivity.class);
			case R.id.action_settings:
				return openScreen(SettingsActivity.class);
			case R.id.action_help:
				showHelp();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected boolean openScreen(Class<? extends Activity> screen) {
		startActivity(new Intent(this, screen));
		return true;
	}

	// shows this screen's help page from the assets
	protected void showHelp() {
		WebView webView = new WebView(this);
		webView.loadUrl("file:///android_asset/" + getHelpFileName());
		new AlertDialog.Builder(this)
				.setView(webView)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.show();
	}

	// name of the help page in the assets; every screen names its own
	public String getHelpFileName() {
		return null;
	}

	// the name of the checkpoint chosen in Settings
	public String getActivityTitle() {
		Integer checkpoint = getCheckpointNumber();
		if (checkpoint == null)
			return getString(R.string.app_name);
		return getResources().getStringArray(R.array.checkpoint_names)[checkpoint];
	}

	// the checkpoint chosen in Settings, null while none is
	public Integer getCheckpointNumber() {
		return Util.getCheckpointNumber(this);
	}

	public RiderDatabase getRiderDatabase() {
		return RiderDatabase.getRiderDatabase(this);
	}

	public boolean prefSpeechRecognition() {
		return getPrefs().getBoolean(getString(R.string.pref_key_speech_recognition), true);
	}

	public boolean prefDefaultToNumeric() {
		return getPrefs().getBoolean(getString(R.string.pref_key_default_to_numeric), true);
	}

	public boolean prefUseCloud() {
		return getPrefs().getBoolean(getString(R.string.pref_key_use_cloud), false);
	}

	protected SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void playSound(int sound) {
		Audio.playSound(getApplicationContext(), sound);
	}

	// rebuilds the screen, as after a change of sort order
	public void refresh() {
		recreate();
	}

	// shows the screen's data again in place; screens with data override it
	public void refreshData() {
	}

	public void storeValidCheckin(int riderNumber) {
		storeCheckin(riderNumber, RiderDatabase.STATUS_OK);
	}

	public void storeDNF(int riderNumber) {
		storeCheckin(riderNumber, RiderDatabase.STATUS_DNF);
	}

	public void storeSkip(int riderNumber) {
		storeCheckin(riderNumber, RiderDatabase.STATUS_SKIP);
	}

	public void storeDNSZombie(int riderNumber) {
		storeCheckin(riderNumber, RiderDatabase.STATUS_DNS_ZOMBIE);
	}

	public void storeDNFZombie(int riderNumber) {
		storeCheckin(riderNumber, RiderDatabase.STATUS_DNF_ZOMBIE);
	}

	// records a check-in of the rider at this checkpoint, now, and sends it to the cloud when
	// the cloud setting is on
	protected void storeCheckin(int riderNumber, String status) {
		getRiderDatabase().insertAndOptionallyPropagateCheckin(riderNumber, getCheckpointNumber(),
				new Date(), status, Util.getDeviceID(), prefUseCloud(), null);
		refreshData();
	}

	public void startProgressDialog(String title, String message) {
		startProgressDialog(title, message, null);
	}

	// callable from any thread; onCancel runs when the Cancel button is pressed
	public void startProgressDialog(final String title, final String message, final Runnable onCancel) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				mProgressDialog = new ProgressDialog(BaseActivity.this);
				mProgressDialog.setTitle(title);
				mProgressDialog.setMessage(message);
				mProgressDialog.setCancelable(false);
				if (onCancel != null) {
					mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									onCancel.run();
								}
							});
				}
				mProgressDialog.show();
			}
		});
	}

	public void stopProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}

	// a 0 title id means no title
	public void displayMessage(int titleId, int messageId) {
		displayMessage(titleId == 0 ? null : getString(titleId), getString(messageId));
	}

	// a null title means no title; callable from any thread
	public void displayMessage(String title, String message) {
		runOnUiThread(new Util.UIAlert(this, title, message));
	}

	public void showRiderInfo(int riderNumber) {
		RiderDatabase.RiderRegistration rider = getRiderDatabase().getRiderRegistration(riderNumber);
		String info = rider.getFirstName() + " " + rider.getLastName() + "\n"
				+ rider.getCity() + ", " + rider.getState() + "\n"
				+ getString(R.string.sr_label_phone) + " " + rider.getPhone() + "\n"
				+ getString(R.string.sr_label_emergency_contact) + " " + rider.getEmergencyContact() + "\n"
				+ getString(R.string.sr_label_emergency_phone) + " " + rider.getEmergencyPhone() + "\n"
				+ getString(R.string.sr_label_tshirt) + " " + rider.getTshirtSize();
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.sr_label_line1) + " " + riderNumber)
				.setMessage(info)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.show();
	}

	public void showRiderCheckins(int riderNumber) {
		View view = getLayoutInflater().inflate(R.layout.dialog_with_list, null);
		ListView list = view.findViewById(R.id.dialog_list);
		list.setAdapter(new RiderCheckinsAdapter(this, R.layout.list_item_rider_checkins,
				getRiderDatabase().getRiderCheckinsCursor(riderNumber), new String[0], new int[0]));
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.sr_label_line1) + " " + riderNumber)
				.setView(view)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.show();
	}

	public void setRiderPhoneNumber(String phoneNumber) {
		mRiderPhoneNumber = phoneNumber;
	}

	public void setEmergencyPhoneNumber(String phoneNumber) {
		mEmergencyPhoneNumber = phoneNumber;
	}

	public void callRider(View view) {
		dial(mRiderPhoneNumber);
	}

	public void callEmergencyContact(View view) {
		dial(mEmergencyPhoneNumber);
	}

	protected void dial(String phoneNumber) {
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	// from the cloud when the cloud setting is on, else from the registration URL; the status
	// page calls it from its web view's thread
	public void reloadRiderRegistrations() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (prefUseCloud())
					getRiderDatabase().loadRidersFromCloud(BaseActivity.this);
				else
					getRiderDatabase().loadRiders(BaseActivity.this);
			}
		});
	}
}
