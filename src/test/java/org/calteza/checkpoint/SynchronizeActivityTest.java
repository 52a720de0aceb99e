/*
 * Tests the sync screen's exchange of check-ins through an export file and over Bluetooth by
 * driving SynchronizeActivity under Robolectric. Each test seeds the rider database through store
 * with comma lines of rider, checkpoint, timestamp, status and device. It then compares the lines
 * found in the file, a Bluetooth stream or the database against the expected ones, all sorted, so
 * row order never matters. Steps behind a dialog click the positive button and then idle the main
 * looper. Results posted from worker threads are awaited with waitFor, which polls until a
 * condition holds or ten seconds pass.
 */
package org.calteza.checkpoint;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SynchronizeActivityTest extends TestSupport {

    /**
     * A fresh directory for each test, used as the custom sync folder in the storage-permission
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SynchronizeActivity activity;
    /**
     * now is formatted once in start, so every line that line() builds during a test carries the
     * same timestamp; mine is checkpoint 1 from this phone and theirs is checkpoint 2 from another
     * device.
     */
    private String now, mine, theirs;
    private File file;

    @Before
    public void start() {
        setCheckpoint(1);
        // Formatting with the database's own date format lets stored() compare the cursor's
        // timestamp column with these lines text for text.
        now = Util.databaseDateFormat.format(new Date());
        mine = line(12, 1, "OK", "me");
        theirs = line(34, 2, "DNF", "other phone");
        // The default export location, the app's external files directory plus the export file
        // name; tests use it unless the custom-folder setting is on.
        file = new File(app.getExternalFilesDir(null), app.getString(R.string.export_import_filename));
        activity = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();
    }

    /**
     * Example: line(12, 1, "OK", "me") gives "12,1,<now>,OK,me", the same column order as the
     * export file and stored().
     */
    private String line(int rider, int checkpoint, String status, String device) {
        return rider + "," + checkpoint + "," + now + "," + status + "," + device;
    }

    private void store(String... lines) throws Exception {
        for (String line : lines) {
            // Splitting on commas requires that no field contains a comma; f[2] is turned back
            // into a date with Util.parseTimestamp before the insert.
            String[] f = line.split(",");
            db().insertCheckin(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Util.parseTimestamp(f[2]), f[3], f[4], null);
        }
    }

    private static List<String> sorted(String... lines) {
        // Arrays.asList wraps the varargs array, so the sort below reorders it in place and the
        // list stays fixed-size; callers only compare it.
        List<String> list = Arrays.asList(lines);
        Collections.sort(list);
        return list;
    }

    private static List<String> sortedLines(File file) throws Exception {
        return sorted(Files.readAllLines(file.toPath()).toArray(new String[0]));
    }

    private void writeFile(String... lines) throws Exception {
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private static String alertTitle() {
        // Gives null before any dialog exists, so waitFor conditions can call it early; valueOf
        // turns the CharSequence title into a String for equals.
        return latestAlert() == null ? null : String.valueOf(shadowOf(latestAlert()).getTitle());
    }

    // every stored check-in as an export line, sorted
    private List<String> stored() {
        List<String> rows = new ArrayList<String>();
        // Columns 0 to 4 come in the same order as line(), so each row reads like an export line.
        Cursor cursor = db().getExportCheckinsCursor();
        while (cursor.moveToNext())
            rows.add(String.join(",", cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
        cursor.close();
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void writeExportsEveryCheckinAndAsksBeforeOverwriting() throws Exception {
        store(mine, theirs);
        // The file does not exist yet, so this first write goes straight to the toast without a
        // confirmation dialog.
        activity.clickWriteCheckinsToFile(null);
        assertEquals("Wrote export file with 2 check-ins", ShadowToast.getTextOfLatestToast());
        assertEquals(sorted(mine, theirs), sortedLines(file));

        String later = line(56, 1, "OK", "me");
        store(later);
        // The file now exists, so this write waits on the overwrite dialog; after confirming, the
        // file holds all three lines, replaced rather than appended.
        activity.clickWriteCheckinsToFile(null);
        assertEquals(app.getString(R.string.dialog_title_overwrite), shadowOf(latestAlert()).getTitle());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button click run before the file is read.
        ShadowLooper.idleMainLooper();
        assertEquals(sorted(mine, theirs, later), sortedLines(file));
    }

    @Test
    public void readStoresNewCheckinsRejectsOldOnesAndListsBadLines() throws Exception {
        // The second line is dated 2000-05-01; the expected toast counts it as imported but
        // rejected as too old, so only theirs ends up stored.
        writeFile(theirs, "56,1,2000-05-01 10:00:00,OK,other phone");
        activity.clickReadCheckinsFromFile(null);
        assertEquals("Imported 2 check-ins (1 new), rejected 1 as too old", ShadowToast.getTextOfLatestToast());
        assertEquals(sorted(theirs), stored());

        String more = line(78, 2, "OK", "other phone");
        // Five lines: theirs again, more as new, "78,1,OK" with only three fields, "x9" put in
        // place of more's rider "78" by substring(2), and the word "yesterday" as a timestamp.
        writeFile(theirs, more, "78,1,OK", "x9" + more.substring(2), "90,1,yesterday,OK,other phone");
        activity.clickReadCheckinsFromFile(null);
        ListAdapter errors = ((ListView) latestAlert().findViewById(R.id.dialog_list)).getAdapter();
        // Four entries: the three bad lines at items 1 to 3, with item 0 not checked here.
        assertEquals(4, errors.getCount());
        assertEquals("Line # 3: Not enough data", errors.getItem(1));
        assertEquals("Line # 4: Invalid rider number", errors.getItem(2));
        assertEquals("Line # 5: Invalid timestamp", errors.getItem(3));
        // theirs is not stored twice, and more is the only new row.
        assertEquals(sorted(theirs, more), stored());
    }

    @Test
    public void mergeReadsTheFileThenWritesBoth() throws Exception {
        store(mine);
        writeFile(theirs);
        // Reading before writing is why the file ends up with this phone's line as well as the
        // partner's, and the database with both.
        activity.clickReadWriteToFromFile(null);

        assertEquals(sorted(mine, theirs), stored());
        assertEquals(sorted(mine, theirs), sortedLines(file));
    }

    @Test
    public void aCustomFolderAsksForStoragePermissionFirst() throws Exception {
        // Points the sync directory at the temporary folder, outside the app's own storage, which
        // is where the write permission is requested.
        setPref(R.string.pref_key_use_custom_sync_dir, true);
        prefs().edit().putString(app.getString(R.string.pref_key_sync_dir), folder.getRoot().getPath()).commit();
        store(mine);
        File custom = new File(folder.getRoot(), file.getName());

        activity.clickWriteCheckinsToFile(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing is written until the permission result arrives.
        assertFalse(custom.exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the result by hand with the captured request code, as Robolectric shows no
        // permission prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(sorted(mine), sortedLines(custom));
        // The default file is left untouched once the custom folder is in use.
        assertFalse(file.exists());
    }

    @Test
    public void exportToAFullStorageIsReportedAsAnError() throws Exception {
        store(mine, theirs);
        file.getParentFile().mkdirs();
        // On a Linux host every write to /dev/full fails with "no space left"; because the link
        // makes the file exist, the overwrite dialog appears and is confirmed below.
        Files.createSymbolicLink(file.toPath(), new File("/dev/full").toPath());
        activity.clickWriteCheckinsToFile(null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Error writing export file: java.io.IOException: the file could not be written in full",
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Grants the given permissions, reports the Bluetooth feature, turns the adapter on and makes
     * one device with a fixed address and name the only bonded one; the device is returned so a
     * test can reach its socket streams.
     */
    private BluetoothDevice bluetoothOn(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice partner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(partner).setName("Partner phone");
        shadowOf(adapter).setBondedDevices(Collections.singleton(partner));
        return partner;
    }

    @Test
    public void sendWritesTheExportToThePairedPartner() throws Exception {
        BluetoothDevice partner = bluetoothOn(Manifest.permission.BLUETOOTH_CONNECT);
        store(mine, theirs);

        activity.clickSendBluetooth(null);
        assertEquals(app.getString(R.string.dialog_title_bt_partner), shadowOf(latestAlert()).getTitle());
        // Item 0 is the single bonded partner in the picker list.
        shadowOf(latestAlert()).clickOnItem(0);
        String sent = app.getString(R.string.dialog_title_send_success);
        waitFor(() -> sent.equals(alertTitle()));

        BluetoothSocket socket = partner.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Reads until -1, which arrives only once the sending side has closed its stream.
        for (int b = sink.read(); b >= 0; b = sink.read())
            received.write(b);
        assertEquals(sorted(mine, theirs), sorted(received.toString("UTF-8").split("\n")));
    }

    @Test
    public void sendReportsALinkThatDropped() throws Exception {
        BluetoothDevice partner = bluetoothOn(Manifest.permission.BLUETOOTH_CONNECT);
        store(mine, theirs);
        // Closing the sink before sending makes the activity's write fail, and the test expects
        // that reported as "Error sending data".
        shadowOf(partner.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink().close();

        activity.clickSendBluetooth(null);
        shadowOf(latestAlert()).clickOnItem(0);
        waitFor(() -> latestAlert() != null && "Error sending data".equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
    }

    @Test
    public void receiveImportsWhatThePartnerSends() throws Exception {
        BluetoothDevice partner = bluetoothOn(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);

        activity.clickReceiveBluetooth(null);
        ShadowActivity.IntentForResult discoverable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        // For ACTION_REQUEST_DISCOVERABLE, Android's result code is the discoverable duration in
        // seconds, so 120 means accepted rather than cancelled.
        shadowOf(activity).receiveResult(discoverable.intent, 120, null);
        // The listener thread is set up asynchronously after the result, hence the wait.
        waitFor(() -> activity.mBtListenerThread != null);

        // Reads the listener's private server socket by reflection so an incoming connection can
        // be simulated on it.
        BluetoothServerSocket server = ReflectionHelpers.getField(activity.mBtListenerThread, "mServerSocket");
        // deviceConnected hands the listener a socket from the partner; the feeder supplies what
        // that socket's input stream will read.
        OutputStream feeder = shadowOf(shadowOf(server).deviceConnected(partner)).getInputStreamFeeder();
        feeder.write((mine + "\n" + theirs + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing the feeder ends the stream, which lets the receiver see the end of the data.
        feeder.close();
        waitFor(() -> "Transfer successful".equals(alertTitle()));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The test expects Bluetooth to be switched off after a successful receive.
        waitFor(() -> !adapter.isEnabled());

        assertEquals("Received 2 check-ins (2 new), rejected 0 as too old", shadowOf(latestAlert()).getMessage());
        assertEquals(sorted(mine, theirs), stored());
    }
}
