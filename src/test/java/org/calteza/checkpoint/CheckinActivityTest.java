/*
 * Drives CheckinActivity under Robolectric against the local rider database, with checkpoint 1 and
 * riders 12 and 34 seeded before each test. Numbers are entered by clicking keypad buttons, by
 * tapping alphabetic matches, or by feeding fake speech-recognizer results. The tests then compare
 * what the database recorded with what the results list shows. Tests that need extra data seed it
 * before calling start(), so the activity opens on that data. The last test walks the collection
 * fragments through each mode switch, including the microphone permission request that speech
 * needs.
 */
package org.calteza.checkpoint;

import android.Manifest;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckinActivityTest extends TestSupport {

    /**
     * Kept so a test can pause, stop and restart the same activity instance rather than build a
     * new one.
     */
    private ActivityController<CheckinActivity> controller;
    private CheckinActivity activity;

    @Before
    public void riders() {
        // No rider 99 is registered, so typing 99 later records an UNREG check-in.
        setCheckpoint(1);
        addRider(12, "Ann", "Lee");
        addRider(34, "Bob", "Ray");
    }

    private void start() {
        // setup() runs create, start and resume, so both fragment containers are filled when this
        // returns.
        controller = Robolectric.buildActivity(CheckinActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Each argument is a view id, clicked in the order given, as a user would press the keys.
     */
    private void type(int... keys) {
        for (int key : keys)
            activity.findViewById(key).performClick();
    }

    // this checkpoint's statuses, latest first, as the list shows them
    private List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        // Column 0 is the rider number and column 1 the status, giving rows such as "12 OK".
        Cursor cursor = db().getCheckinsCursor(1);
        while (cursor.moveToNext())
            statuses.add(cursor.getInt(0) + " " + cursor.getString(1));
        cursor.close();
        return statuses;
    }

    private List<String> listed() {
        // The results container holds a CheckinListFragment whose adapter items are the display
        // strings.
        CheckinListFragment list = (CheckinListFragment) activity.getFragmentManager().findFragmentById(R.id.container_results);
        ListAdapter adapter = list.getListAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add((String) adapter.getItem(i));
        return rows;
    }

    @Test
    public void theLauncherIsTheCheckinScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CheckinActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void numericKeypadRecordsEachKindOfCheckin() throws Exception {
        // Rider 34's DNF at checkpoint 2 makes a later OK at checkpoint 1 record as ZDNF. Rider
        // 56's check-in an hour ago sorts last in a latest-first list.
        addRider(56, "Cy", "Leeds");
        db().insertCheckin(34, 2, new Date(), RiderDatabase.STATUS_DNF, "other phone", null);
        db().insertCheckin(56, 1, new Date(System.currentTimeMillis() - 3600 * 1000), RiderDatabase.STATUS_OK, "other phone", null);
        start();

        type(R.id.kp_n1, R.id.kp_n2, R.id.kp_enter);
        // Speech output is asynchronous, so this waits until the first announcement has been made.
        waitFor(() -> "Rider 12 checked in".equals(lastSpoken()));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call its init listener itself, so SUCCESS is delivered by
        // hand before checking that the language was set to US English.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.US, engine.getCurrentLanguage());
        // A second 12 is recorded as DUP, 99 as UNREG, and 34 as ZDNF.
        type(R.id.kp_n1, R.id.kp_n2, R.id.kp_enter);
        type(R.id.kp_n9, R.id.kp_n9, R.id.kp_enter);
        type(R.id.kp_n3, R.id.kp_n4, R.id.kp_enter);
        waitFor(() -> lastSpoken().startsWith("Rider 34"));

        List<String> recorded = statuses();
        // The four new rows share nearly the same time, so only 56's older row has a fixed place:
        // index 4, last. The other four are sorted before they are compared.
        assertEquals("56 OK", recorded.remove(4));
        Collections.sort(recorded);
        assertEquals(Arrays.asList("12 DUP", "12 OK", "34 ZDNF", "99 UNREG"), recorded);
        List<String> rows = listed();
        assertEquals(5, rows.size());
        // A listed row starts with the number, two spaces, then first and last names.
        assertTrue(rows.get(4), rows.get(4).startsWith("56  Cy Leeds"));
        String shown = String.join("|", rows);
        assertTrue(shown, shown.contains("12  Ann Lee") && shown.contains("  DUP") && shown.contains("  ZDNF"));
        // The unregistered rider has no name, so the number is followed by blank padding.
        assertTrue(shown, shown.contains("99    ") && shown.contains("  UNREG"));

        // another checkpoint chosen, and a check-in there, while another screen was in front
        controller.pause().stop();
        // The checkpoint is changed while the activity is stopped. Restart must re-read it and
        // reload the list, which then holds only rider 12's check-in at checkpoint 2.
        setCheckpoint(2);
        db().insertCheckin(12, 2, new Date(), RiderDatabase.STATUS_OK, "other phone", null);
        controller.restart().resume();
        rows = listed();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("12  Ann Lee"));
    }

    @Test
    public void withoutACheckpointNothingIsRecorded() {
        // Removing the stored checkpoint leaves the activity with none chosen.
        prefs().edit().remove(app.getString(R.string.pref_key_checkpoint)).commit();
        start();
        type(R.id.kp_n1, R.id.kp_n2, R.id.kp_enter);

        assertEquals(app.getString(R.string.no_checkpoint), ShadowToast.getTextOfLatestToast());
        // The export cursor covers all checkpoints, so zero means nothing was written anywhere.
        assertEquals(0, db().getExportCheckinsCursor().getCount());
    }

    @Test
    public void alphabeticKeypadListsMatchesAndRecordsTheConfirmedChoice() throws Exception {
        addRider(56, "Cy", "Leeds");
        start();
        // The fragment swap is committed asynchronously, so pending transactions are run before
        // the new keypad's buttons are looked up.
        activity.useAlphaKeypad(null);
        activity.getFragmentManager().executePendingTransactions();

        // Typing "lee" matches Lee and Leeds but not Ray, giving two entries.
        type(R.id.kp_l, R.id.kp_e, R.id.kp_e);
        ListView matches = (ListView) activity.findViewById(R.id.list_matches);
        assertEquals(2, matches.getAdapter().getCount());
        // populateItems creates the child views, so getChildAt(1) is not null. Position 1 is the
        // rider recorded below as 56.
        shadowOf(matches).populateItems();
        matches.performItemClick(matches.getChildAt(1), 1, 1);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> statuses().size() == 1);

        assertEquals(Arrays.asList("56 OK"), statuses());
    }

    @Test
    public void spokenNumbersAreRecordedAsTypedOnes() throws Exception {
        // Permission is granted before start, so useSpeech opens the speech fragment without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        activity.useSpeech(null);
        activity.getFragmentManager().executePendingTransactions();

        SpeechRecognitionFragment speech = (SpeechRecognitionFragment) activity.getFragmentManager()
                .findFragmentById(R.id.container_collection);
        speech.onBeginningOfSpeech();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The partial "12", the partial "12 and 9" and the final "12 and 99" record 12, 9 and 99
        // once each. Sorted as text, they read "12 OK", "9 UNREG", "99 UNREG".
        shadowOf(recognizer).triggerOnPartialResults(results("12"));
        shadowOf(recognizer).triggerOnPartialResults(results("12 and 9"));
        shadowOf(recognizer).triggerOnResults(results("12 and 99"));
        waitFor(() -> statuses().size() == 3);

        List<String> recorded = statuses();
        Collections.sort(recorded);
        assertEquals(Arrays.asList("12 OK", "9 UNREG", "99 UNREG"), recorded);
    }

    @Test
    public void fragmentButtonsSwitchBetweenTheModes() {
        // With the numeric default off, the activity opens on the dormant fragment.
        setPref(R.string.pref_key_default_to_numeric, false);
        start();
        assertMode(DormantDataCollectionFragment.class);

        activity.useNumericKeypad(null);
        assertMode(NumericKeypadFragment.class);
        activity.useAlphaKeypad(null);
        assertMode(AlphaKeypadFragment.class);
        activity.onAlphaToNumeric(null);
        assertMode(NumericKeypadFragment.class);

        // speech asks for the microphone first
        activity.findViewById(R.id.kp_speech).performClick();
        // Without the permission, the click only requests RECORD_AUDIO and the mode stays numeric.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertMode(NumericKeypadFragment.class);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The request result is delivered by hand, using the activity's own request code.
        activity.onRequestPermissionsResult(DataEntryActivity.REQUEST_SPEECH_PERMISSION,
                new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertMode(SpeechRecognitionFragment.class);

        activity.onSpeechToAlphaKeypad(null);
        assertMode(AlphaKeypadFragment.class);
        activity.useSpeech(null);
        assertMode(SpeechRecognitionFragment.class);
        activity.onStopSpeech(null);
        assertMode(DormantDataCollectionFragment.class);
    }

    /**
     * Mode switches are committed asynchronously, so pending transactions are run before the
     * collection container is read.
     */
    private void assertMode(Class<? extends Fragment> mode) {
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(mode, activity.getFragmentManager().findFragmentById(R.id.container_collection).getClass());
    }

    private static Bundle results(String heard) {
        Bundle bundle = new Bundle();
        // Recognizer listeners read a list of candidate phrases under RESULTS_RECOGNITION; this
        // bundle carries exactly one.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(heard)));
        return bundle;
    }

    private static String lastSpoken() {
        TextToSpeech speaker = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String text = speaker == null ? null : shadowOf(speaker).getLastSpokenText();
        // Returns an empty string instead of null, so callers can call equals and startsWith
        // without a null check.
        return text == null ? "" : text;
    }
}
