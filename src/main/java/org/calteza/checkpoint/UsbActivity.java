/*
 * Reports in a text view what the USB service sees: the number of attached accessories and
 * devices, the description of the device when exactly one is attached, and the first line of a
 * fixed file on USB host storage. If reading the file fails, the exception text is shown instead.
 * Everything runs once from onCreate.
 */
package org.calteza.checkpoint;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.HashMap;

public class UsbActivity extends Activity
{
	private static final String TAG = "B1 Test";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG,  "UsbActivity.onCreate");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_usb);
		
		setupActionBar();
		
		discover();
	}
	
	/**
	 * Setup the action bar with back button
	 */
    private void setupActionBar()
    {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
	protected void discover()
	{
		TextView TV = findViewById(R.id.usb_text);
		
		TV.setText("Here's what's going on");
		
		int num;
		
		UsbManager UM = (UsbManager) getSystemService(Context.USB_SERVICE);
		
		// Without the USB service, only the opening text is shown.
		if (UM == null)
		{
			Log.d(TAG, "UsbManager is null");
			return;
		}
		
		UsbAccessory[] accessories = UM.getAccessoryList();
		
		num = (accessories != null) ? accessories.length : 0;
		// Each message after the first goes on a line of its own.
		TV.append("\nNumber of accessories: " + num);
		
		HashMap<String, UsbDevice> devices = UM.getDeviceList();
		
		num = (devices != null) ? devices.size() : 0;
		TV.append("\nNumber of devices: " + num);
		
		// A device description appears only when exactly one device is attached.
		if (num == 1)
		{
			UsbDevice device = devices.values().iterator().next();
			TV.append("\n" + device.toString());
		}
			
		
		try
		{
			FileReader f = new FileReader("/mnt/usbhost1/Downloads/calteza2013.txt");
			LineNumberReader lnr = new LineNumberReader(f);
			
			// Only the first line is read. An empty file yields null, which is appended as the
			// text "null".
			String line = lnr.readLine();
			lnr.close();
			TV.append("\n" + line);
		}
		catch (Exception ex)
		{
			// Any failure, including a missing file, is shown on screen rather than thrown.
			TV.append("\n" + ex.toString());
		}
		
	}
	
    public RiderDatabase getRiderDatabase()
    {
    	return RiderDatabase.getRiderDatabase(this);
    }   
}
