/*
 * Fragment shown when a rider-number search finds nothing: it displays the no-results text
 * followed by the searched number from its arguments, and announces that text for accessibility
 * once resumed.
 */
package org.calteza.checkpoint;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NoSearchResultsFragment extends Fragment {
	
	private static final String TAG = "Checkpoint";
	
	public NoSearchResultsFragment( ) {
		
	}
	
	public int getRiderNumber( ) {
		Bundle args = getArguments( );
		// Arguments must be set before the view is created; the number falls back to 0 when the
		// key is absent.
		return args.getInt ( SearchActivity.ARG_RIDER_NUMBER, 0 );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState ) {
		Log.d( TAG, "Dormant fragment onCreateView" );
		View rootView = inflater.inflate(
				R.layout.fragment_no_search_results, container, false );
		TextView tv = rootView.findViewById( R.id.no_results_msg );
		// The number is appended directly after the resource string with no separator.
		tv.setText( getResources().getString( R.string.no_search_results ) + getRiderNumber() );
		return rootView;
	}
	
	@Override
	public void onResume( ) {
		Log.d( TAG, "NoSearchResultsFragment.onResume" );
		super.onResume( );
		TextView tv = getActivity().findViewById( R.id.no_results_msg );
		if( tv != null ) {
			tv.announceForAccessibility( tv.getText() );
		}
	}


}
