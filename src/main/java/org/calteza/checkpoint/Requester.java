package org.calteza.checkpoint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class Requester {

	public static final String TAG = "Checkpoint";
	
	protected Activity mActivity;
	protected Object mRequest;
	protected RequestPerformerTakingCallback mPerformerTakingCallback; 
	// Callback API that takes a callback as an argument to doRequest().
	protected RequestPerformer mPerformer;
	protected RequesterCallback mCallback;
	protected ProgressDialog mProgressDialog;
	protected Timer mTimer;
	protected RequesterThread mRequesterThread;
	
	public Requester( Activity activity ) {
		mActivity = activity;
	}
	
	public synchronized void cancelTimerIfAny( ) {
		Log.d( TAG, "Requester.cancelTimerIfAny" ); 
		if( hasTimer( ) ) {
			getTimer().cancel();
			setTimer(null);
		}			
	}
	
	public void doRequest( Object request,  
			RequestPerformerTakingCallback performer, 
			RequesterCallback callback, 
			String prompt, 
			boolean allowCancel ) {
		mRequest = request; 
		mPerformerTakingCallback = performer;
		mCallback = callback;
		Thread t = new RequesterTakingCallbackThread( );
		mProgressDialog = ProgressDialog.show( mActivity, 
				prompt, null );
		t.start( );
	}
	
	public void doRequest( Object request, RequestPerformer performer, 
			RequesterCallback callback, 
			String prompt, boolean allowCancel, int timeout_millis ) {
		mRequest = request; 
		mPerformer = performer;
		mCallback = callback;
		// Start the request in a separate thread
		final RequesterThread  t = new RequesterThread ( );
		mRequesterThread = t;
		// Display a ProgressDialog in the GUI thread
		// to indicate that the request is in progress
		ProgressDialog progressDialog = new ProgressDialog( mActivity );
		setProgressDialog( progressDialog );
		progressDialog.setTitle( prompt );
		if( allowCancel ) {
			progressDialog.setButton( ProgressDialog.BUTTON_NEGATIVE, 
					"Cancel", new CancelListener( this )  );	
		}
		// Start a timer to cancel the request on timeout
		if( timeout_millis != 0 ) {
			Timer timer = new Timer( );
			setTimer( timer );
			timer.schedule( new TimerTask( ) {
				public void run( ) {
					Requester.this.cancel( );
				}
			}, timeout_millis );
		}
		progressDialog.show( ); // Display GUI
		// Start the request thread
		t.start( );
	}
	
	public void cancel( ) {
		// Cancel the request:
		//	- Cancel the timer, if any
		//	- Dismiss the progress dialog and clear the mProgressDialog field
		//	- Notify the request performer to cancel
		//	- Invoke the request callback with a null data object
		//	  and canceled = true
		Log.d( TAG, "Requester.cancel" ); 
		cancelTimerIfAny( );
		ProgressDialog progressDialog = getProgressDialog( );
		if( progressDialog != null ) {
			progressDialog.dismiss( );
			setProgressDialog( null );
		}
		RequestPerformer p = getRequestPerformer( );
		final RequesterCallback callback = getRequestCallback( );
		// Tell the request performer to abort, and the request thread not to deliver its response
		p.cancel( );
		mRequesterThread.cancel( );
		// Call the callback with canceled = true
		Log.d( TAG, "invoke callback with null data" );
		getActivity().runOnUiThread( new Runnable( ) {
			public void run( ) {
				callback.processResponse( null, null, true );
			}
		});		
	}
	
	public Activity getActivity( ) {
		return mActivity;
	}
	
	public ProgressDialog getProgressDialog( ) {
		return mProgressDialog;
	}
	
	public RequesterCallback getRequestCallback( ) {
		return mCallback;
	}
	
	public RequestPerformer getRequestPerformer( ) {
		return mPerformer;
	}
	
	public Timer getTimer( ) {
		return mTimer;
	}
	
	public boolean hasTimer( ) {
		return mTimer != null;
	}
	
	public void setProgressDialog( ProgressDialog pd ) {
		mProgressDialog = pd;
	}
	
	public void setTimer( Timer timer ) {
		mTimer = timer;
	}
	
	protected class RequesterTakingCallbackThread extends Thread {

		public void run( ) {
			final Object request = mRequest;
			final RequestPerformerTakingCallback performer = 
					mPerformerTakingCallback;
			final RequesterCallback callback = mCallback;
			UiThreadCallback ui_callback = new UiThreadCallback( callback );	
			try {
				performer.performRequest( request, ui_callback );
			} catch( Exception exception ) {
				ui_callback.processResponse( null, exception, false );
			}
		}		
		
	}
	
	public class UiThreadCallback implements RequesterCallback {
		
		RequesterCallback mInnerCallback;
		
		public UiThreadCallback( RequesterCallback inner_callback ) {
			mInnerCallback = inner_callback;
		}

		@Override
		public void processResponse( Object data, Exception exception, boolean canceled ) {
			ResponseDelivererRunnable r = new ResponseDelivererRunnable( 
					mInnerCallback, data, exception );
			r.mCanceled = canceled;
			getActivity().runOnUiThread( r );
		}		
		
	}
	
	protected class RequesterThread  extends Thread {
		
		volatile boolean mCanceled = false;
		
		protected void deliverResponse( Object data, Exception exception,
				RequesterCallback callback, Activity a ) {
			// Call the callback with the results run on the GUI thread
			ResponseDelivererRunnable r = new ResponseDelivererRunnable( callback, data, exception );
			a.runOnUiThread( r );
		}
		
		public void cancel( ) {
			mCanceled = true;
		}
		
		public void run( ) {
			Object response = null;
			Exception e = null;
			Object request = mRequest;
			RequestPerformer performer = mPerformer;
			// Process the request
			try {
				response = performer.performRequest( request );
			}
			catch( Exception exception ) {
				e = exception;
			}	
			// Cancel any timer that had been set
			cancelTimerIfAny( );
			if( mCanceled ) {
				// The request has been canceled, and the callback
				// has already been invoked with canceled = true.
				return;
			}
			// Deliver the response on the GUI thread
			deliverResponse( response, e, mCallback, mActivity );	
		}
		
	}
	
	protected class ResponseDelivererRunnable implements Runnable {
		
		protected Object mResponse;
		protected Exception mException;
		protected RequesterCallback mInnerCallback;
		protected boolean mCanceled;
		
		public ResponseDelivererRunnable( RequesterCallback inner_callback, 
				Object response, Exception exception ) {
			mInnerCallback = inner_callback;
			mResponse = response;
			mException = exception;
		}
		
		public void run( ) {
			// Dismiss the progress dialog
			ProgressDialog pd = 
					Requester.this.getProgressDialog( );
			if( pd != null ) {
				try {
					pd.dismiss( );
				}
				catch( Exception e ) {
					// Failures to dismiss the dialog are ignored
				}
				Requester.this.setProgressDialog( null );
			}
			// Call the callback
			mInnerCallback.processResponse( mResponse, mException, mCanceled );
		}
	}
	
	protected class CancelListener implements DialogInterface.OnClickListener {

		protected Requester mRequester;
		
		public CancelListener( Requester requester ) {
			mRequester = requester;
		}
		
		@Override
		public void onClick( DialogInterface dialog, int which ) {
			mRequester.cancel( );
		}
		
	}
	
	public interface RequestPerformer {
		// For synchronously performing a 
		// potentially lengthy request
		//
		// Responses are returned by the 
		// RequestPerformer to the Requester to the RequesterCallback
		// as a data object along with an 
		// exception (and a canceled boolean)
		//
		// An exception indicates that no data object was obtained
		
		public Object performRequest( Object request ) throws Exception;
		public void cancel( );
	}
	
	public interface RequestPerformerTakingCallback {
		// If performing the request cannot be
		// done synchronously, the callback can be provided 
		// from the requester to the request performer
		// and invoked only when the corresponding
		// activity has been completed.
		public void performRequest( Object request, RequesterCallback callback ) throws Exception;
	}
	
	public interface RequesterCallback {
		// API for delivering the result of 
		// performing a potentially lengthy request
		// from the RequestPerformer to the Requester
		
		// A missing exception implies 
		// that a non-null data object has been
		// obtained
		// 
		// A missing data object implies that an exception has occurred
		// but there are other uses where a data object 
		// suffices
		// to describe any outcome.
		
		// This callback is run on the UI thread
		public void processResponse( Object data, Exception exception, boolean canceled );
	}
	
}
