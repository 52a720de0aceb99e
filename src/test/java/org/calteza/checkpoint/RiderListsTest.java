/*
 * Exercises the missing-riders and arrived-riders screens through Robolectric, reading rows off
 * their ListViews and driving each row's long-press menu and its confirmation dialogs. Each test
 * sets the current checkpoint and stores check-ins first, then builds the activity, so each list
 * is filled from data already stored. The helpers run in a fixed order: list() populates rows
 * before column() reads them, choose() opens a rider's menu and picks an item, press() answers the
 * dialog that item opens, and statuses() reads back what was recorded as sorted "checkpoint
 * status" strings.
 */
package org.calteza.checkpoint;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.calteza.checkpoint.RiderDatabase.STATUS_DNF;
import static org.calteza.checkpoint.RiderDatabase.STATUS_DNS;
import static org.calteza.checkpoint.RiderDatabase.STATUS_DNS_ZOMBIE;
import static org.calteza.checkpoint.RiderDatabase.STATUS_DUP;
import static org.calteza.checkpoint.RiderDatabase.STATUS_OK;
import static org.calteza.checkpoint.RiderDatabase.STATUS_SKIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RiderListsTest extends TestSupport {

    /**
     * Fixed origin for at(), so arrival times and their expected display text do not depend on
     * when the test runs.
     */
    private static final long BASE = new GregorianCalendar(2024, 4, 15, 8, 0).getTimeInMillis();
    /**
     * Used where only the presence of a check-in matters, not its time.
     */
    private final Date now = new Date();

    /**
     * Number order 10, 20, 30, 40 differs from last-name order, which is 30, 40, 20, 10, so each
     * sort gives a distinct sequence.
     */
    @Before
    public void riders() {
        addRider(10, "Bob", "Zed");
        addRider(20, "Ann", "Moe");
        addRider(30, "Cy", "Abe");
        addRider(40, "Dee", "Arr");
    }

    /**
     * The long literal keeps the product in long arithmetic; at(180) is three hours, 10,800,000
     * ms, after BASE.
     */
    private static Date at(int minutes) {
        return new Date(BASE + minutes * 60000L);
    }

    private static MissingRidersActivity start() {
        return Robolectric.buildActivity(MissingRidersActivity.class).setup().get();
    }

    private ListView missing() {
        return list(start(), R.id.missing_list);
    }

    private ListView list(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        // Without populating, the ListView has no child rows, so getChildCount and getChildAt
        // would see nothing.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Reads one text per child row in screen order; only rows already populated are counted.
     */
    private static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * Throws ClassCastException if a row's background is not a plain ColorDrawable.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    // long-presses the rider's row, picks the item from the context menu and returns the items offered
    private static List<Integer> choose(ListView list, int rider, int itemId) {
        // Repopulated first because earlier picks may have changed which riders are listed.
        shadowOf(list).populateItems();
        // The two screens use different row layouts, each with its own id for the rider-number
        // text.
        int numberId = list.getId() == R.id.missing_list ? R.id.mr_rider_num : R.id.ar_rider_num;
        // The rider must be listed: otherwise indexOf gives -1, getChildAt returns null and the
        // long click fails.
        list.getChildAt(column(list, numberId).indexOf("" + rider)).performLongClick();
        // The context menu is shown as an alert whose list adapter holds the menu's MenuItems.
        ListAdapter items = latestAlert().getListView().getAdapter();
        List<Integer> offered = new ArrayList<Integer>();
        for (int i = 0; i < items.getCount(); i++)
            offered.add(((MenuItem) items.getItem(i)).getItemId());
        // An item that is not offered is not clicked, so a caller can inspect the returned list
        // instead.
        if (offered.contains(itemId))
            shadowOf(latestAlert()).clickOnItem(offered.indexOf(itemId));
        // Lets the dialogs and list updates posted by the click run before the caller continues.
        ShadowLooper.idleMainLooper();
        return offered;
    }

    private static void press(int button) {
        latestAlert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void checkin(int rider, int checkpoint, Date when, String status) {
        db().insertCheckin(rider, checkpoint, when, status, "d", null);
    }

    // sorted, as check-ins made in the same second have no order
    private List<String> statuses(int rider) {
        List<String> statuses = new ArrayList<String>();
        // Column 0 holds the checkpoint and column 1 the status, giving strings such as "2 OK".
        Cursor cursor = db().getRiderCheckinsCursor(rider);
        while (cursor.moveToNext())
            statuses.add(cursor.getInt(0) + " " + cursor.getString(1));
        cursor.close();
        Collections.sort(statuses);
        return statuses;
    }

    @Test
    public void missingRidersSortByNumberAndByName() {
        setCheckpoint(1);
        // Rider 40 has arrived at checkpoint 1, while rider 20's check-in at checkpoint 2 does not
        // remove it from the checkpoint 1 list.
        checkin(40, 1, now, STATUS_OK);
        checkin(20, 2, now, STATUS_OK);
        ActivityController<MissingRidersActivity> controller = Robolectric.buildActivity(MissingRidersActivity.class).setup();
        assertEquals(List.of("10", "20", "30"), column(list(controller.get(), R.id.missing_list), R.id.mr_rider_num));
        ListAdapter rows = ((ListView) controller.get().findViewById(R.id.missing_list)).getAdapter();
        assertTrue(rows.getItemId(0) != rows.getItemId(1));
        // The button for the order already shown is disabled.
        assertFalse(controller.get().findViewById(R.id.button_sort_by_number).isEnabled());

        controller.get().findViewById(R.id.button_sort_by_name).performClick();
        ShadowLooper.idleMainLooper();
        // Rows read first name then last name but are ordered by last name, giving riders 30, 20,
        // 10.
        assertEquals(List.of("Cy Abe", "Ann Moe", "Bob Zed"), column(list(controller.get(), R.id.missing_list), R.id.mr_rider_name));
        assertFalse(controller.get().findViewById(R.id.button_sort_by_name).isEnabled());
        assertTrue(controller.get().findViewById(R.id.button_sort_by_number).isEnabled());
    }

    @Test
    public void missingDnsDnfAndSkipRidersAreColouredAndListedLast() {
        // At checkpoint 2: rider 20 is DNS at the start, 30 is DNF at checkpoint 1, 40 is skipped
        // here and 50 was skipped at checkpoint 1.
        setCheckpoint(2);
        addRider(50, "Eve", "Ng");
        checkin(20, 0, now, STATUS_DNS);
        checkin(30, 1, now, STATUS_DNF);
        checkin(40, 2, now, STATUS_SKIP);
        checkin(50, 1, now, STATUS_SKIP);
        ListView list = missing();

        // Plain missing riders come first, then the skip, DNF and DNS riders; a skip at an earlier
        // checkpoint, as for rider 50, leaves a rider plain.
        assertEquals(List.of("10", "50", "40", "30", "20"), column(list, R.id.mr_rider_num));
        int[] colours = { R.color.default_background, R.color.default_background, R.color.skip_background,
                R.color.dnf_background, R.color.dns_background };
        for (int i = 0; i < colours.length; i++)
            assertEquals("row " + i, app.getColor(colours[i]), background(list.getChildAt(i)));
    }

    @Test
    public void missingLongPressMenuRecordsWhatEachItemConfirms() {
        setCheckpoint(2);
        checkin(30, 0, now, STATUS_DNS);
        checkin(40, 1, now, STATUS_DNF);
        ListView list = missing();

        // Cancelling the confirmation records nothing; confirming records OK at the current
        // checkpoint and drops the rider from the list.
        choose(list, 10, R.id.rider_check_in);
        press(BUTTON_NEGATIVE);
        assertEquals(List.of(), statuses(10));
        choose(list, 10, R.id.rider_check_in);
        press(BUTTON_POSITIVE);
        assertEquals(List.of("2 OK"), statuses(10));
        assertFalse(column(list, R.id.mr_rider_num).contains("10"));

        choose(list, 20, R.id.rider_skip);
        press(BUTTON_POSITIVE);
        // Once rider 20 is skipped its menu no longer offers skip; withdrawing then adds a DNF
        // beside the SKIP.
        assertFalse(choose(list, 20, R.id.rider_withdraw).contains(R.id.rider_skip));
        press(BUTTON_POSITIVE);
        assertEquals(List.of("2 DNF", "2 SKIP"), statuses(20));

        // A DNS rider's menu offers only info, check-in and the check-in history.
        assertEquals(List.of(R.id.rider_info, R.id.rider_check_in, R.id.rider_checkins), choose(list, 30, R.id.rider_check_in));
        press(BUTTON_POSITIVE);
        choose(list, 40, R.id.rider_check_in);
        press(BUTTON_POSITIVE);
        // Checking in a DNS or DNF rider records ZDNS or ZDNF at this checkpoint instead of OK.
        assertEquals(List.of("0 DNS", "2 ZDNS"), statuses(30));
        assertEquals(List.of("1 DNF", "2 ZDNF"), statuses(40));
    }

    @Test
    public void missingLongPressMenuShowsRiderInfoAndCheckins() {
        setCheckpoint(4);
        // Rider 20 checks in at checkpoint 1 at minute 10, is recorded as a duplicate at 11, skips
        // checkpoint 2 at 70 and is DNF at 160.
        checkin(20, 1, at(10), STATUS_OK);
        checkin(20, 1, at(11), STATUS_DUP);
        checkin(20, 2, at(70), STATUS_SKIP);
        checkin(20, 3, at(160), STATUS_DNF);
        ListView list = missing();

        choose(list, 20, R.id.rider_info);
        assertEquals("Rider 20", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("Ann Moe\nFresno, CA\nPhone: 555-01020\nEmergency contact: Kin of Ann\n"
                + "Emergency phone: 555-02020\nT-shirt: M", shadowOf(latestAlert()).getMessage().toString());

        choose(list, 20, R.id.rider_checkins);
        ListView checkins = (ListView) latestAlert().findViewById(R.id.dialog_list);
        shadowOf(checkins).populateItems();
        // The duplicate is left out; the skip shows "Skip" in place of a time and the DNF shows
        // "DNF" in place of a checkpoint.
        assertEquals(List.of(time(10), "Skip", time(160)), column(checkins, R.id.rc_timestamp));
        assertEquals(List.of("Rest stop 1", "Rest stop 2", "DNF"), column(checkins, R.id.rc_checkpoint));
    }

    @Test
    public void dnsButtonAtTheStartMarksEveryMissingRiderDns() throws Exception {
        // Riders 30 and 40 have started, so only 10 and 20 are missing at the start.
        checkin(30, 0, now, STATUS_OK);
        checkin(40, 0, now, STATUS_OK);
        setCheckpoint(1);
        assertEquals(View.INVISIBLE, start().findViewById(R.id.button_dns).getVisibility());

        setCheckpoint(0);
        MissingRidersActivity activity = start();
        ListView list = list(activity, R.id.missing_list);
        activity.findViewById(R.id.button_dns).performClick();
        press(BUTTON_POSITIVE);
        // The toast marks the end of the marking, so statuses are read only after it shows.
        waitFor(() -> "Riders have been marked as DNS".equals(ShadowToast.getTextOfLatestToast()));

        // Riders who had checked in at the start keep their OK.
        assertEquals(List.of("0 DNS"), statuses(10));
        assertEquals(List.of("0 DNS"), statuses(20));
        assertEquals(List.of("0 OK"), statuses(30));
        shadowOf(list).populateItems();
        // Marked riders stay listed, recoloured as DNS.
        for (int i = 0; i < 2; i++)
            assertEquals(app.getColor(R.color.dns_background), background(list.getChildAt(i)));
    }

    @Test
    public void arrivedRidersSortFourWaysWithTheirArrivalTimes() {
        setCheckpoint(1);
        // At checkpoint 1 rider 10 arrives at minute 120, 20 at 0 with a duplicate at 180, 30 as a
        // zombie DNS at 60, and 40 only skips.
        checkin(10, 1, at(120), STATUS_OK);
        checkin(20, 1, at(0), STATUS_OK);
        checkin(20, 1, at(180), STATUS_DUP);
        checkin(30, 0, at(0), STATUS_DNS);
        checkin(30, 1, at(60), STATUS_DNS_ZOMBIE);
        checkin(40, 1, at(0), STATUS_SKIP);
        checkin(40, 2, at(0), STATUS_OK);
        ActivityController<ArrivedRidersActivity> controller = Robolectric.buildActivity(ArrivedRidersActivity.class).setup();

        ListView list = list(controller.get(), R.id.arrived_list);
        // Rider 40 is absent since a skip is not an arrival; rider 20 shows its first time, minute
        // 0, not its duplicate at 180.
        assertEquals(List.of("10", "20", "30"), column(list, R.id.ar_rider_num));
        assertEquals(List.of(time(120), time(0), time(60)), column(list, R.id.ar_arrival_time));
        // Rider 30, checked in after a DNS, keeps the DNS colour.
        assertEquals(app.getColor(R.color.dns_background), background(list.getChildAt(2)));
        assertSortedBy(controller, R.id.button_sort_by_name, "30", "20", "10");
        // Earliest order follows the arrival minutes 0, 60, 120; latest reverses it.
        assertSortedBy(controller, R.id.button_sort_by_earliest, "20", "30", "10");
        assertSortedBy(controller, R.id.button_sort_by_latest, "10", "30", "20");
        assertSortedBy(controller, R.id.button_sort_by_number, "10", "20", "30");
    }

    private static String time(int minutes) {
        // Uses the app's own display format, so expected strings match whatever that format
        // renders.
        return Util.displayTimeFormat.format(at(minutes));
    }

    /**
     * Each click must reorder the list and disable the clicked button.
     */
    private void assertSortedBy(ActivityController<ArrivedRidersActivity> controller, int button, String... riders) {
        controller.get().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(riders), column(list(controller.get(), R.id.arrived_list), R.id.ar_rider_num));
        assertFalse(controller.get().findViewById(button).isEnabled());
    }

    @Test
    public void arrivedLongPressWithdrawRecordsDnf() {
        setCheckpoint(1);
        checkin(10, 1, now, STATUS_OK);
        ListView list = list(Robolectric.buildActivity(ArrivedRidersActivity.class).setup().get(), R.id.arrived_list);

        choose(list, 10, R.id.rider_withdraw);
        press(BUTTON_POSITIVE);
        // The DNF is recorded at the checkpoint where the rider arrived, beside the earlier OK.
        assertEquals(List.of("1 DNF", "1 OK"), statuses(10));
        shadowOf(list).populateItems();
        // The rider stays listed, now with the DNF background.
        assertEquals(app.getColor(R.color.dnf_background), background(list.getChildAt(0)));
    }
}
