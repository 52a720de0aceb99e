/*
 * Numeric keypad that builds a rider number one digit at a time in mResult and shows it in
 * kp_result after every key. Each digit multiplies the current value by ten and adds itself.
 * Cancel resets the value to 0, and Enter hands a positive value to the host activity through
 * DataEntryListener, then resets it. The value survives recreation through the instance-state
 * bundle, under a key read from a string resource. The host activity must be both a BaseActivity
 * and a DataEntryListener, since both casts are made on it.
 */
package org.calteza.checkpoint;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class NumericKeypadFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = "Checkpoint";
	
	protected int mResult = 0;
	
	public NumericKeypadFragment( ) {
		
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		Log.d( TAG, "NKF.onCreate" + (savedInstanceState != null ) );
		if( savedInstanceState != null ) {
			// The value is restored before super.onCreate and defaults to 0 when the key is
			// missing.
			setResult( savedInstanceState.getInt( getResultBundleKey( ), 0 ) );
		}
        super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState ) {
		Log.d( TAG, "Numeric keypad fragment onCreateView" );
		View rootView = inflater.inflate(
				R.layout.fragment_numeric_keypad, container, false );
		int[] buttons = { R.id.kp_n1, R.id.kp_n2, R.id.kp_n3, 
				R.id.kp_n4, R.id.kp_n5, R.id.kp_n6,
				R.id.kp_n7, R.id.kp_n8, R.id.kp_n9, R.id.kp_n0, 
				R.id.kp_cancel, R.id.kp_enter};
		for( int bid : buttons ) {
			Button b = rootView.findViewById( bid );
			b.setOnClickListener( this );			
		}	
		// Hide the speech button if speech is disabled
		boolean us = ((BaseActivity) getActivity()).prefSpeechRecognition();
		// The speech button is not in the list above, so it gets no listener here. It is hidden,
		// keeping its space, when the speech preference is off.
		rootView.findViewById( R.id.kp_speech ).
			setVisibility( (us ? View.VISIBLE : View.INVISIBLE) );
		return rootView;
	}
	

	
	@Override
	public void onResume( ) {
		displayResult( );
		super.onResume(  );
	}
		
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		Log.d( TAG, "NKF.onSaveInstanceState" );
		outState.putInt( getResultBundleKey( ), getResult( ) );
		super.onSaveInstanceState( outState );
	}
	
	protected String getResultBundleKey( ) {
		return getResources().getString( R.string.keypad_bundle_key_result );
	}
	
	@Override
	public void onClick( View v ) {
		Log.d( TAG, "NKF.onClick on " + v.getId() );
		switch( v.getId() ) {
			case R.id.kp_n0:
				onKpDigit( 0 );
				break;
			case R.id.kp_n1:
				onKpDigit( 1 );
				break;
			case R.id.kp_n2:
				onKpDigit( 2 );
				break;
			case R.id.kp_n3:
				onKpDigit( 3 );
				break;
			case R.id.kp_n4:
				onKpDigit( 4 );
				break;
			case R.id.kp_n5:
				onKpDigit( 5 );
				break;
			case R.id.kp_n6:
				onKpDigit( 6 );
				break;
			case R.id.kp_n7:
				onKpDigit( 7 );
				break;
			case R.id.kp_n8:
				onKpDigit( 8 );
				break;
			case R.id.kp_n9:
				onKpDigit( 9 );
				break;
			case R.id.kp_cancel:
				onKpCancel( );
				break;
			case R.id.kp_enter:
				onKpEnter( );
				break;
			default:
				// Do nothing
				break;
		}
		// The display is redrawn after every click, including unknown ids, so the label always
		// matches mResult.
		displayResult( );	
	}
	
	protected void displayResult( ) {
		int result = getResult( );
		TextView tv = getActivity().findViewById( R.id.kp_result );
		tv.setText( Integer.toString( result) );
		String desc = getResources().getString(R.string.desc_number_result) + " " + 
				Util.pronounceNumber( result );
		tv.setContentDescription( desc );
		// A result of 0 is not announced, so Cancel and a completed Enter reset the label
		// silently.
		if( result != 0 ) {
			tv.announceForAccessibility( desc );
		}		
	}
	
	protected void onKpCancel( ) {
		Log.d( TAG, "KpCancel" );
		setResult( 0 );
	}
	
	protected void onKpEnter( ) {
		Log.d( TAG, "KpEnter" );
		// 0 stands for nothing entered, so Enter on an empty keypad does nothing.
		if( getResult( ) > 0 ) {
			returnRiderNumber( getResult( ) );
			setResult( 0 );
		}
	}
	
	protected void onKpDigit( int d ) {
		// Example: pressing 4, 0, 7 gives 4, then 40, then 407. A leading 0 leaves the result at
		// 0.
		Log.d( TAG, "KpDigit " + d );
		// Append this digit to the rider number
		setResult( getResult( ) * 10 + d );
	}
	
	public void returnRiderNumber( int rider_number ) {
		Log.d( TAG, "KP rider # " + rider_number );
        DataEntryListener d = (DataEntryListener) getActivity();
        d.reportRiderNumber( rider_number );
	}
	
	public int getResult( ) {
		return mResult;
	}
	
	public void setResult( int result ) {
		mResult = result;
	}

}
