/*
 * On creation it lets PrefUtils reset stored preferences when needed and logs the free storage
 * space. Each start routes the user: first access with no profiles opens
 * ProfileAuthenticationActivity for result 1002, forced country selection opens
 * SelectCountryActivity and closes this one, and otherwise the layout and the bottom navigation
 * fragment are installed. On resume an installed fragment is told to show its home view.
 */
package com.belvovio.ddna.view;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.view.selectcountry.SelectCountryActivity;

/**
 * Main Activity which hosts the bottom navigation fragment.
 */
public class MainActivity extends TaskActivity {
	
	private CustomBottomNavigationBar newFragment;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefUtils.resetIfNeeded();
		// The byte count is divided by 1024 twice, so 5,242,880 bytes is logged as 5MB.
		Logger.error("FreeSpaceDetected", FileUtils.getAvailableFreeSpace()/1024/1024+"MB");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (ConfigurationManager.showFirstAccess(MainActivity.this) && !PrefUtils.hasProfiles()){
			startActivityForResult(new Intent(MainActivity.this, ProfileAuthenticationActivity.class), 1002);
		}else if (ConfigurationManager.isSelectCountryForcedEnabled(MainActivity.this) &&
				ConfigurationManager.isCountrySelectionSupported(MainActivity.this)){
			startActivity(new Intent(MainActivity.this, SelectCountryActivity.class));
			finish();
		}
		else if (newFragment == null) {
			setContentView(R.layout.activity_main);
			newFragment = new CustomBottomNavigationBar();

			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.bottom_navigation,newFragment);
			fragmentTransaction.setCustomAnimations(0,0);
			fragmentTransaction.commit();
			
		}
	}

	@Override
	public void showMessage(String message, boolean error) {
		// ShowMessageActivity gets the text and the error flag as the MESSAGE and ERROR extras.
		Intent intent = new Intent(MainActivity.this, ShowMessageActivity.class);
		intent.putExtra("ERROR", error);
		intent.putExtra("MESSAGE", message);
		startActivityForResult(intent,0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(newFragment != null){
			newFragment.showHomeWhenInMainActivity();
		}
	}
}
