package org.calteza.checkpoint;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Preference screen loaded from an XML resource, with an extra inflated layout placed above the
 * preference list. onCreateView wraps both in one vertical LinearLayout and returns that as the
 * fragment's view.
 */
public class SettingsFragment extends PreferenceFragment {
	private static final String TAG = "Checkpoint";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Load the preferences from an XML resource
	    addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

	    View titleView = super.onCreateView(inflater, container, savedInstanceState);

		// Inflated without attaching to the container, because it is added to the new layout
		// instead.
		View tablePreferencesView = inflater.inflate(R.layout.fragment_settings_outer, container, false);

	    LinearLayout layout = new LinearLayout(getActivity());
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT));

	    // Added order sets the display order: the outer layout comes first, then the default
	    // preference view.
	    layout.addView(tablePreferencesView);
	    layout.addView(titleView);

	    return layout;
	}
	
}
