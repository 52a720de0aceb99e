/*
 * Drives the rider search screen: keypad presses enter a rider number, and the fragment placed in
 * the results container shows either the rider's details or a no-results message. Tests read each
 * result row's text and its second child, the call button, and confirm a DNF through the row's
 * dialog. Telephony is switched on before the activity is built; one test switches it off
 * afterwards to hide the call buttons.
 */
package org.calteza.checkpoint;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends TestSupport {

    private SearchActivity activity;

    @Before
    public void riders() {
        setCheckpoint(2);
        addRider(12, "Ann", "Lee");
        // Call buttons appear only where the device reports telephony.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    /**
     * Each key id is clicked in order, then enter; pending fragment transactions are run so the
     * new results fragment can be found.
     */
    private Fragment search(int... keys) {
        for (int key : keys)
            activity.findViewById(key).performClick();
        activity.findViewById(R.id.kp_enter).performClick();
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.container_results);
    }

    private ListView results() {
        // Keys 1 then 2 search for rider 12.
        ListView list = ((SearchResultsFragment) search(R.id.kp_n1, R.id.kp_n2)).getListView();
        shadowOf(list).populateItems();
        return list;
    }

    private static void press(int button) {
        latestAlert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private static View callButton(View row) {
        // Assumes each result row is a ViewGroup whose second child is its call button.
        return ((ViewGroup) row).getChildAt(1);
    }

    @Test
    public void registeredNumberShowsTheRiderWithCallButtonsAndCheckins() {
        // An OK a minute ago and a duplicate now, both at checkpoint 1.
        db().insertCheckin(12, 1, new Date(System.currentTimeMillis() - 60000), RiderDatabase.STATUS_OK, "d", null);
        db().insertCheckin(12, 1, new Date(), RiderDatabase.STATUS_DUP, "d", null);
        ListView list = results();

        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            lines.add(text(list.getChildAt(i)));
        // Header, four detail lines, the DNF line, the count and one line per counted check-in;
        // the duplicate is not counted, giving 8 rows.
        assertEquals(8, lines.size());
        assertEquals("Rider 12: Ann Lee", lines.get(0));
        assertEquals("Phone: 555-01012", lines.get(1));
        assertEquals("Emergency contact:  Kin of Ann", lines.get(2));
        assertEquals("Emergency phone: 555-02012", lines.get(3));
        assertEquals("T-shirt: M", lines.get(4));
        assertEquals(app.getString(R.string.sr_dnf), lines.get(5));
        assertEquals("Check-ins: 1 so far", lines.get(6));
        assertTrue(lines.get(7), lines.get(7).endsWith(" - Rest stop 1"));
        // Only the two phone lines, rows 1 and 3, show a call button.
        for (int i = 0; i < lines.size(); i++)
            assertEquals(lines.get(i), i == 1 || i == 3 ? View.VISIBLE : View.INVISIBLE,
                    callButton(list.getChildAt(i)).getVisibility());

        callButton(list.getChildAt(1)).performClick();
        // The button starts an ACTION_DIAL intent whose tel: URI carries that line's number.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-01012", dial.getDataString());
        callButton(list.getChildAt(3)).performClick();
        assertEquals("tel:555-02012", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTelephonyNoCallButtonShows() {
        // Turned off after the activity is built, yet no button shows, so the check is made when
        // results are displayed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        ListView list = results();
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(View.INVISIBLE, callButton(list.getChildAt(i)).getVisibility());
    }

    @Test
    public void unknownNumberSaysThereIsNone() {
        assertEquals(NoSearchResultsFragment.class, search(R.id.kp_n9, R.id.kp_n9).getClass());
        assertEquals("No rider has the number 99", ((TextView) activity.findViewById(R.id.no_results_msg)).getText().toString());
    }

    @Test
    public void tappingTheDnfLineRecordsDnfAfterConfirmation() {
        ListView list = results();
        // The header row opens no dialog; row 5, the DNF line, asks for confirmation.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(latestAlert());
        list.performItemClick(list.getChildAt(5), 5, 5);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, db().getNumDNF());

        list.performItemClick(list.getChildAt(5), 5, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db().getNumDNF());
        assertEquals("Rider 12 has been marked as Did Not Finish", ShadowToast.getTextOfLatestToast());
        // The DNF is recorded at the current checkpoint, 2.
        Cursor cursor = db().getRiderCheckinsCursor(12);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, cursor.getInt(0));
        assertEquals(RiderDatabase.STATUS_DNF, cursor.getString(1));
        cursor.close();
    }
}
