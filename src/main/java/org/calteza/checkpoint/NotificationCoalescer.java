/*
 * Merges bursts of sync notifications into a single report. Each queued notification bumps a count
 * and a timestamp on one shared current coalescer. Its timer checks every 250 ms, after a 500 ms
 * first wait, whether 500 ms have passed since the latest notification. Once that quiet period is
 * reached, coalesce clears the shared reference, stops the timer and reports the total count once,
 * so the next notification starts a fresh coalescer. The shared reference is read and cleared
 * under the class lock, which both queueNotification and the timer task take.
 */
package org.calteza.checkpoint;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationCoalescer {

	public static final String TAG = "Checkpoint";
	
	protected static final int MINIMUM_QUIET_TIME = 500; // In ms
	protected static final int TIMER_INTERVAL = 250; // ms
	protected static final int TIMER_INITIAL_WAIT = 500; // ms
	
	protected static NotificationCoalescer sCurrentCoalescer;
	
	protected Context mContext;
	
	protected Timer mTimer;
	protected Date mMostRecentNotificationDate;
	protected int mNotificationCount;
	
	
	public static synchronized void queueNotification( Context context, Object notification ) {
		if( sCurrentCoalescer == null ) {
			initializeCoalescer( new NotificationCoalescer( context ) );
		}
		synchronized( sCurrentCoalescer ) {
			sCurrentCoalescer.addNotification( notification );
		}
	}
	
	protected NotificationCoalescer( Context context ) {
		mContext = context;
		mNotificationCount = 0;
	}
	
	protected synchronized void addNotification( Object notification ) {
		updateNotificationDate(  );
		mNotificationCount++;
		if( mTimer == null ) {
			Log.d( TAG, "Initializing timer" );
			mTimer = new Timer( );
			mTimer.schedule( new DelayedNotificationTask(), 
					TIMER_INITIAL_WAIT, TIMER_INTERVAL );
		}
	}

	protected void updateNotificationDate( ) {
		setMostRecentNotificationDate( new Date( ) );
	}
	
	protected void coalesce( ) {
		// Cleared first, while the task holds the class lock; a notification that arrives
		// afterwards builds a new coalescer instead of adding to this finished one.
		terminateCoalescer( );
		if( mTimer != null ) {
			mTimer.cancel( );
		}
		doNotification();
		Util.sendMessage( );
	}
	
	protected void doNotification( ) {
		Util.doSyncNotification( getContext(), getNotificationCount() );
	}
	
	protected static void initializeCoalescer( NotificationCoalescer coalescer ) {
		sCurrentCoalescer = coalescer;
	}
	
	protected static void terminateCoalescer( ) {
		sCurrentCoalescer = null;
	}
	
	protected Context getContext( ) {
		return mContext;
	}
	
	protected Date getMostRecentNotificationDate( ) {
		return mMostRecentNotificationDate;
	}
	
	protected int getNotificationCount( ) {
		return mNotificationCount;
	}
	
	protected void setMostRecentNotificationDate( Date date ) {
		mMostRecentNotificationDate = date;
	}
	
	protected class DelayedNotificationTask extends TimerTask {

		@Override
		public void run() {
			// the class lock, under which queueNotification reads the coalescer that this clears
			synchronized( NotificationCoalescer.class ) {
				Date now = new Date(  );
				Date recent = NotificationCoalescer.this.getMostRecentNotificationDate();
				long quiet_time = now.getTime() - recent.getTime();
				// Worked example: notifications at 0 and 300 ms, with the timer started at 0. The
				// checks at 500 and 750 ms see 200 and 450 ms of quiet, and the check at 1000 ms
				// sees 700 ms and coalesces a count of 2.
				if( quiet_time >= MINIMUM_QUIET_TIME ) {
					NotificationCoalescer.this.coalesce( );
				}
			}
		}
		
	}
	
}
