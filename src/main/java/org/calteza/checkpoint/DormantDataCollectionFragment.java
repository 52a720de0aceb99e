package org.calteza.checkpoint;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A Fragment shown while no data-entry mode is active, with a button that starts speech.
 */
public class DormantDataCollectionFragment extends Fragment {

    private static final String TAG = "Checkpoint";

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public DormantDataCollectionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "Dormant fragment onCreateView");

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_dormant_data_collection, container, false);

        // if speech recognition is not enabled, we hide the activate button
        boolean speechRecognition = ((BaseActivity)getActivity()).prefSpeechRecognition();
        // The host must be a BaseActivity. INVISIBLE rather than GONE keeps the button's space, so
        // the layout doesn't shift.
        fragmentView.findViewById(R.id.use_speech).setVisibility(speechRecognition ? View.VISIBLE : View.INVISIBLE);

        return fragmentView;
    }

}
