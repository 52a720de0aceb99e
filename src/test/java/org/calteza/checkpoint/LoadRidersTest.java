/*
 * Checks reloading rider registrations from a file addressed by a custom registration URL, with
 * the cloud turned off. reload() writes the given lines to a file in a temporary folder and runs
 * ToolsActivity's reload. It then waits until a toast or a result alert appears. A file with bad
 * lines must report each one by line number while its good lines replace the old list. A missing
 * file must leave the old list in place.
 */
package org.calteza.checkpoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadRidersTest extends TestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File riderFile;

    @Before
    public void customUrl() throws Exception {
        // Rider 99 shows whether the old list was replaced or kept.
        addRider(99, "Old", "Entry");
        riderFile = new File(folder.getRoot(), "riders.txt");
        setPref(R.string.pref_key_use_cloud, false);
        setPref(R.string.pref_key_use_custom_registration_url, true);
        // The registration URL is the rider file's file: URI.
        prefs().edit().putString(app.getString(R.string.pref_key_registration_url), riderFile.toURI().toString()).commit();
    }

    // reloads from a screen and waits for the outcome: a toast or an alert other than the progress dialog
    private void reload(String... lines) throws Exception {
        // With no lines the file is never written, so it does not exist.
        if (lines.length > 0)
            Files.write(riderFile.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        activity.reloadRiderRegistrations();
        // The progress dialog shown during loading is skipped, so the wait ends only on the
        // outcome.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                || (latestAlert() != null && !(latestAlert() instanceof ProgressDialog)));
    }

    @Test
    public void badLinesAreListedWithTheirNumbers() throws Exception {
        reload("12,Ann,Lee,F,Fresno,CA,555-0101,Kin Lee,555-0201,M,",
                "34,Bob,Ray,M,Clovis,CA,555-0102",
                "x5,Cy,Leeds,M,Fresno,CA,555-0103,Kin Leeds,555-0203,S,",
                "56,Di,Fox,F,Fresno,CA,555-0104,Kin Fox,555-0204,L,");

        ListView list = (ListView) latestAlert().findViewById(R.id.dialog_list);
        ListAdapter errors = list.getAdapter();
        assertEquals(2, errors.getCount());
        assertEquals("Line # 2: Not enough data", errors.getItem(0));
        assertEquals("Line # 3: Invalid rider number", errors.getItem(1));
        // The two valid riders replaced rider 99.
        assertEquals(2, db().getRegistrationCount());
        assertEquals("Di", db().getRiderRegistration(56).getFirstName());
    }

    @Test
    public void aMissingFileKeepsTheOldList() throws Exception {
        reload();

        AlertDialog alert = latestAlert();
        String message = shadowOf(alert).getMessage().toString();
        assertTrue(message, message.startsWith("Could not find rider file"));
        assertEquals("Old", db().getRiderRegistration(99).getFirstName());
        assertEquals(1, db().getRegistrationCount());
    }
}
