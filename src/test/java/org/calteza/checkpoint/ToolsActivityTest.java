/*
 * Tests the two clearing tools of ToolsActivity against three check-ins stored in setup: riders 12
 * and 34 at checkpoint 1 from this phone, and rider 12 at checkpoint 2 from another device, with
 * the phone set to checkpoint 1. Each test taps a tool, confirms the dialog and then polls the
 * database with waitFor until the delete shows.
 */
package org.calteza.checkpoint;

import android.content.DialogInterface;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest extends TestSupport {

    private ToolsActivity activity;

    @Before
    public void checkins() {
        setCheckpoint(1);
        Date now = new Date();
        // Both rows at checkpoint 1 share one timestamp and the statuses differ, so clearing has
        // to remove OK and DNF alike.
        db().insertCheckin(12, 1, now, RiderDatabase.STATUS_OK, "me", null);
        db().insertCheckin(34, 1, now, RiderDatabase.STATUS_DNF, "me", null);
        db().insertCheckin(12, 2, now, RiderDatabase.STATUS_OK, "other phone", null);
        activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
    }

    // rider@checkpoint of every stored check-in, sorted
    private List<String> stored() {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = db().getExportCheckinsCursor();
        while (cursor.moveToNext())
            rows.add(cursor.getInt(0) + "@" + cursor.getInt(1));
        cursor.close();
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void clearingThisCheckpointKeepsTheOthers() throws Exception {
        activity.clearCheckpointCheckins(null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the first delete to show; only the checkpoint 2 row remains, which shows that
        // clearing this checkpoint acts on checkpoint 1 alone.
        waitFor(() -> stored().size() < 3);

        assertEquals(Arrays.asList("12@2"), stored());
        assertEquals("All checkins cleared for this checkpoint", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingAllEmptiesTheCheckins() throws Exception {
        activity.clearAllCheckins(null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stored().isEmpty());
        assertEquals("All checkins cleared", ShadowToast.getTextOfLatestToast());
    }
}
