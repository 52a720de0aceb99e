/*
 * Checks the settings screen's preferences, how chosen settings change the check-in and search
 * screens, and the options menu the screens share. Preferences are read through the settings
 * fragment by their key strings; a change is stored and read by each screen built afterwards, so a
 * fresh activity is started after every change. The SCREENS table ties each screen to its help
 * page and to the menu item that opens it, and drives both the help test and the navigation test.
 */
package org.calteza.checkpoint;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMenusTest extends TestSupport {

    private static <T extends Activity> T start(Class<T> screen) {
        // Builds a new activity on each call, taken through create, start and resume.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private Preference preference(SettingsActivity settings, int keyId) {
        // Preferences belong to the fragment with id settings_fragment; their keys come from
        // string resources.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        return fragment.findPreference(app.getString(keyId));
    }

    private static Class<?> mode(Activity screen) {
        // The fragment in the collection container shows which entry mode a screen started in.
        Fragment fragment = screen.getFragmentManager().findFragmentById(R.id.container_collection);
        return fragment.getClass();
    }

    @Test
    public void settingsScreenOffersEachPreference() {
        SettingsActivity settings = start(SettingsActivity.class);

        ListPreference checkpoint = (ListPreference) preference(settings, R.string.pref_key_checkpoint);
        // The checkpoint list's entries come straight from the checkpoint_names array.
        assertArrayEquals(app.getResources().getStringArray(R.array.checkpoint_names), checkpoint.getEntries());
        for (int key : new int[] { R.string.pref_key_default_to_numeric, R.string.pref_key_speech_recognition,
                R.string.pref_key_use_cloud, R.string.pref_key_use_custom_registration_url, R.string.pref_key_use_custom_sync_dir })
            assertTrue(preference(settings, key) instanceof CheckBoxPreference);
        assertTrue(preference(settings, R.string.pref_key_registration_url) instanceof EditTextPreference);
        assertTrue(preference(settings, R.string.pref_key_sync_dir) instanceof EditTextPreference);
    }

    @Test
    public void checkpointChosenInSettingsNamesTheCheckinScreenAndTakesItsCheckins() {
        addRider(12, "Ann", "Lee");
        ((ListPreference) preference(start(SettingsActivity.class), R.string.pref_key_checkpoint)).setValue("2");

        // setValue stored the choice, which this newly built screen reads for its title and its
        // check-ins.
        CheckinActivity checkin = start(CheckinActivity.class);
        assertEquals("Rest stop 2", checkin.getTitle().toString());
        // Keys 1, 2 and enter check in rider 12.
        for (int key : new int[] { R.id.kp_n1, R.id.kp_n2, R.id.kp_enter })
            checkin.findViewById(key).performClick();
        Cursor cursor = db().getCheckinsCursor(2);
        assertTrue(cursor.moveToFirst());
        assertEquals(12 + " " + RiderDatabase.STATUS_OK, cursor.getInt(0) + " " + cursor.getString(1));
        // Exactly one check-in, an OK, is recorded at checkpoint 2.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void dataEntrySettingsChooseTheKeypadAndTheSpeechButton() {
        setCheckpoint(1);
        SettingsActivity settings = start(SettingsActivity.class);
        CheckBoxPreference numeric = (CheckBoxPreference) preference(settings, R.string.pref_key_default_to_numeric);
        CheckBoxPreference speech = (CheckBoxPreference) preference(settings, R.string.pref_key_speech_recognition);

        // An unchecked numeric default gives the dormant fragment; checked, both check-in and
        // search open on the keypad.
        numeric.setChecked(false);
        assertEquals(DormantDataCollectionFragment.class, mode(start(CheckinActivity.class)));
        numeric.setChecked(true);
        assertEquals(NumericKeypadFragment.class, mode(start(CheckinActivity.class)));
        assertEquals(NumericKeypadFragment.class, mode(start(SearchActivity.class)));

        // The speech button shows before this setting is changed; unchecking it makes the button
        // invisible rather than gone.
        assertEquals(View.VISIBLE, start(CheckinActivity.class).findViewById(R.id.kp_speech).getVisibility());
        speech.setChecked(false);
        assertEquals(View.INVISIBLE, start(CheckinActivity.class).findViewById(R.id.kp_speech).getVisibility());
    }

    // each screen with its help page and the options item that opens it (0: none)
    private static final Object[][] SCREENS = {
            { CheckinActivity.class, "checkin.html", 0 },
            { SearchActivity.class, "search.html", R.id.action_search },
            { MissingRidersActivity.class, "missing-riders.html", R.id.action_missing_riders },
            { ArrivedRidersActivity.class, "arrived-riders.html", R.id.action_arrived_riders },
            { StatusActivity.class, "status.html", R.id.action_status },
            { SynchronizeActivity.class, "synchronize.html", R.id.action_synchronize },
            { ToolsActivity.class, "tools.html", R.id.action_tools },
            { SettingsActivity.class, "settings.html", R.id.action_settings },
    };

    @Test
    public void eachScreensHelpPageOpensFromTheOptionsMenu() throws Exception {
        setCheckpoint(1);
        // The cast is unchecked, so each table entry's first element must be a BaseActivity
        // subclass.
        for (Object[] screen : SCREENS)
            assertHelp(start((Class<? extends BaseActivity>) screen[0]), (String) screen[1]);
        setCheckpoint(0);
        // At the start checkpoint the missing-riders screen uses its own help page.
        assertHelp(start(MissingRidersActivity.class), "missing-riders-start-checkpoint.html");
    }

    private void assertHelp(BaseActivity screen, String page) throws Exception {
        assertEquals(page, screen.getHelpFileName());
        shadowOf(screen).clickMenuItem(R.id.action_help);
        // Help opens as an alert whose view is a WebView.
        WebView help = (WebView) shadowOf(latestAlert()).getView();
        assertTrue(page, latestAlert().isShowing());
        assertEquals("file:///android_asset/" + page, shadowOf(help).getLastLoadedUrl());
        // Opening the asset throws if the page is not packaged, so a missing help file fails the
        // test.
        app.getAssets().open(page).close();
    }

    @Test
    public void optionsMenuMovesBetweenTheScreens() {
        setCheckpoint(1);
        CheckinActivity checkin = start(CheckinActivity.class);
        for (Object[] screen : SCREENS) {
            int item = (Integer) screen[2];
            // The check-in screen has no item of its own, so entries with 0 are skipped here.
            if (item == 0)
                continue;
            shadowOf(checkin).clickMenuItem(item);
            // Each item must start the activity named in its table entry.
            assertEquals(((Class<?>) screen[0]).getName(), shadowOf(checkin).getNextStartedActivity().getComponent().getClassName());
        }

        for (Object[] screen : SCREENS) {
            Activity activity = start((Class<? extends Activity>) screen[0]);
            Menu menu = shadowOf(activity).getOptionsMenu();
            int own = (Integer) screen[2];
            // Expects 8 items on the check-in screen and 7 on the others, where the screen's own
            // item is absent; help is on every screen.
            assertEquals(own == 0 ? 8 : 7, menu.size());
            if (own != 0)
                assertNull(menu.findItem(own));
            assertNotNull(menu.findItem(R.id.action_help));
        }

        SettingsActivity settings = start(SettingsActivity.class);
        // The home item finishes the settings screen instead of starting another.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
