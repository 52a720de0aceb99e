/*
 * Listens for speech while the fragment is resumed and turns spoken whole numbers into rider
 * numbers, which it reports to the host DataEntryListener. The recognizer is created on demand in
 * onResume and destroyed in onPause. Partial and final results both pass through
 * addSpeechRecognitionResult, which compares each result with the last one seen in the current
 * utterance so that only newly added words are parsed again. The end of speech, or a speech
 * timeout, asks the activity to stop recognition.
 */
package org.calteza.checkpoint;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SpeechRecognitionFragment extends Fragment implements RecognitionListener {	
	private static final String STAG = "Speech Recognition";
	private static final String TAG = "Checkpoint";
	
	public SpeechRecognitionFragment() {
	}

	/**
	 * Null whenever no recognizer exists; getSpeechRecognizer creates one and
	 * destroySpeechRecognizer clears it.
	 */
	protected SpeechRecognizer mSr;
	/**
	 * The last result within the current utterance; it is reset to empty at the start of speech,
	 * and addSpeechRecognitionResult expects it to be set.
	 */
	protected String mCurrentRecognizedResult;	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		Log.d(TAG, "Speech recognition fragment onCreateView");
	    return inflater.inflate(R.layout.fragment_speech_recognition, container, false);
	}

	
	@Override
	public void onDestroy() {
		Log.d(TAG, "SRF.onDestroy");
		super.onDestroy();
	}

	
	@Override
	public void onResume() {
		Log.d(TAG, "SRF.onResume");
	    
		// Paired with the destroy in onPause, so no recognizer outlives the resumed state.
		startSpeechRecognition();
	    
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "SRF.onPause");
	    
		destroySpeechRecognizer();
		
		super.onPause();
	}
	
	protected void stopSpeechRecognitionFragment() {
		// The host activity must implement DataEntryListener, or this cast throws.
		DataEntryListener del = (DataEntryListener) getActivity();
		del.stopSpeechRecognition();
	}
	private SpeechRecognizer getSpeechRecognizer() {
		if (mSr == null) {
			Log.d(TAG, "Creating new SpeechRecognizer");
			mSr = SpeechRecognizer.createSpeechRecognizer(getActivity());
			// The listener is set once, when the recognizer is created, and routes every callback
			// to this fragment.
			mSr.setRecognitionListener(this);
		}
		return mSr;
	}
	private void destroySpeechRecognizer() {
		if (mSr != null) {
			mSr.stopListening();
			mSr.cancel();
			mSr.destroy();
			// Clearing the field makes the next getSpeechRecognizer build a fresh recognizer.
			mSr = null;
		}
	}
	
	protected void startSpeechRecognition() {
		Log.d(TAG, "SRF.startSpeechRecognition");
		SpeechRecognizer sr = getSpeechRecognizer();
		
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
		
		// Partial results let numbers be reported while the rider is still speaking.
		intent.putExtra (RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		
		// All three silence and length extras use the same 10-second TIMEOUT_LENGTH.
		intent.putExtra (RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, TIMEOUT_LENGTH);
		intent.putExtra (RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, TIMEOUT_LENGTH);
		intent.putExtra (RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, TIMEOUT_LENGTH);
		intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
		intent.putExtra("android.speech.extra.DICTATION_MODE", true);

		sr.startListening(intent);
	}

	@Override
	public void onBeginningOfSpeech() {
		// Each new utterance compares its results against an empty previous result.
		initSpeechRecognitionResults();
		Log.d(STAG, "onBeginningOfSpeech");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		Log.d(STAG, "onEndOfSpeech");
		// End of speech hands control back to the activity to stop recognition.
		stopSpeechRecognitionFragment();
	}

	@Override
	public void onError(int error) {
		Log.d(STAG, "onError");
		switch (error) {
		case SpeechRecognizer.ERROR_AUDIO:
			Log.d(STAG, "Audio recording error");
			break;
		case SpeechRecognizer.ERROR_CLIENT:
			Log.d(STAG, "Other client error(s)");
			break;
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			Log.d(STAG, "Insufficient permissions");
			break;
		case SpeechRecognizer.ERROR_NETWORK:
			Log.d(STAG, "Network error");
			break;
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			Log.d(STAG, "Network timeout");
			break;
		case SpeechRecognizer.ERROR_NO_MATCH:
			Log.d(STAG, "No recognition match");
			break;
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			Log.d(STAG, "Speech recognizer is busy");
			break;
		case SpeechRecognizer.ERROR_SERVER:
			Log.d(STAG, "Server error(s)");
			break;
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
			Log.d(STAG, "Nothing was spoken");
			// Of the errors, only a speech timeout stops recognition; the others are just logged.
			stopSpeechRecognitionFragment();
			break;
		default:
			break;
		}
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Log.d(STAG, "onEvent");
		
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		Log.d(STAG, "onPartialResults");
		ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (list == null) return;
		final int count = list.size();
		if (count <= 0) return;
		Log.d(STAG, count + " results");
		for (int i = 0; i < count; i++) {
			Log.d(STAG, "    " + list.get(i));
		}
		// Only the top hypothesis is parsed; the rest are only logged.
		addSpeechRecognitionResult(list.get(0));
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Log.d(STAG, "onReadyForSpeech");
	}

	@Override
	public void onResults(Bundle results) {
		Log.d(STAG, "onResults");
		ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (list == null) return;
		final int count = list.size();
		Log.d(STAG, count + " results");
		if (count <= 0) return;
		addSpeechRecognitionResult(list.get(0));
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	
	/**
	 * Ten seconds, given in milliseconds as the recognizer extras expect.
	 */
	protected static final int TIMEOUT_LENGTH = 10 * 1000;
	
	public void addSpeechRecognitionResult(String r) {
		Log.d(TAG, "addSpeechRecognitionResult: " + r);
		
		if (r == null) return;
		if (r.length() == 0) return;
		
		// The first result of an utterance is parsed whole.
		if (mCurrentRecognizedResult.length() == 0) {  // no previous version
			recognizeNewSpeechResult(r);
			mCurrentRecognizedResult = r;
		} else {
			// Repeated partial results produce no further reports.
			if (r.equals(mCurrentRecognizedResult)) return;  // ignore duplicate results
			
			final int len = mCurrentRecognizedResult.length();
			// A shorter result cannot extend the previous one, so it is parsed again in full.
			if (r.length() < len) {	// shorter than the previous result, so treat it as entirely new
				recognizeNewSpeechResult(r);
				mCurrentRecognizedResult = r;
			} else {
				// Here r is longer than the previous result, since an equal one has already
				// returned, so charAt(len) below is in range. Previous "12 3" and new "12 34" give
				// len 4 and charAt(4) '4', so start is 3 and "34" is parsed. New "12 3 5" gives
				// charAt(4) ' ', so " 5" is parsed.
				String prev = r.substring(0, len);
				if (prev.equals(mCurrentRecognizedResult)) {
					// a word that the new result lengthens, such as "9" becoming "99", is
					// recognized again whole
					int start = (r.charAt(len) == ' ') ? len : prev.lastIndexOf(' ') + 1;
					String newpart = r.substring(start);
					recognizeNewSpeechResult(newpart);
					mCurrentRecognizedResult = r;
				} else {  	// new result isn't just a tweak of the previous
					// A changed earlier word means the whole result is parsed again, so numbers
					// already reported can be reported a second time.
					recognizeNewSpeechResult(r);
					mCurrentRecognizedResult = r;
				}
			}
		}
			
	}
	public void recognizeNewSpeechResult(String r) {
		Log.d(TAG, "recognized result: " + r);
		r = r.trim();
		// Splits on spaces, and trimming skips runs of them: "  12  7" yields "12" and then "7".
		while (r.length() > 0) {
			int space = r.indexOf(' ');
			if (space == -1) space = r.length();
			String token = r.substring(0, space).trim();
			recognizeNewSpeechWord(token);
			r = r.substring(space).trim();
		}
	}
	public void recognizeNewSpeechWord(String word) {
	    Log.d(TAG, "Recognize word '" + word + "'");
		try {
			// Only whole words that parse as integers count; parseInt accepts a leading sign, so
			// "+7" reports 7.
			int n = Integer.parseInt(word);  // is it a number?
			returnRiderNumber(n);
		} catch (NumberFormatException e) {
    		Log.d(TAG, word + "is not a number");
    		// not a number, so just drop it, for now.
		}
		
	}
	public void returnRiderNumber(int number) {
	    Log.d(TAG, "SRF rider # " + number);
		DataEntryListener del = (DataEntryListener) getActivity();
		// Each number is reported at once; the activity decides what a rider number means there.
		del.reportRiderNumber(number);
	}
	public void initSpeechRecognitionResults() {
		// Called from onBeginningOfSpeech, before any result of the utterance arrives.
		mCurrentRecognizedResult = "";
	}
	
	
}
