package org.calteza.checkpoint;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Abstract superclass holding the logic for the data-collection mode (numeric keypad, alpha
 * keypad, or speech recognition), including choosing the initial mode and switching between modes.
 */

abstract public class DataEntryActivity extends BaseActivity {

    // request code for the speech (audio recording) permission
    protected static final int REQUEST_SPEECH_PERMISSION = 900;

    // 'protected' so subclasses can read the current mode
    protected int mCollectionType = COLLECTION_TYPE.TYPE_NONE;

    /**
     * Mode constants. TYPE_NONE also marks "not chosen yet" in initDataEntryFragment, and there it
     * selects the dormant fragment.
     */
    protected interface COLLECTION_TYPE {
        int TYPE_NONE = 0;
        int TYPE_SPEECH = 1;
        int TYPE_KEYPAD = 2;
        int TYPE_ALPHA = 3;
    }
    
    // leave speech-recognition mode when the activity is paused
    @Override
    public void onPause() {
        Log.d("Checkpoint", "DCA.onPause()");

        // Runs before super.onPause(). It is a no-op unless speech mode is active, and otherwise
        // replaces the speech fragment with the default one.
        stopSpeechRecognition();
        super.onPause();
    }

    // called from subclasses to set the initial data-entry fragment
    protected void initDataEntryFragment(Bundle savedInstanceState) {

        // Check that the activity is using the layout version with
        // the data-entry container
        if ( findViewById(R.id.container_collection) != null ) {
            Log.d("Checkpoint", "data entry fragment container exists");

            // However, if we're being restored from a previous state,
            // then we don't need to do anything and should return or else
            // we could end up with overlapping fragments.
            if ( savedInstanceState != null )
                return;

            // Create an instance of the appropriate fragment to be placed inside the UI layout
            Fragment dataEntryFragment = null;

            // In case this activity was started with special instructions from an Intent,
            // pass the Intent's arguments to the fragment as arguments.
            Bundle args = getIntent().getExtras();
            // getExtras() returns null when the Intent has no extras. A fresh Bundle lets the
            // alpha case add its flags either way.
            if ( args == null )
                args = new Bundle();

            // If an explicit collection type hasn't been set, use the default collection type
            if ( mCollectionType == COLLECTION_TYPE.TYPE_NONE ) {
                // This may still be TYPE_NONE when the numeric default preference is off, which
                // leads to the dormant fragment below.
                mCollectionType = getDefaultDataEntryType();
            }

            Log.d("Checkpoint", "about to create new Fragment");
            switch (mCollectionType) {
                case COLLECTION_TYPE.TYPE_NONE:
                    // the Fragment that displays 'click to start'
                    dataEntryFragment = new DormantDataCollectionFragment();
                    break;

                case COLLECTION_TYPE.TYPE_KEYPAD:
                    dataEntryFragment = new NumericKeypadFragment();
                    break;

                case COLLECTION_TYPE.TYPE_ALPHA:
                    dataEntryFragment = new AlphaKeypadFragment();

                    // explicitly record our stance on selection confirmation
                    args.putBoolean(AlphaKeypadFragment.KEY_CONFIRM_SELECTION, requireAlphaSelectionConfirmation());

                    // and whether the name list is limited to missing riders
                    args.putBoolean(AlphaKeypadFragment.KEY_ONLY_SHOW_MISSING_RIDERS, limitNamesToMissingRiders());
                    break;

                // Speech falls through to default, so no fragment is added at startup and the
                // container stays empty.
                case COLLECTION_TYPE.TYPE_SPEECH:

                default:
                    // leave Fragment empty
                    break;
            }

            // Null only for speech or an unrecognised type.
            if ( dataEntryFragment != null ) {
                dataEntryFragment.setArguments(args);

                // Add the fragment to the data-entry container
                Log.d("Checkpoint", "about to add data-entry fragment to the container");
                // add() rather than replace(): on a fresh start the container holds no fragment
                // yet.
                getFragmentManager().beginTransaction()
                        .add(R.id.container_collection, dataEntryFragment).commit();
            }
        }
    }

    // implement in our subclass
    abstract int getDefaultKeyboard();

    // switch into speech-recognition mode
    public void startSpeechRecognition() {
        Log.d("Checkpoint", "DCA.startSpeechRecognition");

        // if already recording, ignore
        if ( mCollectionType == COLLECTION_TYPE.TYPE_SPEECH )
            return;

        // Set before the transaction so that a repeated call returns early instead of stacking
        // another replace.
        mCollectionType = COLLECTION_TYPE.TYPE_SPEECH;

        // Create new fragment and transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_collection, new SpeechRecognitionFragment());
        transaction.commit();
    }

    // can be called by the header button to place us into speech-recognition mode
    public void useSpeech(View view) {
        // if the audio permission isn't granted yet, it is requested and the result
        // arrives in onRequestPermissionsResult
        if ( !Util.checkPermission(this, Manifest.permission.RECORD_AUDIO, true, REQUEST_SPEECH_PERMISSION) )
            return;

        useSpeechFragment();
    }

