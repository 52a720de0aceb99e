/*
 * Tests syncing between the local database and a cloud store served over HTTP on a local port
 * started by startCloud(). http() speaks the store's REST form: a PUT or GET on
 * /rides/<path>.json, where an empty location reads back as the literal null. Each test seeds the
 * cloud with putCheckin or putRiders and the phone with insertCheckin or addRider. It then drives
 * a screen and waits for a toast, notification or web view result. Finally it compares both
 * stores, since the sync work finishes on other threads.
 */
package org.calteza.checkpoint;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest extends TestSupport {

    // now, to the second, as the local database stores it
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private String http(String method, String path, String body) throws IOException {
        // cloud is the server started by startCloud(); requests go to its port on the loopback
        // address.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + cloud.getPort() + "/rides/" + path + ".json").openConnection();
        c.setRequestMethod(method);
        // A body is sent only when one is given, so GETs send none.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws IOException here on an error status, failing the calling test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void putCheckin(String id, int rider, int checkpoint, long timestamp, String status) throws IOException {
        // For example, ("a", 12, 1, now, "OK") writes
        // {"riderNumber":12,"checkpoint":1,"timestamp":now,"status":"OK"} under checkins/a. The
        // status text is inserted without escaping.
        http("PUT", "checkins/" + id, String.format("{\"riderNumber\":%d,\"checkpoint\":%d,\"timestamp\":%d,\"status\":\"%s\"}",
                rider, checkpoint, timestamp, status));
    }

    private int cloudCheckins() throws Exception {
        String body = http("GET", "checkins", null);
        // An empty checkins location reads back as "null"; otherwise the object has one key per
        // check-in ID.
        return body.equals("null") ? 0 : new JSONObject(body).length();
    }

    // "rider status cloudID" of each local check-in, sorted
    private List<String> localRows() {
        List<String> rows = new ArrayList<String>();
        try (Cursor c = db().getExportCheckinsCursor()) {
            // Columns 0, 3 and 5 are rider, status and cloud ID; a null cloud ID appears as the
            // text "null".
            while (c.moveToNext())
                rows.add(c.getInt(0) + " " + c.getString(3) + " " + c.getString(5));
        }
        Collections.sort(rows);
        return rows;
    }

    private static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        // Returns an empty string instead of null, so waitFor lambdas can call startsWith
        // directly.
        return text == null ? "" : text;
    }

    @Test
    public void importStoresNewCloudCheckinsOnceAndNotifiesOnce() throws Exception {
        startCloud();
        setPref(R.string.pref_key_use_cloud, true);
        putCheckin("cloud-new", 12, 1, now, "OK");
        putCheckin("cloud-dnf", 78, 2, now, "DNF");
        putCheckin("cloud-dup", 34, 1, now, "OK");
        // Dated one day before the start of the current year, so the import rejects it as too old.
        putCheckin("cloud-old", 56, 1, Util.getStartOfCurrentYear().getTime() - 86400000L, "OK");
        // Same rider, checkpoint and time as cloud-dup, so that cloud row is received but not
        // stored again.
        db().insertCheckin(34, 1, new Date(now), "OK", "this phone", null);
        SynchronizeActivity activity = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();

        activity.clickImportCloudData(null);
        waitFor(() -> toast().startsWith("Received"));

        // 3 received (the old one excluded), of which 2 are new. The pattern allows one or more
        // spaces before "rejected".
        assertTrue(toast(), toast().matches("Received 3 check-ins \\(2 new\\), +rejected 1 as too old"));
        // The duplicate keeps its local row with no cloud ID, and no second row for 34 is added.
        assertEquals(Arrays.asList("12 OK cloud-new", "34 OK null", "78 DNF cloud-dnf"), localRows());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).size() == 1);
        assertEquals("2 check-ins received from the cloud",
                shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Import only reads the cloud; all four check-ins are still there.
        assertEquals(4, cloudCheckins());
    }

    @Test
    public void checkinsFromTheCloudRefreshTheScreenInFront() throws Exception {
        setCheckpoint(1);
        CheckinActivity activity = Robolectric.buildActivity(CheckinActivity.class).setup().get();
        // Two check-ins arrive from a background thread in quick succession. Together they must
        // produce a single notification, and the list on the screen in front must reach two rows.
        Thread burst = new Thread(() -> {
            FirebaseConnector.propagateCreatedCheckin("c1", activity, 12, 1, new Date(now), "OK", "other phone");
            FirebaseConnector.propagateCreatedCheckin("c2", activity, 34, 1, new Date(now), "OK", "other phone");
        });
        burst.start();
        burst.join();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).size() == 1);
        CheckinListFragment list = (CheckinListFragment) activity.getFragmentManager().findFragmentById(R.id.container_results);
        waitFor(() -> list.getListAdapter().getCount() == 2);
    }

    @Test
    public void exportRewritesOnlyCheckinsMissingFromTheCloud() throws Exception {
        startCloud();
        // kept-id exists in the cloud, while gone-id, used by the rider 12 row below, does not.
        putCheckin("kept-id", 34, 1, now, "OK");
        db().insertCheckin(12, 1, new Date(now), "DNF", "this phone", "gone-id");
        db().insertCheckin(34, 1, new Date(now), "OK", "this phone", "kept-id");
        SynchronizeActivity activity = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();

        activity.clickExportCloudData(null);
        waitFor(() -> toast().startsWith("Attempted"));

        // Only the rider 12 row lacked a cloud copy, so exactly one write was attempted.
        assertEquals("Attempted to write 1 checkins to cloud", toast());
        List<String> rows = localRows();
        assertEquals("34 OK kept-id", rows.get(1));
        // Sorted rows put "12 DNF ..." first. Its cloud ID must be new: neither the missing
        // gone-id nor empty.
        String newID = rows.get(0).substring("12 DNF ".length());
        assertTrue(rows.get(0), !newID.equals("gone-id") && !newID.equals("null"));
        // The cloud write completes asynchronously, so this polls until the new ID can be read.
        waitFor(() -> !http("GET", "checkins/" + newID, null).equals("null"));
        JSONObject r = new JSONObject(http("GET", "checkins/" + newID, null));
        // now is truncated to whole seconds, so the timestamp survives the local round trip
        // unchanged.
        assertEquals("12 1 DNF " + now, r.get("riderNumber") + " " + r.get("checkpoint") + " " + r.get("status") + " " + r.get("timestamp"));
        assertEquals(2, cloudCheckins());
    }

    // the table of the status page, one "name local misc cloud" line a row
    private static List<String> statusRows(StatusActivity activity) {
        WebView view = (WebView) activity.findViewById(R.id.status_webview);
        // Reads the HTML last loaded into the status web view, or nothing if none has been loaded
        // yet.
        String html = shadowOf(view).getLastLoadData() == null ? "" : shadowOf(view).getLastLoadData().data;
        List<String> rows = new ArrayList<String>();
        for (String row : html.substring(Math.max(0, html.indexOf("<TABLE"))).replace("&nbsp;", " ").split("</TR>"))
            rows.add(row.replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " "));
        // The first chunk is the header row and the last is what follows the final </TR>. Fewer
        // than three chunks means no data rows.
        return rows.size() < 3 ? new ArrayList<String>() : rows.subList(1, rows.size() - 1);
    }

    @Test
    public void statusPageShowsCloudCountsOrNotAvailable() throws Exception {
        startCloud();
        putCheckin("a", 12, 1, now, "OK");
        putCheckin("b", 34, 1, now, "OK");
        putCheckin("c", 34, 2, now, "OK");
        // d is a DNS at checkpoint 0 and e a DNF at 3. These count in the DNS and DNF rows, not
        // under Start or RS3.
        putCheckin("d", 56, 0, now, "DNS");
        putCheckin("e", 78, 3, now, "DNF");
        db().insertCheckin(12, 1, new Date(now), "OK", "this phone", "a");
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();

        waitFor(() -> !statusRows(activity).isEmpty());
        // The columns are local, misc and cloud counts. RS1's cloud count of 2 comes from a and b,
        // RS2's 1 from c, and the cloud total of 5 covers every check-in.
        assertEquals(Arrays.asList("Start 0 0 0", "RS1 1 0 2", "RS2 0 0 1", "RS3 0 0 0", "Finish 0 0 0",
                "DNS 0 - 1", "DNF 0 - 1", "Total 1 0 5"), statusRows(activity));

        // the cloud can't be reached
        int deadPort;
        // Port 0 asks for a free port. The socket closes on leaving the block, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Redirects the connector's cloud base URL to that closed port, so the refresh cannot
        // reach the cloud.
        System.setProperty(FirebaseConnector.CLOUD_URL_PROPERTY, "http://127.0.0.1:" + deadPort + "/rides");
        activity.onRefreshStatus(null);
        // Local counts stay as before, while every cloud column shows N/A.
        waitFor(() -> statusRows(activity).get(1).endsWith("N/A"));
        assertEquals(Arrays.asList("Start 0 0 N/A", "RS1 1 0 N/A", "RS2 0 0 N/A", "RS3 0 0 N/A", "Finish 0 0 N/A",
                "DNS 0 - N/A", "DNF 0 - N/A", "Total 1 0 N/A"), statusRows(activity));
    }

    private void putRiders(long updated, int... numbers) throws IOException {
        // Builds {"updateInfo":{"latest":{"timestamp":updated}}, then appends one "rider-n" entry
        // per number. For n = 2 the phone is "555-012".
        StringBuilder riders = new StringBuilder("{\"updateInfo\":{\"latest\":{\"timestamp\":" + updated + "}}");
        for (int n : numbers)
            riders.append(String.format(",\"rider-%d\":{\"riderNumber\":%d,\"firstName\":\"First%d\",\"lastName\":\"Last%d\","
                    + "\"phone\":\"555-01%d\",\"tshirt\":\"L\"}", n, n, n, n, n));
        http("PUT", "riders", riders.append("}").toString());
    }

    private List<Integer> riders() {
        List<Integer> numbers = new ArrayList<Integer>();
        // Scans rider numbers 1 to 99 and keeps those with a registration.
        for (int n = 1; n <= 99; n++)
            if (db().getRiderRegistration(n) != null)
                numbers.add(n);
        return numbers;
    }

    @Test
    public void newerRiderListInTheCloudIsLoadedOncePerRun() throws Exception {
        startCloud();
        setPref(R.string.pref_key_use_cloud, true);
        // The local list is stamped a minute ago, and rider 99 marks it as the old list.
        long t = now - 60000;
        addRider(99, "Old", "Rider");
        Util.setRiderListUpdateTimestamp(app, new Date(t));

        // the cloud's list is not newer: kept
        putRiders(t, 1, 2);
        Robolectric.buildActivity(CheckinActivity.class).setup();
        waitFor(() -> RiderDatabase.sCheckedForNewRiderList);
        // The cloud stamp equals the local one, so neither the stamp nor the riders change.
        assertEquals(new Date(t), Util.getRiderListUpdateTimestamp(app));
        assertEquals(Arrays.asList(99), riders());

        // a new run, and a newer list: loaded in place of the old one
        RiderDatabase.sCheckedForNewRiderList = false;
        putRiders(t + 1000, 1, 2);
        Robolectric.buildActivity(CheckinActivity.class).setup();
        // The newer list replaces the old one entirely, so rider 99 is gone.
        waitFor(() -> riders().equals(Arrays.asList(1, 2)));
        assertEquals(new Date(t + 1000), Util.getRiderListUpdateTimestamp(app));
        RiderDatabase.RiderRegistration rider = db().getRiderRegistration(2);
        assertEquals("First2 Last2 555-012 L rider-2",
                String.join(" ", rider.getFirstName(), rider.getLastName(), rider.getPhone(), rider.getTshirtSize(), rider.getCloudID()));

        // the same run checks no more
        putRiders(t + 2000, 1, 2, 3);
        Robolectric.buildActivity(CheckinActivity.class).setup();
        Thread.sleep(300);
        // After the pause, this runs pending main-looper work, so a stray reload would have
        // landed.
        waitFor(() -> true); // a request would have been answered by now
        assertEquals(Arrays.asList(1, 2), riders());
        assertEquals(new Date(t + 1000), Util.getRiderListUpdateTimestamp(app));

        // but the status page's reload button loads the cloud's list
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // The reload button's handler loads the cloud list even though this run has already
        // checked.
        status.new JavaCode().reloadRiders();
        waitFor(() -> riders().size() == 3);
        assertEquals(new Date(t + 2000), Util.getRiderListUpdateTimestamp(app));
        WebView view = (WebView) status.findViewById(R.id.status_webview);
        waitFor(() -> shadowOf(view).getLastLoadData() != null
                && shadowOf(view).getLastLoadData().data.contains("Number of registered riders: 3<"));
    }

    @Test
    public void clearingTheCloudNeedsAnotherDayAndTheOrganisersPassword() throws Exception {
        startCloud();
        putCheckin("a", 12, 1, now, "OK");
        putCheckin("b", 34, 2, now, "DNF");
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();

        // With the ride date set to today, clearDbx opens no dialog.
        Util.sRideDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        activity.clearDbx(null);
        assertNull(latestAlert());

        // A past ride date leads to a confirm dialog, then a password dialog.
        Util.sRideDate = "2000-01-01";
        activity.clearDbx(null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the password dialog is shown before it is read.
        waitFor(() -> true);
        AlertDialog auth = latestAlert();
        EditText password = (EditText) auth.findViewById(R.id.auth_password);
        password.setText("wrong");
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password raises the bad-password alert and leaves the password dialog open.
        // After a short pause, both cloud check-ins are still there.
        assertEquals(app.getString(R.string.dialog_bad_password_title), shadowOf(latestAlert()).getTitle().toString());
        assertTrue(auth.isShowing());
        Thread.sleep(200);
        assertEquals(2, cloudCheckins());

        // The accepted password deletes every cloud check-in and closes the dialog.
        password.setText("organiser");
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast().contains("cloud"));
        assertEquals("All check-ins were deleted from the cloud", toast());
        assertEquals(0, cloudCheckins());
        assertFalse(auth.isShowing());
    }
}
