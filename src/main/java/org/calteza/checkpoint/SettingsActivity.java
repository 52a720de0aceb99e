/*
 * Settings screen. It sets its layout after the base setup, adds the action bar, removes the
 * settings entry from the inherited menu and names its help page.
 */
package org.calteza.checkpoint;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

public class SettingsActivity extends BaseActivity {
	private static final String TAG = "Checkpoint";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Settings.onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		setupActionBar();
	}
	@Override
	protected void modifyOptionsMenu(Menu menu) {
		super.modifyOptionsMenu(menu);		
		menu.removeItem(R.id.action_settings);
	}

	@Override
	public String getHelpFileName() {
		return "settings.html";
	}

}
