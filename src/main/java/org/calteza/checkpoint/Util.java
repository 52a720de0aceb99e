package org.calteza.checkpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers shared by the screens, the database and the cloud code.
 */
public class Util {

	/**
	 * Stored check-in times. The text sorts by time, and its date part is what SQLite's DATE()
	 * yields, so the two compare as text.
	 */
	public static final DateFormat databaseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final DateFormat displayTimeFormat = new SimpleDateFormat("h:mm a");

	/**
	 * The date of the ride, yyyy-MM-dd: the one place that holds it.
	 */
	static String sRideDate = "2027-05-15";

	private static final String DEVICE_ID = UUID.randomUUID().toString();
	private static final String KEY_RIDER_LIST_UPDATE = "rider_list_update_timestamp";
	private static final String SYNC_CHANNEL = "cloud_sync";
	private static final int SYNC_NOTIFICATION_ID = 1;

	public static Date parseTimestamp(String timestamp) throws ParseException {
		synchronized (databaseDateFormat) {
			return databaseDateFormat.parse(timestamp);
		}
	}

	// the comma-separated fields of a line, empty ones kept
	public static List<String> splitString(String line) {
		return new ArrayList<String>(Arrays.asList(line.split(",", -1)));
	}

	// digit by digit, so that a screen reader says "1 2 3" for rider 123
	public static String pronounceNumber(int number) {
		return String.valueOf(number).replaceAll("(.)(?=.)", "$1 ");
	}

	public static boolean isRideDay() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(sRideDate);
	}

	/**
	 * On ride day a check-in from before that day is too old; on any other day one from before
	 * this year.
	 */
	public static boolean checkinTooOld(boolean rideDay, Date timestamp, String status) {
		Calendar limit = Calendar.getInstance();
		if (rideDay) {
			limit.set(Calendar.HOUR_OF_DAY, 0);
			limit.set(Calendar.MINUTE, 0);
			limit.set(Calendar.SECOND, 0);
			limit.set(Calendar.MILLISECOND, 0);
		} else {
			limit.setTime(getStartOfCurrentYear());
		}
		return timestamp.before(limit.getTime());
	}

	public static Date getStartOfCurrentYear() {
		Calendar start = Calendar.getInstance();
		start.set(start.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		return start.getTime();
	}

	public static String getDeviceID() {
		return DEVICE_ID;
	}

	// a one-way hash as hex text
	public static String encryptPassword(String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest(password.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isInternetConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * True when the permission is granted; otherwise it is requested when asked to, and the
	 * answer comes to the activity's onRequestPermissionsResult.
	 */
	public static boolean checkPermission(Activity activity, String permission, boolean request, int requestCode) {
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		if (request)
			activity.requestPermissions(new String[] { permission }, requestCode);
		return false;
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean prefCustomSyncFolder(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.pref_key_use_custom_sync_dir), false);
	}

	// the checkpoint chosen in Settings, null while none is
	static Integer getCheckpointNumber(Context context) {
		String checkpoint = getPrefs(context).getString(context.getString(R.string.pref_key_checkpoint), null);
		return checkpoint == null ? null : Integer.valueOf(checkpoint);
	}

	public static int getNumCheckpoints(Context context) {
		return context.getResources().getStringArray(R.array.checkpoint_names).length;
	}

	public static int getFinishCheckpointNumber(Context context) {
		return getNumCheckpoints(context) - 1;
	}

	public static boolean checkpointIsStart(Context context) {
		Integer checkpoint = getCheckpointNumber(context);
		return checkpoint != null && checkpoint == 0;
	}

	// when the loaded rider list was put in the cloud; null when none was loaded from there
	public static Date getRiderListUpdateTimestamp(Context context) {
		long millis = getPrefs(context).getLong(KEY_RIDER_LIST_UPDATE, -1);
		return millis < 0 ? null : new Date(millis);
	}

	public static void setRiderListUpdateTimestamp(Context context, Date timestamp) {
		getPrefs(context).edit().putLong(KEY_RIDER_LIST_UPDATE, timestamp.getTime()).apply();
	}

	public static boolean deviceHasTelephone(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	// one notification saying how many check-ins came from the cloud
	public static void doSyncNotification(Context context, int count) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(SYNC_CHANNEL,
					context.getString(R.string.title_activity_synchronize), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, SYNC_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(count + " check-ins received from the cloud")
				.setAutoCancel(true);
		manager.notify(SYNC_NOTIFICATION_ID, builder.build());
	}

	// has the screen in front refresh its data
	public static void sendMessage() {
		final BaseActivity activity = BaseActivity.sForegroundActivity;
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.refreshData();
			}
		});
	}

	// shows the adapter in the list, and closes the cursor of a cursor adapter it replaces, which
	// nothing reads any more
	public static void replaceListAdapter(ListView list, ListAdapter adapter) {
		ListAdapter replaced = list.getAdapter();
		list.setAdapter(adapter);
		if (replaced instanceof CursorAdapter)
			((CursorAdapter) replaced).getCursor().close();
	}

	public static class UIToast implements Runnable {
		protected Activity mActivity;
		protected String mText;

		public UIToast(Activity activity, String text) {
			mActivity = activity;
			mText = text;
		}

		@Override
		public void run() {
			Toast.makeText(mActivity, mText, Toast.LENGTH_LONG).show();
		}
	}

	// a null title means none
	public static class UIAlert implements Runnable {
		protected Activity mActivity;
		protected String mTitle;
		protected String mMessage;

		public UIAlert(Activity activity, String title, String message) {
			mActivity = activity;
			mTitle = title;
			mMessage = message;
		}

		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			if (mTitle != null)
				builder.setTitle(mTitle);
			builder.setMessage(mMessage);
			builder.setPositiveButton(R.string.dialog_button_ok, null);
			builder.show();
		}
	}

	public static class UIListAlert implements Runnable {
		protected Activity mActivity;
		protected List<String> mLines;
		protected String mTitle;

		public UIListAlert(Activity activity, List<String> lines, String title) {
			mActivity = activity;
			mLines = lines;
			mTitle = title;
		}

		@Override
		public void run() {
			View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_with_list, null);
			ListView list = view.findViewById(R.id.dialog_list);
			list.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, mLines));
			new AlertDialog.Builder(mActivity)
					.setTitle(mTitle)
					.setView(view)
					.setPositiveButton(R.string.dialog_button_ok, null)
					.show();
		}
	}
}
