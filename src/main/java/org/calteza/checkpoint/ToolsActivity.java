/*
 * Offers three destructive actions, each behind a confirmation dialog whose OK listener does the
 * deletion: clearing local checkins for the current checkpoint, clearing all local checkins, and
 * clearing checkins in the cloud. The cloud action is refused silently on ride day. After
 * confirmation it opens a second dialog asking for a password, which is lowercased, passed through
 * Util.encryptPassword and compared with a string resource before
 * FirebaseConnector.deleteAllCheckins runs. The listeners are inner classes so they can reach the
 * activity's rider database and checkpoint number.
 */
package org.calteza.checkpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 
 * Activity for random tools, like clear checkins on current or all checkpoints, etc
 *
 */
public class ToolsActivity extends BaseActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools);
		setupActionBar();
	}

    /*
     * Modifies the options menu to delete this item
     */
    @Override
    protected void modifyOptionsMenu(Menu menu)
    {
        super.modifyOptionsMenu(menu);
        menu.removeItem(R.id.action_tools);
    }
    
    /**
     * Clears checkins on the current checkpoint
     */
    public void clearCheckpointCheckins(View button)
    {
    	final int chkno = getCheckpointNumber();
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_confirm);
		builder.setMessage(R.string.dialog_msg_confirm_clear_chk);
		builder.setPositiveButton(R.string.dialog_button_ok, new ClearChkDialogListener(this));
		// A null listener still dismisses the dialog, so Cancel just closes it with nothing
		// deleted.
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		
		Dialog dialog = builder.create();
		dialog.show();    	
    }
    
    /**
     * Delete all checkins after confirming user knows this
     */
    public void clearAllCheckins(View button)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_confirm);
		builder.setMessage(R.string.dialog_msg_confirm_clear_all);
		builder.setPositiveButton(R.string.dialog_button_ok, new ClearAllDialogListener(this));
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		
		Dialog dialog = builder.create();
		dialog.show();
    }
    
    /**
     * Attempts to remove checkpoint and rider data from cloud database
     */
    public void clearDbx(View button)
    {
    	// First, check if it isn't ride day
    	
    	if (Util.isRideDay())
    	{
    		// Returns without any message, so on ride day the button simply does nothing.
    		return ;
    	}
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_confirm);
		builder.setMessage(R.string.dialog_msg_confirm_clear_dbx);
		builder.setPositiveButton(R.string.dialog_button_ok, new ClearDbxDialogListener(this));
		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		
		Dialog dialog = builder.create();
		dialog.show();
    }
    
    /**
     * Handles the click on Ok button for clearing checkins on this checkpoint
     */
    public class ClearChkDialogListener implements DialogInterface.OnClickListener
    {
    	/**
    	 * Context used both for the database call and for the toast.
    	 */
    	Context mContext;
    	
    	public ClearChkDialogListener(Context context)
    	{
    		mContext = context;
    	}
    	
    	@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
    		// The checkpoint number is read when OK is pressed, and only that checkpoint's
    		// checkins are deleted.
    		getRiderDatabase().deleteAllCheckins(mContext, getCheckpointNumber());
    		Toast.makeText(mContext, "All checkins cleared for this checkpoint", Toast.LENGTH_LONG).show();
    	}	
    }
    
    /**
     * Handles the click on OK button for confirmation dialog for deleting all checkins
     */
    public class ClearAllDialogListener implements DialogInterface.OnClickListener
    {
    	Context mContext;
    	
    	public ClearAllDialogListener(Context context)
    	{
    		mContext = context;
    	}
    	
    	@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
    		// Called without a checkpoint number, this deletes checkins for every checkpoint.
    		getRiderDatabase().deleteAllCheckins(mContext);
    		Toast.makeText(mContext, "All checkins cleared", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Handles the click on OK button for confirmation dialog for deleting all data from cloud
     */
    public class ClearDbxDialogListener implements DialogInterface.OnClickListener
    {
    	/**
    	 * Passed on to FirebaseConnector when the password matches.
    	 */
    	Activity mActivity;
    	
    	public ClearDbxDialogListener(Activity activity)
    	{
    		mActivity = activity;
    	}
    	
    	@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
    		AlertDialog.Builder authBuilder = new AlertDialog.Builder(ToolsActivity.this);
    		authBuilder.setTitle(R.string.dialog_cloud_auth_title);
    		
    		View authLayout = getLayoutInflater().inflate(R.layout.dialog_auth, null);
    		authBuilder.setView(authLayout);
    		
    		// With cancelling disabled, Back and outside touches cannot close the password dialog;
    		// only its buttons can.
    		authBuilder.setCancelable(false);
    		authBuilder.setPositiveButton(android.R.string.ok, null);	// will be overridden
    		
    		authBuilder.setNegativeButton(android.R.string.cancel, null);
    		
    		final AlertDialog authDialog = authBuilder.show();
    		
    		// Looked up after show() because the layout is attached only then. If the id is
    		// missing, the OK handler returns and does nothing.
    		final EditText passwordView = authDialog.findViewById(R.id.auth_password);
    		
    		// The button exists only after show(). Replacing its click listener here stops the
    		// dialog from closing automatically, so a wrong password leaves it open for another
    		// try.
    		Button positiveButton = authDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    		
    		positiveButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v)
    			{
    				if (passwordView == null) return;
    				
    				// Lowercasing makes the password entry case-insensitive before it is compared
    				// with the stored form.
    				String userEnteredPassword = passwordView.getText().toString().toLowerCase();
    				
    				String encryptedPassword = Util.encryptPassword(userEnteredPassword);
    				
    				// Access is granted only when both strings are non-null and equal.
    				boolean good = true;
    				
    				String savedPassword = getString(R.string.cloud_auth);
    				
    				if (encryptedPassword == null) good = false;
    				else if (savedPassword == null) good = false;
    				else if (! encryptedPassword.equals(savedPassword)) good = false;
    						
    				
    				if (good)
    				{
    					FirebaseConnector.deleteAllCheckins(mActivity);
    					authDialog.dismiss();
    				}
    				else
    				{
        				// The error dialog opens on top of the still-open password dialog.
        				AlertDialog.Builder builder = new AlertDialog.Builder(ToolsActivity.this);
        				builder.setTitle(R.string.dialog_bad_password_title);
        				builder.setMessage(R.string.dialog_bad_password_message);
        				builder.show();
    				}
    			}
    			
    		});
    	}	
    }

	/**
	 * Names the help page for this screen.
	 */
	@Override
	public String getHelpFileName()
	{
		return "tools.html";
	}    
}
