/*
 * Checks the status page StatusActivity renders into a WebView: rider and check-in counts per
 * checkpoint, highlighting of counts that changed on refresh, a cancelled refresh whose cloud
 * answer comes late, and reloading riders through the page's JavaScript bridge. Setup stores
 * check-ins, builds the activity and waits until the page has loaded once; tests then read the
 * last data given to loadData, decoded and stripped by page().
 */
package org.calteza.checkpoint;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;

import static org.calteza.checkpoint.RiderDatabase.STATUS_DNF;
import static org.calteza.checkpoint.RiderDatabase.STATUS_DNS;
import static org.calteza.checkpoint.RiderDatabase.STATUS_DUP;
import static org.calteza.checkpoint.RiderDatabase.STATUS_OK;
import static org.calteza.checkpoint.RiderDatabase.STATUS_UNREG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest extends TestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StatusActivity activity;
    private WebView webView;

    @Before
    public void riders() throws Exception {
        // Set before the activity is built, so the first load already uses this cloud URL; the
        // expected rows end in N/A.
        System.setProperty(FirebaseConnector.CLOUD_URL_PROPERTY, "http://127.0.0.1:1/rides");
        setCheckpoint(1);
        addRider(10, "Bob", "Zed");
        addRider(20, "Ann", "Moe");
        addRider(35, "Cy", "Abe");
        // At the start 10 and 20, with a duplicate, check in and 35 is DNS; at checkpoint 1 come
        // 10 and the unregistered 99; at checkpoint 2 a DNF for 20.
        checkin(10, 0, STATUS_OK);
        checkin(20, 0, STATUS_OK);
        checkin(20, 0, STATUS_DUP);
        checkin(35, 0, STATUS_DNS);
        checkin(10, 1, STATUS_OK);
        checkin(99, 1, STATUS_UNREG);
        checkin(20, 2, STATUS_DNF);
        activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.status_webview);
        // The page loads asynchronously, so tests begin only once data has been loaded.
        waitFor(() -> shadowOf(webView).getLastLoadData() != null);
    }

    private void checkin(int rider, int checkpoint, String status) {
        db().insertCheckin(rider, checkpoint, new Date(), status, "d", null);
    }

    // the page without line breaks, spaces and bold tags; loadData's data is a URL, where a '#' would end it
    private String page() {
        String data = shadowOf(webView).getLastLoadData().data;
        assertFalse(data, data.contains("#"));
        // %23 is decoded before %25, so an escaped percent followed by 23 is not turned into '#';
        // markup that only formats is then removed so rows compare as plain cells.
        return data.replace("%23", "#").replace("%25", "%").replaceAll("<BR>|&nbsp;|</?B>", "");
    }

    /**
     * row("RS1", "1", "1", "N/A") gives <TR><TD>RS1</TD><TD>1</TD><TD>1</TD><TD>N/A</TD></TR>.
     */
    private static String row(String... cells) {
        return "<TR><TD>" + String.join("</TD><TD>", cells) + "</TD></TR>";
    }

    private void assertShows(String page, String... parts) {
        for (String part : parts)
            assertTrue(part + " in " + page, page.contains(part));
    }

    @Test
    public void pageCountsRidersAndCheckins() {
        assertShows(page(), "Checkpoint app: version 1.16, build 91", "Number of registered riders: 3",
                "Highest rider number: 35", row("Start", "2", "2", "N/A"), row("RS1", "1", "1", "N/A"),
                row("RS2", "0", "1", "N/A"), row("RS3", "0", "0", "N/A"), row("Finish", "0", "0", "N/A"),
                row("DNS", "1", "-", "N/A"), row("DNF", "1", "-", "N/A"), row("Total", "3", "4", "N/A"));
        // The page's reload button calls the bridge's reloadRiders, which the last test calls
        // directly.
        assertTrue(page().contains("ONCLICK='JavaCode.reloadRiders();'"));
    }

    @Test
    public void refreshHighlightsOnlyTheChangedCounts() throws Exception {
        ShadowWebView.LoadData before = shadowOf(webView).getLastLoadData();
        checkin(20, 1, STATUS_OK);
        // The refresh must load new data; comparing with the earlier LoadData object tells when it
        // has.
        activity.onRefreshStatus(null);
        waitFor(() -> shadowOf(webView).getLastLoadData() != before);

        // The colour's alpha is masked off, leaving the six hex digits of an HTML colour.
        String changed = String.format("<FONT COLOR='#%06x'>", app.getColor(R.color.status_changed) & 0xFFFFFF);
        String page = page();
        // The new check-in raises RS1 from 1 to 2 and the total from 3 to 4, both wrapped in the
        // colour; counts that did not change stay plain.
        assertShows(page, row("RS1", changed + "2</FONT>", "1", "N/A"), row("Start", "2", "2", "N/A"),
                row("Total", changed + "4</FONT>", "4", "N/A"), row("DNS", "1", "-", "N/A"),
                "</FORM>Number of registered riders: 3");
    }

    @Test
    public void aCancelledRefreshIgnoresTheAnswerThatComesLate() throws Exception {
        // Port 0 lets the system pick a free port, which the cloud URL is then pointed at.
        try (ServerSocket server = new ServerSocket(0)) {
            System.setProperty(FirebaseConnector.CLOUD_URL_PROPERTY, "http://127.0.0.1:" + server.getLocalPort() + "/rides");
            ShadowWebView.LoadData before = shadowOf(webView).getLastLoadData();
            activity.onRefreshStatus(null);
            // Once the connection is accepted the request is under way; cancelling then reloads
            // the page without any cloud answer.
            try (Socket client = server.accept()) {
                ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                waitFor(() -> shadowOf(webView).getLastLoadData() != before);
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads the request headers up to the blank line before answering.
                while (!request.readLine().isEmpty())
                    ;
                // Answers only after the refresh was cancelled, with a 4-byte body reading null.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nnull".getBytes("UTF-8"));
            }
        }
        ShadowWebView.LoadData cancelled = shadowOf(webView).getLastLoadData();
        // Waits for the requester thread to finish and runs what it posted, so any late update
        // would already have happened.
        joinThreads("RequesterThread");
        ShadowLooper.idleMainLooper();
        // The page must still be the one loaded on cancel, with its totals unchanged.
        assertSame(cancelled, shadowOf(webView).getLastLoadData());
        assertShows(page(), row("Total", "3", "4", "N/A"));
    }

    @Test
    public void reloadButtonLoadsTheRiderListFromTheRegistrationUrl() throws Exception {
        File list = folder.newFile("riders.txt");
        // Two rider lines; rider 8's phone field is empty.
        Files.write(list.toPath(), ("7,Dan,Ode,M,Clovis,CA,555-0107,Kim Ode,555-0207,L,\n"
                + "8,Eve,Ng,F,Reedley,CA,,Al Ng,555-0208,S,\n").getBytes("UTF-8"));
        setPref(R.string.pref_key_use_custom_registration_url, true);
        // The registration URL points at the temporary file, and reloadRiders is then called as
        // the page's button would call it.
        prefs().edit().putString(app.getString(R.string.pref_key_registration_url), list.toURI().toString()).commit();

        ((StatusActivity.JavaCode) shadowOf(webView).getJavascriptInterface("JavaCode")).reloadRiders();
        // Riders load asynchronously; the toast reports the count once loading ends.
        waitFor(() -> "2 riders loaded".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(2, db().getRegistrationCount());
        RiderDatabase.RiderRegistration rider = db().getRiderRegistration(7);
        assertEquals("Dan Ode Clovis 555-0107 Kim Ode 555-0207 L", String.join(" ", rider.getFirstName(),
                rider.getLastName(), rider.getCity(), rider.getPhone(), rider.getEmergencyContact(),
                rider.getEmergencyPhone(), rider.getTshirtSize()));
        // An empty field is stored as an empty string.
        assertEquals("", db().getRiderRegistration(8).getPhone());
    }
}
