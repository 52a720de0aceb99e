/*
 * Synchronizes the local check-in database with other devices through three channels: a shared
 * text file, a cloud snapshot and a direct Bluetooth RFCOMM link. The file and both Bluetooth
 * sides share one comma-separated line format, which writeExport writes and readImport parses, so
 * they stay compatible only while those two methods agree. Each user action first passes a
 * permission check, and Bluetooth steps may also need a system activity to enable or expose the
 * adapter. onRequestPermissionsResult and onActivityResult map the request codes back to whichever
 * step was waiting. Socket accept, connect, transfer and cloud processing run on worker threads,
 * which hand results to the UI thread through runOnUiThread or the inherited progress and message
 * helpers. The chosen Bluetooth partner is the piece of activity state shared between the device
 * dialogs and the connecting thread.
 */
package org.calteza.checkpoint;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The public click methods take a View so they can serve as button handlers. Each one starts one
 * synchronization path, and the path then continues through the dialogs, callbacks and threads
 * below.
 */
public class SynchronizeActivity extends BaseActivity {
	
	/**
	 * The listener publishes this UUID in its RFCOMM service record, and the sender asks the
	 * partner for the same UUID. Both devices must therefore carry the same value for a connection
	 * to be found.
	 */
	protected final String MY_UUID_STRING =    "499e81a7-50e3-46db-b66f-ab45d8c6b48d";
	protected final UUID MY_UUID = UUID.fromString(MY_UUID_STRING);
	
	/**
	 * Name stored in the service record created by listenUsingRfcommWithServiceRecord; the
	 * connecting side finds the record by MY_UUID.
	 */
	protected final String SERVICE_NAME = "Checkpoint app synchronization";
	
	// how many bytes to read from BT socket at a time
	static final int BT_BUFFER_SIZE = 1024;
	
	private static final int REQUEST_CODE_DBX_IMPORT = 2222;
	private static final int REQUEST_CODE_DBX_EXPORT = 3333;
	private static final int REQUEST_CODE_DBX_IMPORT_EXPORT = 4444;
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each must
	 * differ from the others.
	 */
	private static final int REQUEST_CODE_ENABLE_BT_TO_REQUEST = 5555;
	private static final int REQUEST_CODE_ENABLE_BT_TO_LISTEN = 5556;
	private static final int REQUEST_CODE_DISCOVER_ME = 5557;
	
	/**
	 * Permission request codes. Once the user grants the permission, onRequestPermissionsResult
	 * resumes the step tied to that code.
	 */
	private static final int REQUEST_PERMISSION_READ_FILE = 6001;
	private static final int REQUEST_PERMISSION_WRITE_FILE = 6002;
	private static final int REQUEST_PERMISSION_READ_AND_WRITE_FILE = 6003;

	private static final int REQUEST_PERMISSION_BLUETOOTH_SEND = 6004;
	private static final int REQUEST_PERMISSION_BLUETOOTH_RECEIVE = 6005;
	private static final int REQUEST_PERMISSION_BLUETOOTH_RECEIVE_ENABLE_BT = 6006;
	private static final int REQUEST_PERMISSION_BLUETOOTH_MAKE_ME_DISCOVERABLE = 6007;
	private static final int REQUEST_PERMISSION_BLUETOOTH_TURN_DISCOVERY_OFF = 6008;

	/**
	 * Overwritten by every getBluetoothAdapter call; the code here obtains the adapter through
	 * that method rather than reading this field.
	 */
	private BluetoothAdapter mBtAdapter; // remember the Bluetooth adapter
	