    // switches to the speech-recognition fragment, also after the permission has been granted
    public void useSpeechFragment() {
        // Unlike startSpeechRecognition there is no guard here, so a call while already in speech
        // mode swaps in a new SpeechRecognitionFragment.
        mCollectionType = COLLECTION_TYPE.TYPE_SPEECH;

        // Create new fragment and transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_collection, new SpeechRecognitionFragment());
        transaction.commit();
    }

    public void useNumericKeypad(View view) {
        Log.d("Checkpoint", "DCA.useNumericKeypad");

        // ignore if currently in keypad mode
        if ( mCollectionType == COLLECTION_TYPE.TYPE_KEYPAD )
            return;
        // The sound plays only when leaving speech mode.
        if ( mCollectionType == COLLECTION_TYPE.TYPE_SPEECH )
            Audio.playSound(getApplicationContext(), R.raw.minor_down);

        mCollectionType = COLLECTION_TYPE.TYPE_KEYPAD;

        // Create new fragment and transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_collection, new NumericKeypadFragment());
        transaction.commit();
    }

    public void useAlphaKeypad(View view) {
        Log.d("Checkpoint", "DCA.useAlphaKeypad");

        // ignore if currently in alpha mode
        if ( mCollectionType == COLLECTION_TYPE.TYPE_ALPHA )
            return;
        if ( mCollectionType == COLLECTION_TYPE.TYPE_SPEECH )
            Audio.playSound(getApplicationContext(), R.raw.minor_down);

        mCollectionType = COLLECTION_TYPE.TYPE_ALPHA;

        // Create new fragment and transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Same flags as initDataEntryFragment sets, but the Intent's extras are not passed on
        // here.
        Fragment fragment = new AlphaKeypadFragment();
        Bundle args = new Bundle();
        args.putBoolean(AlphaKeypadFragment.KEY_CONFIRM_SELECTION, requireAlphaSelectionConfirmation());
        args.putBoolean(AlphaKeypadFragment.KEY_ONLY_SHOW_MISSING_RIDERS, limitNamesToMissingRiders());
        fragment.setArguments(args);

        transaction.replace(R.id.container_collection, fragment);
        transaction.commit();
    }

    // button callback switching from speech to the numeric keypad
    public void onSpeechToKeypad(View view) {
        useNumericKeypad(view);
    }

    // button callback switching from speech to the alphabetical keypad
    public void onSpeechToAlphaKeypad(View view) {
        useAlphaKeypad(view);
    }

    public void onAlphaToNumeric(View view) {
        useNumericKeypad(view);
    }

    // button callback to stop speech recognition
    public void onStopSpeech(View view) {
        stopSpeechRecognition();
    }

    // leaves speech-recognition mode, switching to the default data-entry mode
    public void stopSpeechRecognition() {
        Log.d("Checkpoint", "DCA.stopSpeechRecognition, current type = " + mCollectionType);

        // if not speech recording, this is a quick no-op
        if ( mCollectionType != COLLECTION_TYPE.TYPE_SPEECH )
            return;

        // fetch our default option and switch to that
        mCollectionType = getDefaultDataEntryType();
        playSound(R.raw.minor_down);

        // Create new fragment and transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        Fragment newFragment;
        // Only TYPE_KEYPAD gets a keypad. Any other default, including TYPE_ALPHA, shows the
        // dormant fragment, and the mode is then none, so that each keypad button leaves it.
        switch ( mCollectionType ) {
            case COLLECTION_TYPE.TYPE_KEYPAD:
                newFragment = new NumericKeypadFragment();
                break;

            default:
                mCollectionType = COLLECTION_TYPE.TYPE_NONE;
                newFragment = new DormantDataCollectionFragment();
                break;
        }

        transaction.replace(R.id.container_collection, newFragment);
        transaction.commit();
    }

    // translates the configured default to the internal collection type
    protected int getDefaultDataEntryType() {
        // Returns TYPE_NONE unless the numeric default preference is on, in which case the
        // subclass's keyboard choice is used.
        int desiredExperience = COLLECTION_TYPE.TYPE_NONE;

        if ( prefDefaultToNumeric() )
            desiredExperience = getDefaultKeyboard();

        return desiredExperience;
    }

    /**
     * Defaults for the alpha keypad arguments; subclasses may override these.
     */
    protected boolean requireAlphaSelectionConfirmation() {
        return true;
    }

    protected boolean limitNamesToMissingRiders() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Other request codes are left to the superclass.
        if ( requestCode != REQUEST_SPEECH_PERMISSION ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If request is cancelled, the result arrays are empty.
        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
            // Reached only when the permission was granted. On denial or cancellation the current
            // mode is left as it is.
            useSpeechFragment();
        }
    }

}
