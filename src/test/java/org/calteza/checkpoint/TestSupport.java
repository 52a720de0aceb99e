package org.calteza.checkpoint;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import cloud.CloudServer;

import static org.junit.Assert.assertTrue;

/**
 * Shared by the tests: a fresh app state for each test (the app keeps some in static fields),
 * settings, riders, the cloud stand-in and waiting for the app's worker threads.
 */
public abstract class TestSupport {

    protected Application app;
    protected CloudServer cloud;

    @Before
    public void resetAppState() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(RiderDatabase.class, "mRiderDatabase", null);
        RiderDatabase.sCheckedForNewRiderList = false;
        RiderDatabase.sDisplayedRiderUpdate = false;
        ReflectionHelpers.setStaticField(NotificationCoalescer.class, "sCurrentCoalescer", null);
        BaseActivity.sForegroundActivity = null;
        Audio.cleanupSpeech();
        Util.sRideDate = "2000-01-01";
        System.clearProperty(FirebaseConnector.CLOUD_URL_PROPERTY);
    }

    @After
    public void stopCloud() {
        if (cloud != null)
            cloud.stop();
    }

    // the cloud stand-in, with the cloud setting pointing the app at it
    protected void startCloud() throws Exception {
        cloud = new CloudServer(0);
        System.setProperty(FirebaseConnector.CLOUD_URL_PROPERTY, "http://127.0.0.1:" + cloud.getPort() + "/rides");
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected void setCheckpoint(int checkpoint) {
        prefs().edit().putString(app.getString(R.string.pref_key_checkpoint), Integer.toString(checkpoint)).commit();
    }

    protected void setPref(int keyId, boolean value) {
        prefs().edit().putBoolean(app.getString(keyId), value).commit();
    }

    protected RiderDatabase db() {
        return RiderDatabase.getRiderDatabase(app);
    }

    protected void addRider(int number, String first, String last) {
        db().insertRiderRegistration(new RiderDatabase.RiderRegistration(number, first, last, "F", "Fresno", "CA",
                "555-010" + number, "Kin of " + first, "555-020" + number, "M", null));
    }

    // runs the main looper until the condition holds, as the app's worker threads post to it
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // waits for the app's worker threads of that class to end
    protected static void joinThreads(String className) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getSimpleName().equals(className))
                thread.join(10000);
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