	/**
	 * Created once the discoverable request returns; this thread owns the server socket while
	 * waiting for a sender.
	 */
	BluetoothListenerThread mBtListenerThread = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Checkpoint", "Sync.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_synchronize);
		
		setupActionBar();
	}

	// don't need the syncronize option
	@Override
	protected void modifyOptionsMenu(Menu menu) {
		super.modifyOptionsMenu(menu);
		menu.removeItem(R.id.action_synchronize);
	}
	
	/**
	 * Only a custom folder needs a storage permission; the default app-specific external folder is
	 * written without one. While the request is pending, this returns, and
	 * onRequestPermissionsResult calls writeCheckinsToFile once the permission is granted.
	 */
	public void clickWriteCheckinsToFile(View view) {
		Log.d("Checkpoint", "Sync.exportCheckinData");
		if (Util.prefCustomSyncFolder(this)) {
			// custom file folder -> need to ask for permission to write there
			if (! Util.checkPermission(this,
					                   Manifest.permission.WRITE_EXTERNAL_STORAGE,
					                   true,
					                   REQUEST_PERMISSION_WRITE_FILE))
				return; // if permission is not already granted, the system will ask for it and we will get called back
		}
		writeCheckinsToFile();
	}

	
	public void writeCheckinsToFile() {
		// Export and import share one file, so an existing file may hold check-ins from other
		// devices. The dialog lets the user overwrite it or merge it in first.
		if (inputFileExists()) {
			// old input file exists
			showOverwriteDialog();
		}
		else {
			// file doesn't exist or folder is inaccessible
			doExport();
		}
	}
	
	public boolean inputFileExists() {
		// figure out if the file exists in the folder where we'll search for the import file,
		// which is also where we write the export
		try {
			// getImportFile throws only when a custom folder is chosen but its path is empty. That
			// case returns false, so doExport runs and reports the same error in its toast.
			File importFile = getImportFile();
			return importFile.exists();
		}
		catch (IOException e) {
			return false;
		}
	}
	
	public void doExport() {
		Log.d("Checkpoint", "Sync.doExport");
		PrintWriter w;
		int count = 0;
		try {
			// writeExport closes the writer itself, so the close below has no further effect
			// because a second close on a PrintWriter does nothing. Any failure, including the
			// checkError test, ends in the error toast.
			w = getExportWriter();
			count = writeExportWithProgressDialog(w);
			w.close();
			Toast.makeText(this, "Wrote export file with " + count + " check-ins", Toast.LENGTH_LONG).show();
		}
		catch (Exception e) {
			Toast.makeText(this, "Error writing export file: " + e, Toast.LENGTH_LONG).show();
		}
	}
	
	protected PrintWriter getExportWriter()
	throws IOException
	{
		// new FileOutputStream truncates an existing file, so this replaces the previous contents.
		// It throws FileNotFoundException if the folder is missing or cannot be written.
		File folder = getExportDirectory();
		String filename = getResources().getString(R.string.export_import_filename);
		File exportFile = new File(folder, filename);
		FileOutputStream fs = new FileOutputStream(exportFile);
		return new PrintWriter(fs);
	}
	
	protected int writeExportWithProgressDialog(PrintWriter w)
	throws IOException
	{
		// display progress dialog during writing
		startProgressDialog("Exporting check-ins", null);
		int nCheckins = writeExport(w);
		stopProgressDialog();
		// PrintWriter keeps write errors, such as a full storage, to itself until asked
		if (w.checkError())
			throw new IOException("the file could not be written in full");
		return nCheckins;
	}

	protected int writeExport(PrintWriter w) {
		int nWritten = 0;
		// Columns 0 to 4 are read by position, so the query must return rider, checkpoint,
		// timestamp text, status and device ID in that order. On an empty cursor moveToFirst is
		// false, the loop body never runs, and 0 is returned with an empty file.
		Cursor cursor = getRiderDatabase().getExportCheckinsCursor();
		for (boolean go = cursor.moveToFirst(); go; go = cursor.moveToNext()) {
			int riderNumber = cursor.getInt(0);
			int checkpointNumber = cursor.getInt(1);
			String timestampString = cursor.getString(2);
			String status = cursor.getString(3);
			String deviceID = cursor.getString(4);
			// The field order must match what readImport expects: rider number, checkpoint number,
			// timestamp text, status, device ID. For example, rider 12 at checkpoint 3 gives a
			// line starting "12,3,". A null column value is written as the text null by string
			// concatenation.
			String line = riderNumber + "," + checkpointNumber + "," + timestampString + "," + status + "," + deviceID;
			w.println(line);
			// Each line is flushed as it is written. On the Bluetooth path this pushes data toward
			// the socket during the loop rather than only at close.
			w.flush();
			nWritten++;
		}
		// Closing here closes the whole stream chain beneath the writer, so callers must not write
		// to w after this returns.
		w.close();
		cursor.close();
		return nWritten;	
	}
	
	protected File getExportDirectory()
	throws IOException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useCustomDir = Util.prefCustomSyncFolder(this);
		// The preference holds a folder path entered by the user. An empty or missing value is an
		// error rather than a fallback to the default folder.
		if (useCustomDir) {
			// get user-supplied folder
			String prefKey = getResources().getString(R.string.pref_key_sync_dir);
			String folderName = prefs.getString(prefKey, "");
			if (folderName == null || folderName.length() == 0)
				throw new IOException("No custom folder was specified");
			return new File(folderName);
		}
		else {
			// get app-specific external folder
			return getApplicationContext().getExternalFilesDir(null);
		}
	}
	
	protected File getImportDirectory()
	throws IOException
	{
		// Import reads the same folder that export writes, which lets a merge read the file and
		// then overwrite it with the combined data.
		return getExportDirectory();
	}
	
	public void clickReadCheckinsFromFile(View view) {
		Log.d("Checkpoint", "Sync.importCheckinData");
		// Reading a custom folder needs READ_EXTERNAL_STORAGE. While that request is pending,
		// onRequestPermissionsResult calls readCheckinsFromFile once it is granted.
		if (Util.prefCustomSyncFolder(this)) {
			// custom file folder -> need to ask for permission to read there
			if (! Util.checkPermission(this,
					                   Manifest.permission.READ_EXTERNAL_STORAGE,
					                   true,
					                   REQUEST_PERMISSION_READ_FILE))
				return;
		}
		readCheckinsFromFile();
	}

	public void readCheckinsFromFile() {
		try {
			LineNumberReader r = getImportReader();
			ArrayList<String> errors = new ArrayList<String>();
			// Lines that fail to parse are collected in errors and skipped. Valid lines are still
			// stored, so a partly bad file is imported as far as it can be.
			ImportResult result = readImportWithProgressDialog(r, errors);
			r.close();
			// The summary toast appears only when no line failed. Otherwise the error dialog
			// replaces it, and its first entry carries the counts.
			if (! reportSyntaxErrors(errors)){
				Toast.makeText(this, "Imported " + result.checkins + " check-ins" +
						" (" + result.newCheckins + " new), rejected " + result.rejected + " as too old",
						Toast.LENGTH_LONG).show();
			}
		}
		catch (FileNotFoundException e) {
			// Raised by FileReader when the shared file does not exist yet. This clause must stay
			// ahead of the general Exception clause, which would otherwise catch it.
			Toast.makeText(this, "There is no file to import", Toast.LENGTH_LONG).show();
		}
		catch (Exception e) {
			Log.e("Checkpoint", "Error on import: " + e);
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	protected LineNumberReader getImportReader()
	throws IOException
	{
		File importFile = getImportFile();
		// FileReader decodes with the platform default charset, the same one the PrintWriter over
		// FileOutputStream used when writing.
		FileReader fr = new FileReader(importFile);
		LineNumberReader r = new LineNumberReader(fr);
		return r;
	}
	protected File getImportFile()
	throws IOException
	{
		File folder = getImportDirectory();
		String filename = getResources().getString(R.string.export_import_filename);
		return new File(folder, filename);
	}

	protected ImportResult readImportWithProgressDialog(LineNumberReader r, List<String> errors) {
		// Called from the UI thread for file imports and from BluetoothReceiverThread for received
		// data.
		startProgressDialog("Reading check-in data", null);
		ImportResult result = readImport(r, errors);
		stopProgressDialog();
		return result;
	}
	
	protected ImportResult readImport(LineNumberReader r, List<String> errors) {
		
		RiderDatabase db = getRiderDatabase();
		// Read once for the whole import, so every line is judged against the same ride-day
		// setting.
		boolean rideDay = Util.isRideDay();
		boolean eof = false; // end-of-file reached
		int checkins = 0; // valid lines found
		int lineNumber = 0; // line number of record being processed
		int newCheckins = 0; // new check-ins (not counting duplicates)
		int rejected = 0; // data ignored as too old
		
		do {
			String line = null;
			try {
				// A read error is logged and leaves line null, so it ends the import exactly like
				// end of file.
				line = r.readLine();
			}
			catch (IOException e) {
				Log.e("Checkpoint", "Error reading check-in file: " + e);
			}
			if (line == null)
				eof = true; // nothing more to read
			else {
				// LineNumberReader counts the lines read so far, so the first line is 1 here. The
				// number appears only in logs and error messages.
				lineNumber = r.getLineNumber();
				Log.d("Checkpoint", "Line " + lineNumber + ": " + line);
				try {
					// Fields beyond the fifth are ignored. Fewer than five fields makes the line
					// an error.
					List<String> data = Util.splitString(line);
					if (data.size() >= 5) {
						String ridnumString = data.get(0);
						String chkptnumString = data.get(1);
						String timestampString =  data.get(2);
						String statusString = data.get(3);
						String deviceIDString = data.get(4);
						// Counted before the fields are parsed, so a five-field line that later
						// fails to parse is included in this total and also listed among the
						// errors.
						checkins++;
						// The duplicate check compares the raw text. A line already in the
						// database is counted, but it is never parsed, stored or checked for age.
						if (! db.alreadyHaveCheckinRaw(ridnumString, chkptnumString, timestampString, statusString)){
							// not a duplicate
							int ridnum = 0;
							try {
								ridnum = Integer.parseInt(ridnumString);
							}
							catch (Exception e) {
								throw new Exception("Invalid rider number");
							}

							int chkptnum = 0;
							try {
								chkptnum = Integer.parseInt(chkptnumString);
							}
							catch (Exception e) {
								throw new Exception("Invalid checkpoint number");
							}

							Date timestamp = null;
							try {
								timestamp = Util.parseTimestamp(timestampString);
							}
							catch (Exception e) {
								throw new Exception("Invalid timestamp");
							}
							
							// Age is checked only for lines that are not duplicates, and a
							// rejected line still counts in checkins.
							if (Util.checkinTooOld(rideDay, timestamp, statusString)){
								// too old to store
								rejected++;
							}
							else {
								// The database call receives the cloud preference, read again for
								// each line, and an empty cloud ID. Only a true result from the
								// insert counts toward newCheckins.
								boolean useCloud = prefUseCloud();
								String cloudID = "";
								boolean inserted = db.insertAndOptionallyPropagateCheckin(ridnum, chkptnum,
										timestamp, statusString, deviceIDString, useCloud, cloudID);
								if (inserted){
									newCheckins++;
								}
							}
						}
					}
					else {
						throw new Exception("Not enough data");
					}
				}
				catch (Exception e) {
					Log.e("Checkpoint","Error reading line # " + lineNumber);
					// The exception message becomes the text the user sees, for example "Line # 4:
					// Invalid timestamp".
					errors.add("Line # " + lineNumber + ": " + e.getMessage());
				}
			}
		} while (! eof);

		if (errors.size() > 0){
			// the number of checkins read is relevant for diagnosing syntax errors, so add it as the head entry in errors
			errors.add(0, "Number of valid check-ins: " + checkins + ", " + newCheckins + " with new data");
		}
		// Example: a 10-line file with 3 lines already stored, 2 too old and 5 inserted gives
		// checkins 10, newCheckins 5 and rejected 2.
		return new ImportResult(checkins, newCheckins, rejected);
	}
	
	public void clickReadWriteToFromFile(View view){
		// read file, write new check-ins to database, then write file again
		Log.d("Checkpoint", "Sync.importAndExportCheckinData");
		// Only WRITE_EXTERNAL_STORAGE is checked here. Once it is granted,
		// onRequestPermissionsResult runs doImportAndExport.
		if (Util.prefCustomSyncFolder(this)) {
			// custom file folder -> need to ask for permission to read and write there
			if (! Util.checkPermission(this,
					                   Manifest.permission.WRITE_EXTERNAL_STORAGE,
					                   true,
					                   REQUEST_PERMISSION_READ_AND_WRITE_FILE))
				return;
		}
		doImportAndExport();
	}
	
	public void doImportAndExport(){
		try {
			// The file is read completely and closed before the export writer truncates the same
			// file, so the merge must keep this order.
			LineNumberReader r = getImportReader();
			ArrayList<String> errors = new ArrayList<String>();
			ImportResult result = readImportWithProgressDialog(r, errors);
			r.close();
			// A bad line stops the merge here, before the export, so the file keeps its old
			// contents for the user to correct. Check-ins from the good lines are already in the
			// database.
			if (reportSyntaxErrors(errors)){
				// display alert to user
				return;
			}
			try {
				PrintWriter w = getExportWriter();
				int count = writeExportWithProgressDialog(w);
				w.close();
				Toast.makeText(this, "Imported " + result.checkins + " check-ins" + " (" + result.newCheckins + " new, "+result.rejected + " rejected as too old), " +
						"and then exported a total of " + count + " check-ins", Toast.LENGTH_LONG).show();
			}
			catch (Exception e) {
				Toast.makeText(this, "Imported " + result.checkins + " check-ins, but there was an error writing export file: " + e,
						Toast.LENGTH_LONG).show();
			}
		}
		catch (FileNotFoundException e) {
			// There is no file to merge with, so the user is asked whether to export only the
			// local check-ins.
			showExportDialog();
		}			
		catch (Exception e) {
			Log.e("Checkpoint", "Error on import: " + e);
			Toast.makeText(this, "Error importing data: " + e.toString(), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Counts returned by readImport. checkins includes duplicates and lines rejected as too old.
	 */
	public class ImportResult {
		public ImportResult(int checkins, int newCheckins, int rejected){
			this.checkins = checkins;
			this.newCheckins = newCheckins;
			this.rejected = rejected;
		}
		public int checkins; // number of check-ins read from import file
		public int newCheckins; // number of new (not duplicate) check-ins
		public int rejected; // check-ins rejected as too old
	}
	
	
	/**
	 * Alert user that import file exists, ask whether they want to overwrite it or merge in the new data
	 */
	protected void showOverwriteDialog() {
		// Overwrite exports at once, merge reads the file before exporting, and cancel leaves the
		// file untouched.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_overwrite);
		builder.setMessage(R.string.dialog_msg_overwrite);
		builder.setPositiveButton(R.string.dialog_button_overwrite, new ExportDialogListener());
		builder.setNeutralButton(R.string.dialog_button_merge, new MergeDialogListener());
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	/**
	 * Used by both the overwrite dialog and the confirm-export dialog; both end in a plain export.
	 */
	public class ExportDialogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			doExport();
		}
	}
	/**
	 * Merge reads the existing file into the database and then exports everything, including what
	 * was just read.
	 */
	public class MergeDialogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			doImportAndExport();
		}
	}
	
	/**
	 * Shown when a merge finds no file. OK writes a new file from local data only.
	 */
	protected void showExportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_confirm);
		builder.setMessage(R.string.dialog_msg_confirm_export);
		builder.setPositiveButton(R.string.dialog_button_ok, new ExportDialogListener());
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	/**
	 * Display list of errors to user, if any
	 * @param errors - list of errors; if empty, nothing happens
	 * @return true if errors were reported, false if the list was empty
	 */
	protected boolean reportSyntaxErrors(List<String> errors){
		if (errors.size() == 0)
			return false;
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// The errors are shown as a scrolling list, because an import can report one entry per bad
		// line plus the count summary at the top.
		View dialogContentView = getLayoutInflater().inflate(R.layout.dialog_with_list, null);
		b.setTitle("Errors in text file");
		ListView lv = dialogContentView.findViewById(R.id.dialog_list);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, errors);
		lv.setAdapter(arrayAdapter);
		b.setView(dialogContentView);
		AlertDialog dialog = b.create();
		dialog.show();
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d("Checkpoint", "Synch.onActivityResult, request code = " + requestCode);
		// Each Bluetooth code resumes the step that launched the system activity; other codes go
		// to the base class.
		switch (requestCode) {
		case REQUEST_CODE_ENABLE_BT_TO_REQUEST:
			Log.d("Checkpoint","Back from request to enable BT for sending");
			if (resultCode == RESULT_OK){
				// bluetooth enabled
				Log.d("Checkpoint","Bluetooth has now been enabled");
				findBluetoothPartner();
			}
			else
				Log.d("Checkpoint","Bluetooth still not enabled");
			break;
		case REQUEST_CODE_ENABLE_BT_TO_LISTEN:
			if (resultCode == RESULT_OK){
				// bluetooth enabled
				Log.d("Checkpoint","Bluetooth has now been enabled");
				advertiseAndListen();
			}
			else
				Log.d("Checkpoint","Bluetooth still not enabled");
			break;
		case REQUEST_CODE_DISCOVER_ME:
			// The discoverable request returns a duration or a cancel code. Listening starts in
			// either case, because resultCode is not checked here.
			listenForBluetoothConnection();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	
	public void clickImportCloudData(View view)
	{
		// Checked before the request is made; the alert is posted through runOnUiThread.
		if (! Util.isInternetConnection(this)){
			// no real Internet connection
			runOnUiThread(new Util.UIAlert(this, null, "You must connect to the Internet before you can receive data" +
					" from the cloud"));
			return;
		}
		Requester requester = new Requester(this);
		// Requester carries out the snapshot request, and its result reaches
		// ReadCloudDataRequestCallback.
		requester.doRequest(null,
				new FirebaseConnector.SnapshotRequestPerformer(),
				new ReadCloudDataRequestCallback(),
				"Obtaining data from cloud ...",
				false);
	}
	
	// called after the request for the cloud snapshot has completed
	protected class ReadCloudDataRequestCallback implements Requester.RequesterCallback {

		/**
		 * Only the result is examined. A null result and a result that is not a map both lead to
		 * the failure toast.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void processResponse(Object result, Exception error, boolean isCancelled) {
			Map<String, Object> cloudCheckinsMap = null;
			try {
				cloudCheckinsMap = (Map<String, Object>) result;
			}
			catch (ClassCastException cce){
				Log.e("Checkpoint", "Error on Firebase sync: " + cce);
				cloudCheckinsMap = null;
			}
			
			if (cloudCheckinsMap == null){
				Toast.makeText(getActivity(), "Could not receive data from cloud", Toast.LENGTH_LONG).show();
				return;
			}
			// got cloud data
			// put the processing in another thread so the UI thread isn't blocked
			Thread t = new ImportFromCloudThread(cloudCheckinsMap);
			t.start();
		}
		
		protected SynchronizeActivity getActivity(){
			return SynchronizeActivity.this;
		}
	}
	
	/*
	 * Thread to process importing of data that has been received from the cloud
	 * It may be lengthy so processing is done in a separate thread
	 */
	public class ImportFromCloudThread extends Thread implements FirebaseMapCloudSnapshot.CheckinCallback {
		
		/**
		 * The raw snapshot as received; it is wrapped in FirebaseMapCloudSnapshot when run starts.
		 */
		protected Map<String, Object> mCloudSnapshotMap;
		/**
		 * These counters are changed only through processCheckin and read after the iteration
		 * ends.
		 */
		protected int mNumCheckinsFromFirebase;
		protected int mNumNewCheckinsFromFirebase;
		protected int mNumRejectedCheckins;

		public int getNumCheckinsFromFirebase() {
			return mNumCheckinsFromFirebase;
		}
		public int getNumNewCheckinsFromFirebase() {
			return mNumNewCheckinsFromFirebase;
		}
		public int getNumRejectedCheckins() {
			return mNumRejectedCheckins;
		}
		public void incNumCheckinsFromFirebase() {
			mNumCheckinsFromFirebase++;
		}
		public void incNumNewCheckinsFromFirebase() {
			mNumNewCheckinsFromFirebase++;
		}
		public void incNumRejectedCheckins() {
			mNumRejectedCheckins++;
		}
		public void initNumCheckinsFromFirebase() {
			mNumCheckinsFromFirebase = 0;
		}
		public void initNumNewCheckinsFromFirebase() {
			mNumNewCheckinsFromFirebase = 0;
		}
		public void initNumRejectedCheckins() {
			mNumRejectedCheckins = 0;
		}
		public ImportFromCloudThread(Map<String, Object>cloudCheckinsMap){
			mCloudSnapshotMap = cloudCheckinsMap;
		}
		@Override
		public void run() {
			// The counters are reset at the start of run, so the totals describe this import only.
			initNumCheckinsFromFirebase();
			initNumNewCheckinsFromFirebase();
			initNumRejectedCheckins();
			FirebaseMapCloudSnapshot cloudCheckinsMap = new FirebaseMapCloudSnapshot(mCloudSnapshotMap);
			try {
				// The iteration calls processCheckin through this callback. An exception stops the
				// iteration, but the counts gathered up to that point are still reported.
				cloudCheckinsMap.iterateCheckins(this);
			}
			catch (Exception ex){
				Log.e("Checkpoint", "Error when importing from cloud: " + ex);
			}
			// notify user how many checkins were received from the cloud
			String message = "Received " + getNumCheckinsFromFirebase() + " check-ins" + " (" + getNumNewCheckinsFromFirebase() + " new), " + " rejected " + getNumRejectedCheckins() + " as too old";
			SynchronizeActivity activity = getActivity();
			// A toast must be shown on the UI thread, so the message is posted there from this
			// worker thread.
			activity.runOnUiThread(new Util.UIToast(activity,  message));
		}

		@Override
		public void processCheckin(String cloudID, int chkptnum, int ridnum, String status, Date timestamp, String deviceID) {
			Log.d("Checkpoint", "Got checkin @ " + chkptnum + " for " + ridnum + " of " + status);
			// Unlike the file import, a cloud check-in that is too old is counted only as rejected
			// and not in the received total.
			boolean tooOld = Util.checkinTooOld(Util.isRideDay(), timestamp, status);
			if (tooOld){
				incNumRejectedCheckins();
				return;
			}
			incNumCheckinsFromFirebase();
			// A true result is counted as a new check-in.
			boolean inserted = FirebaseConnector.propagateCreatedCheckin(cloudID, getActivity(),
					ridnum, chkptnum, timestamp, status, deviceID);
			if (inserted)
				incNumNewCheckinsFromFirebase();
		}
		
		protected SynchronizeActivity getActivity(){
			return SynchronizeActivity.this;
		}
		
	} // end ImportFromCloudThread 
	
	public void clickExportCloudData(View view) {
		if (! Util.isInternetConnection(this)){
			// no real Internet connection
			runOnUiThread(new Util.UIAlert(this, null, "You must connect to the Internet before you can sync data" +
					" with the cloud"));
			return;
		}
		
		Requester requester = new Requester(this);
		// The same snapshot is fetched as for import. Here it is used to find local check-ins
		// whose cloud IDs the snapshot does not contain.
		requester.doRequest(null,
				new FirebaseConnector.SnapshotRequestPerformer(),
				new ExportToCloudDataRequestCallback(),
				"Obtaining data from cloud ...",
				false);
	}
	
	protected class ExportToCloudDataRequestCallback implements Requester.RequesterCallback {

		/**
		 * Same checks as ReadCloudDataRequestCallback: a null or non-map result ends with the
		 * failure toast, and otherwise ExportToCloudThread does the work.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void processResponse(Object result, Exception error, boolean isCancelled) {
			Map<String, Object> cloudCheckinsMap = null;
			try {
				cloudCheckinsMap = (Map<String, Object>) result;
			}
			catch (ClassCastException cce){
				Log.e("Checkpoint", "Error on Firebase sync: " + cce);
				cloudCheckinsMap = null;
			}
			
			if (cloudCheckinsMap == null){
				Toast.makeText(getActivity(), "Could not receive data from cloud", Toast.LENGTH_LONG).show();
				return;
			}
			// got cloud data
			// put the processing in another thread so the UI thread isn't blocked
			Thread t = new ExportToCloudThread(cloudCheckinsMap);
			t.start();
		}
		
		protected SynchronizeActivity getActivity(){
			return SynchronizeActivity.this;
		}
	}

	// thread to process ExportToCloud data received from the cloud
	// it may be lengthy so we do it in a separate thread
	public class ExportToCloudThread extends Thread {
		
		/**
		 * Only the keys are used, as the set of cloud IDs already present in the cloud.
		 */
		protected Map<String, Object> mCloudSnapshotMap;
		
		public ExportToCloudThread(Map<String, Object> cloudSnapshotMap){
			mCloudSnapshotMap = cloudSnapshotMap;
		}
		
		@Override
		public void run() {
			int nWritten = 0;
			// Same query as the file export; column 5 adds the check-in's cloud ID.
			Cursor cursor = getRiderDatabase().getExportCheckinsCursor();
			boolean netDisconnected = false;
			Exception error = null;
			try {
				for (boolean go = cursor.moveToFirst(); go; go = cursor.moveToNext()) {
					int riderNumber = cursor.getInt(0);
					int checkpointNumber = cursor.getInt(1);
					String timestampString = cursor.getString(2);
					String status = cursor.getString(3);
					String deviceID = cursor.getString(4);
					String cloudID = cursor.getString(5);
					boolean hasCloudID = cloudID != null && cloudID.length() > 0;
					// A row is rewritten only when it has a non-empty cloud ID that is missing
					// from the snapshot. Rows without an ID and rows already in the cloud are left
					// alone.
					boolean alreadyInCloud = lookupCloudIdInSnapshot(cloudID, mCloudSnapshotMap);
					
					// Connectivity is checked for each row, but it only turns on the warning; the
					// loop keeps going.
					if (! Util.isInternetConnection(getActivity()))
						netDisconnected = true;
					
					if (hasCloudID && (! alreadyInCloud)) {
						Date timestamp;
						try {
							// A bad timestamp skips only this row. Any other exception ends the
							// whole loop through the outer catch.
							timestamp = Util.parseTimestamp(timestampString);
							int created = rewriteToCloud(cloudID, riderNumber, checkpointNumber, timestamp,
									status, deviceID);
							// A row counts only when updateCloudID changed at least one local row.
							if (created > 0)
								nWritten++;
						}
						catch (ParseException e) {
							Log.e("Checkpoint", "Could not parse timestamp for checkin with cloud ID " + cloudID);
						}
					}
				}
			}
			catch (Exception e){
				// report whatever was written before the error, and the error
				Log.e("Checkpoint", "Export to cloud stopped: " + e);
				error = e;
			}
			// The cursor is closed before the message is built, whether the loop ended normally or
			// through an exception.
			cursor.close();
			// Example: 3 rows rewritten while the network dropped midway gives "Warning: Internet
			// disconnected during sync" on the first line and "Attempted to write 3 checkins to
			// cloud" on the second.
			String message = "Attempted to write " + nWritten + " checkins" + " to cloud";
			if (netDisconnected)
				message = "Warning: Internet disconnected during sync" + "\n" + message;					
			if (error != null)
				message = message + "\n" + "Stopped early by an error: " + error;
			getActivity().runOnUiThread(new Util.UIToast(getActivity(), message));
		}
		
		protected boolean lookupCloudIdInSnapshot(String cloudId, Map<String, Object>cloudSnapshot){
			// return true if this cloudID already appears in the snapshot, which means we don't need to export this checkin
			return cloudSnapshot.containsKey(cloudId);
		}
		
		protected int rewriteToCloud(String previousCloudID, int riderNumber, int checkpointNumber,
				Date timestamp, String status, String deviceID){
			// here we have to create a new cloud checkin and delete the old one
			String newCloudID = FirebaseConnector.insertCheckin(riderNumber, checkpointNumber, timestamp,
					status, deviceID);
			Log.d("Checkpoint", "New cloud ID = " + newCloudID);
			// Order matters: the new cloud entry exists and the local row points to it before the
			// old entry is deleted.
			int rowsAffected = getRiderDatabase().updateCloudID(previousCloudID, newCloudID);
			Log.d("Checkpoint", "Updated " + rowsAffected + " rows, changing ID from " + previousCloudID + " to " + newCloudID);
			FirebaseConnector.deleteCheckin(previousCloudID);
			// Returns the number of local rows updated, not the number of cloud writes; 0 means no
			// local row held the previous ID.
			return rowsAffected;
		}
		protected SynchronizeActivity getActivity(){
			return SynchronizeActivity.this;
		}
	}
	
	public BluetoothAdapter getBluetoothAdapter(){
		// Fetched fresh on each call and cached in mBtAdapter. A device without Bluetooth gives a
		// null adapter, which doReceiveBluetooth and doSendBluetooth test for.
		BluetoothManager bluetoothManager =
				(BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = bluetoothManager.getAdapter();
		return mBtAdapter;
	}
	
	protected boolean bluetoothSupported(){
		// Asks the package manager for the Bluetooth hardware feature, before any adapter is
		// requested.
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	}
	
	public void turnBluetoothOff(){
		// turn off bluetooth
		Log.d("Checkpoint", "Turning Bluetooth OFF");
		BluetoothAdapter adapter = getBluetoothAdapter();
		try {
			// Without the needed permission the platform throws SecurityException. It is ignored,
			// and Bluetooth stays as it was.
			adapter.disable();
		}
		catch (SecurityException se){
		}
	}
	public void stopBluetoothDiscovery(){
		// turn off bluetooth discovery
		Log.d("Checkpoint", "Turning Bluetooth discovery OFF");
		// Cancelling discovery needs BLUETOOTH_SCAN. When checkPermission returns false, this
		// method returns without cancelling.
		if (! Util.checkPermission(this,
				                   Manifest.permission.BLUETOOTH_SCAN,
				                   false,
				                   REQUEST_PERMISSION_BLUETOOTH_TURN_DISCOVERY_OFF))
			return;
		else
			doStopBluetoothDiscovery();
	}
	public void doStopBluetoothDiscovery(){
		BluetoothAdapter adapter = getBluetoothAdapter();
		try {
			adapter.cancelDiscovery();
		}
		catch (SecurityException se){
		}
	}	

	public void clickReceiveBluetooth(View view){
		Log.d("Checkpoint","listenBluetooth");
		if (! bluetoothSupported()){
			displayMessage(0, R.string.bt_not_supported);
		}
		// BLUETOOTH_CONNECT is needed before the adapter can be queried or enabled. A pending
		// request resumes through onRequestPermissionsResult calling doReceiveBluetooth.
		if (! Util.checkPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT,
                true,
                REQUEST_PERMISSION_BLUETOOTH_RECEIVE))
			return;
		else
			doReceiveBluetooth();
	}
	public void doReceiveBluetooth(){
		// see if bluetooth is already enabled
		// if so, broadcast our presence and listen for data
		// if not, go through the enable procedure (which was triggered by the user)
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter == null){
			displayMessage(0, R.string.bt_not_supported);
		}
		else {
			Log.d("Checkpoint","Device supports Bluetooth");
			// Enabling uses a second BLUETOOTH_CONNECT check under its own code, so a later grant
			// resumes at enableBluetoothForReceive rather than at the start.
			if (! adapter.isEnabled()){
				// bluetooth is not on
				if (! Util.checkPermission(this,
						                   Manifest.permission.BLUETOOTH_CONNECT,
						                   true,
						                   REQUEST_PERMISSION_BLUETOOTH_RECEIVE_ENABLE_BT))
					return;
				else
					enableBluetoothForReceive();
			}
			else {
				// bluetooth is already enabled
				Log.d("Checkpoint","Bluetooth is already enabled");
				advertiseAndListen();
			}
		} // supports bluetooth
	}

	public void enableBluetoothForReceive(){
		Log.d("Checkpoint","Bluetooth not enabled; asking user to enable it");
		Intent requestEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		try {
			// The answer arrives in onActivityResult under REQUEST_CODE_ENABLE_BT_TO_LISTEN, which
			// continues with advertiseAndListen when the user agreed.
			startActivityForResult(requestEnable, REQUEST_CODE_ENABLE_BT_TO_LISTEN);
		}
		catch (SecurityException e){
		}
	}

	protected void advertiseAndListen(){
		// Becoming discoverable needs BLUETOOTH_ADVERTISE. A later grant makes
		// onRequestPermissionsResult call makeMeDiscoverable directly.
		if (! Util.checkPermission(this,
				                   Manifest.permission.BLUETOOTH_ADVERTISE,
				                   true,
					               REQUEST_PERMISSION_BLUETOOTH_MAKE_ME_DISCOVERABLE))
			return;
		else
			makeMeDiscoverable();
	}

	public void makeMeDiscoverable(){
		try {
			// The system dialog asks the user to make this device visible. Its result under
			// REQUEST_CODE_DISCOVER_ME starts the listener thread.
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE),
					REQUEST_CODE_DISCOVER_ME);
		}
		catch (SecurityException e){
		}
	}

	protected void listenForBluetoothConnection(){
		// The thread's constructor opens the server socket on the current thread; accept then
		// blocks on the new thread.
		mBtListenerThread = new BluetoothListenerThread();
		mBtListenerThread.start();
	}

	protected class BluetoothListenerThread extends Thread {
		
		/**
		 * Null when creating the server socket failed.
		 */
		private BluetoothServerSocket mServerSocket;
	
		public BluetoothListenerThread(){
			BluetoothAdapter adapter = getBluetoothAdapter();
			BluetoothServerSocket ss = null;
			try {
				// Registers MY_UUID under SERVICE_NAME, so a sender using the same UUID can find
				// this listener.
				ss = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, MY_UUID);
			}
			catch (SecurityException e){
			}
			catch (IOException e){
				Log.d("Checkpoint","Error creating listener socket:" + e);
			}
			mServerSocket = ss;
		}
		
		public void run(){
			BluetoothSocket socket = null;
			// wait until a connection has been accepted
			do {
				try {
					Log.d("Checkpoint","BT listening ...");
					// display progress dialog while waiting for incoming connection
					// provide cancel listener in case user decides to give up
					startProgressDialog(null, "Listening for Bluetooth connection ...", new CancelBluetoothListener(mServerSocket));
					// accept blocks until a sender connects or the server socket is closed, for
					// instance by the cancel listener. A close makes it throw, which ends the
					// thread below.
					socket = mServerSocket.accept();
				} catch (IOException e) {
					Log.d("Checkpoint","Error on accept: " + e);
					try {
						mServerSocket.close();
					}
					catch (IOException ee){
					}
					// Any failure or cancellation while waiting ends the receive attempt and
					// switches Bluetooth off.
					turnBluetoothOff();
					return;
				}
				finally {
					// Called on every path, including the early return, so the waiting dialog is
					// taken down.
					stopProgressDialog();
				}
			} while (socket == null);
			
			// received management connection
			Log.d("Checkpoint","Received a Bluetooth request");
			// Reading happens on a separate receiver thread, and this listener thread ends after
			// handing the socket over.
			listenForBluetoothCheckinData(socket);
		}
		
		/**
		 * Closing the server socket makes a blocked accept fail, which ends run through its error
		 * path.
		 */
		public void cancel(){
			try {
				mServerSocket.close();
			}
			catch (IOException e) {
				Log.d("Checkpoint","Error closing BT socket: " + e);
			}
		}
	} // class BluetoothListenerThread

	/**
	 * Start thread that runs after the other phone has connected to the BT socket, to receive its data
	 */
	public void listenForBluetoothCheckinData(BluetoothSocket socket){
		BluetoothReceiverThread t = new BluetoothReceiverThread(socket);
		t.start();
	}

	// read data chunk-by-chunk, concatenating buffers until we get a chunk that's not full
	protected ByteArrayInputStream getBtBufferInputStream(InputStream inputStream)
	throws IOException
	{
		// Reading stops only when read returns 0 or -1 or throws. A short read is kept and the
		// loop reads again, so the stream must end, as it does when the sender closes its socket.
		List<byte[]>chunks = new ArrayList<byte[]>();
		while (true) {
			byte[]buffer = new byte[BT_BUFFER_SIZE];
			int nBytes = 0;
			try {
				// An IOException leaves nBytes at 0, which ends the loop with whatever was
				// gathered so far.
				nBytes = inputStream.read(buffer);
			}
			catch (IOException e){
				Log.d("Checkpoint", "Error reading Bluetooth data: " + e);
			}
			
			if (nBytes == BT_BUFFER_SIZE)
				chunks.add(buffer);
			else if (nBytes > 0) {
				// A short read is copied into an array of exact size, so concatenateChunks can use
				// each chunk's length as its byte count. Example: 2500 bytes read as 1024, 1024
				// and 452 give three chunks of those lengths.
				byte[] partialBuffer = new byte[nBytes];
				for (int j = 0; j < nBytes; j++)
					partialBuffer[j] = buffer[j];
				chunks.add(partialBuffer);
			}
			else {
				break;
			}
		}
		
		return new ByteArrayInputStream(concatenateChunks(chunks));
	}

	// concatenate chunks of data received from Bluetooth into single buffer
	protected byte[] concatenateChunks(List<byte[]> chunks){
		// Two passes: the first sums the chunk lengths to size the result, and the second copies
		// each chunk at the running offset. For chunks of 1024, 1024 and 452, the copies start at
		// 0, 1024 and 2048 in a 2500-byte array.
		int totalRead = 0;
		for (byte[] chunk: chunks){
			totalRead += chunk.length;
		}
		
		Log.d("Checkpoint", "# bytes read: " + totalRead);
		byte[] result = new byte[totalRead];
		int totalBytes = 0;
		for (byte[] chunk: chunks){
			int nToCopy = chunk.length;
			for (int j = 0; j < nToCopy; j++)
				result[totalBytes+j] = chunk[j];
			totalBytes += nToCopy;
		}
		return result;
	}

	/**
	 * Given to the progress dialog as its cancel action; closing the server socket unblocks accept
	 * in BluetoothListenerThread.
	 */
	public class CancelBluetoothListener implements Runnable {
		private BluetoothServerSocket mServerSocket;
		public CancelBluetoothListener(BluetoothServerSocket socket){
			mServerSocket = socket;
		}

		@Override
		public void run() {
			try {
				// Covers a listener whose server socket was never created.
				if (mServerSocket != null) {
					mServerSocket.close();
				}
			} catch (IOException e) {
				Log.d("Checkpoint", "Error while closing BT server socket in response to cancel: " + e);
			}
		}
	}
	
	protected class BluetoothReceiverThread extends Thread {
		protected BluetoothSocket mSocket;
		protected InputStream mInputStream;
		protected OutputStream mOutputStream;
		
		public BluetoothReceiverThread(BluetoothSocket socket){
			Log.d("Checkpoint","BluetoothReceiverThread constructor");
			mSocket = socket;
			// The streams stay null if getting them fails; the thread is still created.
			InputStream iStream = null;
			OutputStream oStream = null;
			
			// get the streams associated with the socket
			try {
				iStream = socket.getInputStream();
				oStream = mSocket.getOutputStream();
			}
			catch (IOException e){
				Log.d("Checkpoint","Error getting BT streams: " + e);
			}	
			mInputStream = iStream;
			mOutputStream = oStream;
		}
		
		public void run(){
			Log.d("Checkpoint","BluetoothReceiverThread.run");
			
			// read all the bytes in the input stream; they should be Checkpoint check-in data
			try {
				// Blocks until the sender closes its side, because the whole payload is gathered
				// before any line is parsed.
				ByteArrayInputStream input = getBtBufferInputStream(mInputStream);
				// InputStreamReader uses the default charset, matching the default-charset
				// OutputStreamWriter that sendSyncData builds on the sending side.
				LineNumberReader r = new LineNumberReader(new InputStreamReader(input));
				ArrayList<String> errors = new ArrayList<String>();
				ImportResult result = readImportWithProgressDialog(r, errors);
				// Zero check-ins gives the "Didn't get anything" title, for example when the
				// sender closed without data. Line errors are collected but not shown here.
				displayMessage(result.checkins == 0 ? "Didn't get anything" : "Transfer successful",
						"Received " + result.checkins + " check-ins (" + result.newCheckins + " new), rejected "
						+ result.rejected + " as too old");
			}
			catch (IOException ie){
				Log.d("Checkpoint", "Error reading Bluetooth data: " + ie);
			}
			finally {
				// The socket is closed and Bluetooth switched off whether the transfer succeeded
				// or not.
				try {
					mSocket.close();
				}
				catch (IOException ioe) {
					Log.d("Checkpoint", "Error closing Bluetooth socket for receiving: " + ioe);
				}
				turnBluetoothOff();
			}
		}
		
	}

	public void clickSendBluetooth(View view){
		Log.d("Checkpoint","syncBluetooth");
		if (! bluetoothSupported()){
			displayMessage(0, R.string.bt_not_supported);
		}
		// Same permission as receiving; a pending request resumes through
		// onRequestPermissionsResult calling doSendBluetooth.
		if (! Util.checkPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT,
                true,
                REQUEST_PERMISSION_BLUETOOTH_SEND))
			return;
		else
			doSendBluetooth();
	} 
	
	public void doSendBluetooth(){
		// see if bluetooth is already enabled
		// if so, look for a partner to send data to
		// if not, go through the enable procedure (which was triggered by the user)
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter == null){
			displayMessage(0, R.string.bt_not_supported);
		}
		else {
			Log.d("Checkpoint","Device supports Bluetooth");
			if (! adapter.isEnabled()){
				// bluetooth is not on
				Log.d("Checkpoint","Bluetooth not enabled; asking user to enable it");
				Intent requestEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				try {
					// The answer arrives in onActivityResult under
					// REQUEST_CODE_ENABLE_BT_TO_REQUEST, which goes on to findBluetoothPartner
					// once Bluetooth is enabled.
					startActivityForResult(requestEnable, REQUEST_CODE_ENABLE_BT_TO_REQUEST);
				}
				catch (SecurityException e){
				}
			}
			else {
				// bluetooth is already enabled
				Log.d("Checkpoint","Bluetooth is already enabled");
				findBluetoothPartner();
			}
		} // supports bluetooth
	}

	protected void findBluetoothPartner(){
		BluetoothAdapter adapter = getBluetoothAdapter();
		// find paired bluetooth devices
		Set<BluetoothDevice> pairedBTdevices = adapter.getBondedDevices();

		// With no bonded devices this goes straight to discovery. Otherwise the user picks from
		// the bonded devices and can still start discovery from that dialog.
		if (pairedBTdevices == null || pairedBTdevices.size() == 0){
			// no pre-paired devices
			Log.d("Checkpoint","No pre-paired Bluetooth devices available");
			doBluetoothDiscovery();
		}
		else {
			// show list of paired devices, with option to look for more
			showKnownPartners(pairedBTdevices);
		}	
	}
	
	/**
	 * Wrapper class to relate a BluetoothDevice to a string representation
	 *
	 */
	protected class BTdeviceListElement {
		private BluetoothDevice mDevice;
		
		BTdeviceListElement(BluetoothDevice device){mDevice = device;}
		
		public String toString() {
			// ArrayAdapter shows each element through toString, so the list displays the device
			// name.
			return mDevice.getName();
		}
		
		public BluetoothDevice getDevice(){
			return mDevice;
		}
	}
	
	/**
	 * Create dialog box to display list of paired BT devices. Put buttons for Cancel and Discover.
	 * 
	 * @param pairedBTdevices - paired BT devices
	 */
	protected void showKnownPartners(Set<BluetoothDevice> pairedBTdevices){
		
		// Wrapped so the adapter can show names while the click listener gets the BluetoothDevice
		// back by position.
		final List<BTdeviceListElement> deviceList = new ArrayList<BTdeviceListElement>();

		for (BluetoothDevice device: pairedBTdevices){
			deviceList.add(new BTdeviceListElement(device));
		}
		final ArrayAdapter<BTdeviceListElement> arrayAdapter = new ArrayAdapter<BTdeviceListElement>(this,
				android.R.layout.simple_list_item_1, deviceList);
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.dialog_title_bt_partner));
		// Picking an entry goes through BTDeviceDialogListener, which stores the device and starts
		// connecting.
		b.setAdapter(arrayAdapter, new BTDeviceDialogListener(arrayAdapter));
		b.setNegativeButton(R.string.dialog_button_cancel, new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling the partner choice also switches Bluetooth off.
						turnBluetoothOff();
					}
				});
		
		b.setNeutralButton(R.string.dialog_button_bt_discover, new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the discovery dialog, which lists devices found nearby instead of
						// bonded ones.
						doBluetoothDiscovery();
					}
				});
		b.setOnDismissListener(new
				DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Log.d("Checkpoint","Dismissed BT partner dialog");
					}
				});		
		// Not cancelable, so the dialog closes only through a list choice or one of its buttons.
		b.setCancelable(false);
		b.show();
	}
	
	// show a dialog listing discovered BT devices, and set up a broadcast receiver
	// that adds devices to it as they are discovered
	protected void doBluetoothDiscovery(){
		BluetoothAdapter adapter = getBluetoothAdapter();
		
		// Starts empty; BTDiscoveryBroadcastReceiver adds each device found while the dialog is
		// open.
		final List<BTdeviceListElement> arrayList = new ArrayList<BTdeviceListElement>();
		final ArrayAdapter<BTdeviceListElement> arrayAdapter = new ArrayAdapter<BTdeviceListElement>(this,
				android.R.layout.simple_list_item_1, arrayList);
		
		final BTDiscoveryBroadcastReceiver receiver = new BTDiscoveryBroadcastReceiver(arrayAdapter);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setAdapter(arrayAdapter, new BTDeviceDialogListener(arrayAdapter));
		b.setCancelable(false);
		b.setTitle("Searching for nearby Bluetooth devices ...");
		b.setNegativeButton(R.string.dialog_button_cancel, new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						turnBluetoothOff();
					}
				});
		
		b.setOnDismissListener(new
				DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Log.d("Checkpoint","Dismissed BT discovery dialog");
						// Every way of closing this non-cancelable dialog reaches this handler.
						// Discovery is stopped and the receiver is unregistered once, matching the
						// single registerReceiver call below.
						stopBluetoothDiscovery();
						unregisterReceiver(receiver);
					}
				});	
		Log.d("Checkpoint","showing dialog box with newly-discovered BT devices");
		b.show();

		// now go through discovery process
		Log.d("Checkpoint","setting up broadcast receiver for discovery");
		// Registered after the dialog is shown and before discovery starts, so the receiver is in
		// place for the first ACTION_FOUND broadcast.
		registerReceiver(
				receiver,
				new IntentFilter(BluetoothDevice.ACTION_FOUND));

		Log.d("Checkpoint","starting BT discovery");
		try {
			// Discovery runs in the background and reports each device as an ACTION_FOUND
			// broadcast.
			adapter.startDiscovery();
		}
		catch (SecurityException se){
			// not allowed
		}
	}

	protected class BTDiscoveryBroadcastReceiver extends BroadcastReceiver {
		protected ArrayAdapter<BTdeviceListElement> mArrayAdapter;
		public BTDiscoveryBroadcastReceiver(ArrayAdapter<BTdeviceListElement> arrayAdapter){
			mArrayAdapter = arrayAdapter;
		}
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// Each found device is appended to the adapter, and the list shown in the open dialog
			// is redrawn.
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d("Checkpoint","Discovered " + device.getName());
				mArrayAdapter.add(new BTdeviceListElement(device));
				mArrayAdapter.notifyDataSetChanged();
			}
		}
	}
	
	// remember which BT device the user selected
	public void setSelectedBTdevice(BluetoothDevice device){
		// Shared between the device dialogs and connectToBluetoothDevice, which reads it when a
		// connection attempt starts.
		mSelectedBTdevice = device;
	}
	
	protected BluetoothDevice mSelectedBTdevice;
	
	public BluetoothDevice getSelectedBTdevice(){
		return mSelectedBTdevice;
	}

	protected class BTDeviceDialogListener implements DialogInterface.OnClickListener {
		private ArrayAdapter<BTdeviceListElement> mArrayAdapter;
		public BTDeviceDialogListener(ArrayAdapter<BTdeviceListElement>arrayAdapter){
			mArrayAdapter = arrayAdapter;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			// with list dialog boxes, "which" relates to the selection, not OK/Cancel/Neutral
			Log.d("Checkpoint","BTDeviceDialogListener: " + which);
			// For list dialogs, which is the item position in the adapter, so it indexes the same
			// list the user saw.
			BluetoothDevice selectedDevice = mArrayAdapter.getItem(which).getDevice();
			Log.d("Checkpoint","User selected device " + selectedDevice.getName());
			setSelectedBTdevice(selectedDevice);
			connectToBluetoothDevice(); // open connection to partner device
		}
	}
	
	protected class BTpartnerDialogOKListener implements DialogInterface.OnClickListener {
		/**
		 * Connects to whichever device setSelectedBTdevice last stored.
		 */
		public void onClick(DialogInterface dialog, int which){
			Log.d("Checkpoint","BTpartnerDialogOKListener, which = " + which);
			connectToBluetoothDevice(); // open connection to partner device
		}
	}

	protected class BTDialogPartnerListener implements DialogInterface.OnClickListener {
		private BluetoothDevice[] mPartnerArray;
		public BTDialogPartnerListener(BluetoothDevice[] deviceArray){
			mPartnerArray = deviceArray;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			Log.d("Checkpoint","BTDialogPartnerListener: " + which);
			// Only records the choice; it does not start a connection.
			setSelectedBTdevice(mPartnerArray[which]);
		}
	}
	
	protected void connectToBluetoothDevice(){
		
		Log.d("Checkpoint","connectToBluetoothDevice");
		
		// Read once here and handed to the thread, so a later selection does not affect this
		// attempt.
		final BluetoothDevice partnerBTdevice = getSelectedBTdevice();

		
		// display a progress dialog to indicate that we're trying to connect to the Bluetooth partner
		startProgressDialog(null, "Attempting to connect via Bluetooth ...");

		// The constructor creates the RFCOMM socket on the current thread; connect runs on the new
		// thread.
		BTconnectThread t = new BTconnectThread(partnerBTdevice);
		t.start();
	}
	
	protected void doSyncRequest(BluetoothSocket socket){
		SyncRequestThread t = new SyncRequestThread(socket);
		t.start();
	}
	
	protected class BTconnectThread extends Thread {
		private BluetoothSocket mSocket;
		protected BluetoothDevice mRemoteBTdevice;
		
		public BTconnectThread(BluetoothDevice device){
			mRemoteBTdevice = device;
			BluetoothSocket s = null;
			try {
				// The socket finds the partner's service record by MY_UUID, the UUID the listening
				// device registered.
				s = mRemoteBTdevice.createRfcommSocketToServiceRecord(MY_UUID);
			}
			catch (SecurityException e){
			
			}
			catch (IOException e){
				Log.d("Checkpoint","Error creating socket" + e);
			}
			// Null when socket creation failed.
			mSocket = s;
		}
		
		public void run(){
			Log.d("Checkpoint","in BTconnectThread");
			try {
				// Connect the device through the socket; 
				// This will block until it succeeds or throws an exception
				mSocket.connect();
			}
			catch (SecurityException se){
				// not allowed
				return;
			}
			catch (IOException connectException){
				// unable to connect
				Log.d("Checkpoint","BT connect exception" + connectException);
				// A failed connect ends the send attempt completely, down to switching Bluetooth
				// off.
				stopBluetoothDiscovery();
				stopProgressDialog();
				displayMessage(null, "Bluetooth connection error");
				try {
					mSocket.close();
					Log.d("Checkpoint","closed BT socket");
				}
				catch (IOException closeException){
					Log.d("Checkpoint","Error closing socket: " + closeException);
				}
				turnBluetoothOff();
				return;
			}
			
			// got proper Bluetooth connection
			Log.d("Checkpoint","BT connection succeeded");

			// The connecting dialog is removed before sending starts, since SyncRequestThread
			// opens its own sending dialog.
			stopProgressDialog();

			stopBluetoothDiscovery();

			// initiate interaction with device
			doSyncRequest(mSocket);
		}
	}
	
	protected class SyncRequestThread extends Thread {
		
		protected BluetoothSocket mSocket;
		protected InputStream mInputStream;
		protected OutputStream mOutputStream;

		public SyncRequestThread(BluetoothSocket socket){
			mSocket = socket;
			InputStream iStream = null;
			OutputStream oStream = null;
			
			// get the streams associated with the socket
			try {
				iStream = socket.getInputStream();
				oStream = mSocket.getOutputStream();
			}
			catch (IOException e){
				Log.d("Checkpoint","Error getting BT streams: " + e);
			}
			mInputStream = iStream;
			mOutputStream = oStream;
		}
		
		public void run(){
			Log.d("Checkpoint","SyncRequestThread.run");
			// sendSyncData returns -1 on failure, so any negative result is an error, and zero is
			// an empty but successful send.
			boolean success = true;
			startProgressDialog(null, "Sending data ...");
			int result = sendSyncData(mOutputStream);
			if (result < 0){
				// error
				success = false;
			}
			stopProgressDialog();
			try {
				// Closed on both outcomes. sendSyncData has normally already closed the output
				// side, which ends the receiver's read loop.
				mSocket.close();
			}
			catch (IOException e){
				Log.d("Checkpoint","Error closing Bluetooth socket for sending: " + e);
			}
			if (success){
				// The success dialog must be built on the UI thread, so it is posted there.
				// Bluetooth stays on until the user chooses.
				showFinalSuccessOnUiThread(result);
			}
			else {
				displayMessage(null, "Error sending data");
				turnBluetoothOff();
			}
		}
	}
	
	/**
	 * Write all check-ins to designated output stream
	 * 
	 * @return non-negative number = number of check-ins written to stream
	 *         negative if error
	 */
	protected int sendSyncData(OutputStream oStream){
		// The receiver treats end of stream as end of data. Closing these streams, which also
		// closes the socket output, is what tells it the transfer is complete. Returns -1 on any
		// exception or write error, so callers can tell a failure from zero check-ins sent.
		BufferedOutputStream bStream = new BufferedOutputStream(oStream, BT_BUFFER_SIZE);
		OutputStreamWriter oWriter = new OutputStreamWriter(bStream);
		// Auto-flush on println pushes each line onward, and writeExport also flushes after every
		// line.
		PrintWriter printWriter = new PrintWriter(oWriter, true);
		int result = -1;
		try {
			result = writeExport(printWriter);
			// PrintWriter keeps write errors, such as a dropped link, to itself until asked
			if (printWriter.checkError())
				return -1;
			printWriter.flush();
			printWriter.close();
			oWriter.close();
			bStream.close();
			return result;
		}
		catch (Exception e){
			Log.d("Checkpoint", "Error writing to BT: " + e);
			return -1; // to indicate error
		}
	}
	
	protected class FinalSuccessRunnable implements Runnable {
		private int mNumCheckins;
		public FinalSuccessRunnable(int numCheckins){
			mNumCheckins = numCheckins;
		}
		/**
		 * Carries the count from the sending thread onto the UI thread for showFinalSuccess.
		 */
		public void run() {
			showFinalSuccess(mNumCheckins);
		}
	}
	
	public void showFinalSuccessOnUiThread(int numCheckins){
		runOnUiThread(new FinalSuccessRunnable(numCheckins));
	}
	
	public void showFinalSuccess(int numCheckins){
		// The receiver may still be reading, so switching Bluetooth off is left to the user. The
		// dialog cannot be dismissed without picking one of its two buttons.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.dialog_title_send_success));
		b.setMessage(numCheckins + " check-ins were sent" + "\n\n" + "Wait until after the receiving device" +
				" has successfully received data before turning Bluetooth off");
		b.setPositiveButton(R.string.dialog_button_leave_bt_on, new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// leave BT on
					}
				});
		b.setNegativeButton(R.string.dialog_button_turn_bt_off, new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						turnBluetoothOff();
					}
				});		
		b.setCancelable(false);
		b.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			   											String permissions[], int[] grantResults)
	{
		// Each case reruns the step that asked for the permission, and only when the result was
		// granted; a denial ends that flow. The discovery-off code has no case and goes to the
		// base class.
		switch (requestCode) {
		case REQUEST_PERMISSION_READ_FILE: {
			// Each request asks for one permission, so only grantResults[0] is checked. An empty
			// array, which the platform returns for an interrupted request, counts as not granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				readCheckinsFromFile();
			}
			return;
		}
		case REQUEST_PERMISSION_WRITE_FILE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				writeCheckinsToFile();
			}
			return;
		}
		case REQUEST_PERMISSION_READ_AND_WRITE_FILE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				doImportAndExport();
			}
			return;
		}
		case REQUEST_PERMISSION_BLUETOOTH_SEND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				doSendBluetooth();
			}
			return;
		}
		case REQUEST_PERMISSION_BLUETOOTH_RECEIVE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				doReceiveBluetooth();
			}
			return;
		}
		case REQUEST_PERMISSION_BLUETOOTH_RECEIVE_ENABLE_BT: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				enableBluetoothForReceive();
			}
			return;
		}
		case REQUEST_PERMISSION_BLUETOOTH_MAKE_ME_DISCOVERABLE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				makeMeDiscoverable();
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public String getHelpFileName(){
		// Overrides the base class's help page name with this screen's page.
		return "synchronize.html";
	}
}
