package org.calteza.checkpoint;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple 'null' Fragment showing an empty layout.
 */
public class EmptyFragment extends Fragment {

    private static final String TAG = "Checkpoint";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the view to the
        // container itself.
        Log.d(TAG, "Empty fragment onCreateView");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }

}
