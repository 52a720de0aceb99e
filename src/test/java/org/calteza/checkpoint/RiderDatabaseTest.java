/*
 * Tests RiderDatabase queries and updates directly, seeding rows with checkin(), insertRawCheckin
 * and addRider. Results are read back through rows(), which joins each cursor row into one
 * space-separated string. allCheckins() sorts the export rows, so tests can compare whole lists
 * whatever order the query returns. The cases cover deletion by cloud ID and by year, raw inserts,
 * unaccounted-for riders, finish results, DNS marking and its cloud upload, and the parsing and
 * counting rules for registrations and statuses.
 */
package org.calteza.checkpoint;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RiderDatabaseTest extends TestSupport {

    private void checkin(int rider, int checkpoint, String status, String cloudID) {
        // Every check-in made here has the current time and device name "dev".
        db().insertCheckin(rider, checkpoint, new Date(), status, "dev", cloudID);
    }

    // the cursor's rows, each row's columns joined by spaces, in cursor order
    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.append(i == 0 ? "" : " ").append(cursor.getString(i));
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    private List<String> allCheckins() {
        List<String> rows = rows(db().getExportCheckinsCursor());
        // Sorted as text, so rider "12" sorts before "9".
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void deleteCheckinRemovesOnlyTheRowsWithThatCloudID() {
        checkin(12, 1, RiderDatabase.STATUS_OK, "c1");
        // c1 is on two rows; both must go, while c2 and the row with no cloud ID stay.
        checkin(12, 2, RiderDatabase.STATUS_OK, "c1");
        checkin(34, 1, RiderDatabase.STATUS_OK, "c2");
        checkin(56, 1, RiderDatabase.STATUS_OK, null);

        db().deleteCheckin("c1");

        List<String> left = new ArrayList<String>();
        for (String row : allCheckins())
            left.add(row.split(" ")[0] + " " + row.substring(row.lastIndexOf(' ') + 1));
        assertEquals(Arrays.asList("34 c2", "56 null"), left);
    }

    @Test
    public void deleteOldCheckinsKeepsThisYearsOnly() {
        Calendar start = Calendar.getInstance();
        start.setTime(Util.getStartOfCurrentYear());
        int year = start.get(Calendar.YEAR);
        // The last second of the previous year is removed, while midnight on January 1 of this
        // year is kept.
        db().insertRawCheckin("1", "1", (year - 1) + "-12-31 23:59:59", "OK", "dev", 0);
        db().insertRawCheckin("2", "1", (year - 5) + "-06-01 08:00:00", "DNF", "dev", 0);
        db().insertRawCheckin("3", "1", year + "-01-01 00:00:00", "OK", "dev", 0);
        checkin(4, 1, RiderDatabase.STATUS_OK, null);

        db().deleteOldCheckins();

        List<String> left = new ArrayList<String>();
        for (String row : allCheckins())
            left.add(row.split(" ")[0]);
        assertEquals(Arrays.asList("3", "4"), left);
    }

    @Test
    public void insertRawCheckinStoresTheValuesAsGiven() {
        // The timestamp text and status are stored as given, with no validation. The cloud ID
        // column stays null.
        db().insertRawCheckin("7", "3", "2001-02-03T04:05", "SKIP", "phone-9", 0);

        assertEquals(Arrays.asList("7 3 2001-02-03T04:05 SKIP phone-9 null"), allCheckins());
    }

    @Test
    public void unaccountedForRidersAreThoseNotArrivedHereAndNeverDnsOrDnf() {
        for (int n = 1; n <= 7; n++)
            addRider(n, "First" + n, "Last" + n);
        // At checkpoint 2, riders 1 (arrived), 2 (DNS), 3 (DNF) and 7 (ZDNF) are accounted for.
        // SKIP at 2, OK only at 1, and no row at all leave 4, 5 and 6.
        checkin(1, 2, RiderDatabase.STATUS_OK, null);
        checkin(2, 0, RiderDatabase.STATUS_DNS, null);
        checkin(3, 1, RiderDatabase.STATUS_DNF, null);
        checkin(4, 2, RiderDatabase.STATUS_SKIP, null);
        checkin(5, 1, RiderDatabase.STATUS_OK, null);
        checkin(7, 2, RiderDatabase.STATUS_DNF_ZOMBIE, null);

        List<String> listed = new ArrayList<String>();
        for (String row : rows(db().getUnaccountedForRidersCursor(2)))
            listed.add(row.substring(0, row.lastIndexOf(' ')));
        Collections.sort(listed);
        assertEquals(Arrays.asList("4 First4 Last4", "5 First5 Last5", "6 First6 Last6"), listed);
    }

    @Test
    public void resultsListRegisteredArrivalsAtTheFinishEarliestFirst() {
        addRider(1, "Ann", "Lee");
        addRider(2, "Bob", "Ray");
        addRider(3, "Cy", "Leeds");
        int finish = Util.getFinishCheckpointNumber(app);
        // In the default setup the finish is checkpoint 4.
        assertEquals(4, finish);
        // Rider 99 at the finish is unregistered, and rider 3's finish row is a DNF. ZDNF still
        // counts as an arrival, and rows come out earliest first.
        db().insertRawCheckin("2", "4", "2000-01-01 10:00:00", "OK", "dev", 0);
        db().insertRawCheckin("1", "4", "2000-01-01 09:00:00", "ZDNF", "dev", 0);
        db().insertRawCheckin("99", "4", "2000-01-01 08:00:00", "UNREG", "dev", 0);
        db().insertRawCheckin("3", "3", "2000-01-01 07:00:00", "OK", "dev", 0);
        db().insertRawCheckin("3", "4", "2000-01-01 07:30:00", "DNF", "dev", 0);

        assertEquals(Arrays.asList("2000-01-01 09:00:00 1 Lee Ann Fresno CA F",
                "2000-01-01 10:00:00 2 Ray Bob Fresno CA F"), rows(db().getResultsCursor(app)));
    }

    @Test
    public void insertDnsMarksRidersWithNoRowAtTheCheckpointOnce() throws Exception {
        // The cloud must be running, since insertDNS sends the rows it adds.
        startCloud();
        for (int n = 1; n <= 4; n++)
            addRider(n, "First" + n, "Last" + n);
        // Riders 1 and 4 already have a row at checkpoint 0, while 2 (only at checkpoint 1) and 3
        // (none) do not, so 2 and 3 become DNS.
        checkin(1, 0, RiderDatabase.STATUS_OK, null);
        checkin(2, 1, RiderDatabase.STATUS_SKIP, null);
        checkin(4, 0, RiderDatabase.STATUS_DNF, null);
        Date when = new Date();
        String stamp = Util.databaseDateFormat.format(when);

        db().insertDNS(app, 0, when, "dns-phone", true);
        // insertDNS does its work on a thread named InsertDnsThread, joined here before reading
        // the results.
        joinThreads("InsertDnsThread");
        List<String> dns = rows(db().getDNSCursor(0));
        Collections.sort(dns);
        assertEquals(2, dns.size());
        for (int i = 0; i < 2; i++)
            assertTrue(dns.get(i), dns.get(i).matches((i + 2) + " 0 " + stamp + " dns-phone [-0-9a-f]{36} \\d+"));

        // a second run adds no rows and sends none again, so each row keeps the cloud ID it was sent under
        db().insertDNS(app, 0, new Date(when.getTime() + 5000), "dns-phone", true);
        joinThreads("InsertDnsThread");
        List<String> again = rows(db().getDNSCursor(0));
        Collections.sort(again);
        assertEquals(dns, again);
        // Three seeded rows plus the two DNS rows.
        assertEquals(5, allCheckins().size());
        Set<String> sent = new HashSet<String>();
        for (String row : dns)
            sent.add(row.split(" ")[5]);
        // The cloud must hold exactly those two IDs, so no duplicate was sent.
        waitFor(() -> FirebaseConnector.readMap("checkins").keySet().equals(sent));
    }

    @Test
    public void registrationLinesAndStatusCountsFollowTheirRules() throws Exception {
        // The eleventh field is the cloud ID, and anything after it is ignored.
        RiderDatabase.RiderRegistration rider =
                db().parseRiderRegistration("12,Ann,Lee,F,Fresno,CA,555-0101,Kin,555-0201,M,cid,extra");
        assertEquals(Arrays.asList(12, "Ann", "Lee", "F", "Fresno", "CA", "555-0101", "Kin", "555-0201", "M", "cid"),
                Arrays.asList(rider.getRiderNumber(), rider.getFirstName(), rider.getLastName(), rider.getGender(),
                        rider.getCity(), rider.getState(), rider.getPhone(), rider.getEmergencyContact(),
                        rider.getEmergencyPhone(), rider.getTshirtSize(), rider.getCloudID()));
        assertNull(db().parseRiderRegistration(null));
        // Ten fields are too few, while the trailing comma in the next line makes eleven.
        assertRejected("12,Ann,Lee,F,Fresno,CA,555-0101,Kin,555-0201,M", "Not enough data");
        assertRejected("x12,Ann,Lee,F,Fresno,CA,555-0101,Kin,555-0201,M,", "Invalid rider number");

        checkin(12, 1, RiderDatabase.STATUS_OK, null);
        checkin(12, 1, RiderDatabase.STATUS_OK, null);
        checkin(34, 1, RiderDatabase.STATUS_OK, null);
        checkin(56, 2, RiderDatabase.STATUS_OK, null);
        checkin(12, 1, RiderDatabase.STATUS_DUP, null);
        checkin(99, 1, RiderDatabase.STATUS_UNREG, null);
        checkin(34, 2, RiderDatabase.STATUS_SKIP, null);
        // Checkpoint 1 counts distinct riders with OK, so 12's two OK rows count once. DUP and
        // UNREG rows are not counted.
        assertEquals(2, db().getCheckinCount(1));
        // The misc count covers the DUP, UNREG and SKIP rows, across checkpoints.
        assertEquals(3, db().getTotalMiscCount());
    }

    /**
     * The parse must throw, with exactly the given message.
     */
    private void assertRejected(String line, String message) {
        try {
            db().parseRiderRegistration(line);
            fail("accepted " + line);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
