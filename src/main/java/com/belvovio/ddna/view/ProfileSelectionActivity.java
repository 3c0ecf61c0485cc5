/*
 * Lists the stored profiles and opens ProfileActionsActivity for the row that is tapped. The list
 * is reloaded from PrefUtils in each onResume, so profiles added or removed on other screens
 * appear on return. The options menu offers adding a profile, routed by Bluetooth support, and
 * back only leaves the screen on a second press within the double-press period.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.ProfileComparator;
import com.belvovio.ddna.controller.adapter.ProfileAdapter;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;

import java.util.Collections;
import java.util.List;

public class ProfileSelectionActivity extends TaskActivity {

    private List<Profile> profiles;
    private ListView profileListView;
    private View addProfileButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_selection);

        injectTabBar(R.id.bottom_navigation, true);

        profileListView = findViewById(R.id.account_listView);
        // The adapter is built with a ProfileComparator(false); the click handler sorts with the
        // same comparator before indexing by position.
        ProfileAdapter profileAdapter = new ProfileAdapter(this, new ProfileComparator(false));
        profileAdapter.setLayoutResId(R.layout.profile_selection_list_item);
        profileListView.setAdapter(profileAdapter);

        profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                
                Intent intent = new Intent(ProfileSelectionActivity.this, ProfileActionsActivity.class);

                // profiles is the field last filled in onResume; it is sorted in place before
                // position i is read.
                Collections.sort(profiles, new ProfileComparator(false));
                intent.putExtra("SELECTED_PROFILE", profiles.get(i));
                startActivity(intent);
            }
        });

        // When the local device is supported and it is the only supported device type, the title
        // and the empty-list text speak of devices instead of profiles.
        if(ConfigurationManager.isLocalDeviceSupported(this) && ConfigurationManager.getSupportedDeviceTypesCount(this)==1) {
            ((TextView)findViewById(R.id.title)).setText(R.string.devices_list);
            ((TextView)findViewById(R.id.noprofile_textView)).setText(R.string.empty_devices_list);
        }

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());

        setupHeader(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If only one profile may exist, the last-seen limit is on and nothing is stored, the user
        // is sent to login with request code 10003 and the whole task is finished.
        profiles = PrefUtils.loadProfiles();
        if (ConfigurationManager.isMultipleProfilesSupported(this) || !ConfigurationManager.isLastSeenLimitEnabled(this) || profiles.size() > 0) {
            refreshProfilesList();
        } else {
            goToLoginActivity(10003);
            finishAffinity();
        }
    }

    @Override
    public void setupHeader(boolean showHeaderTitle) {
        super.setupHeader(showHeaderTitle);
    }

    private void gotoAddProfile() {
        // Without Bluetooth support the user goes straight to credential entry, with the in-app
        // layout, so ProfileAuthenticationActivity finishes back here after success.
        if (ConfigurationManager.getBluetoothSupport(this)) {
            startActivity(new Intent(this, ProfileTypeSelection.class));
        }
        else {
            Intent addProfileActivity = new Intent(this, ProfileAuthenticationActivity.class);
            addProfileActivity.putExtra("layout",R.layout.activity_add_profile_from_inapp);
            startActivity(addProfileActivity);

        }
    }

    /**
     * Opens the first profile in sorted order directly and finishes this list; there must be at
     * least one stored profile, since index 0 is read.
     */
    private void skipIdentityListActivity() {

        profiles = PrefUtils.loadProfiles();

        Intent intent = new Intent(this, ProfileActionsActivity.class);

        Collections.sort(profiles, new ProfileComparator(false));
        intent.putExtra("SELECTED_PROFILE", profiles.get(0));
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // if multiple profiles are not supported, check if we already have a profile
        if(!ConfigurationManager.isMultipleProfilesSupported(this) && PrefUtils.hasProfiles())
            return false;

        getMenuInflater().inflate(R.menu.add_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_addprofile:
                gotoAddProfile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back exits only when the previous press falls within DOUBLE_BACK_PRESS_PERIOD. For
        // example, with a period of 2000 ms, presses at t=1000 and t=2500 exit, because 1000+2000
        // > 2500. Every press records the current time and is reported as handled.
        if (Constants.BACK_PRESSED_TIME + Constants.DOUBLE_BACK_PRESS_PERIOD > System.currentTimeMillis()) {
            super.onBackPressed();
            Constants.BACK_PRESSED_TIME = 0;
        }

        Constants.BACK_PRESSED_TIME = System.currentTimeMillis();

        return true;
    }

    private void refreshProfilesList() {
        ((ProfileAdapter) profileListView.getAdapter()).setProfiles(profiles);
        // An empty list shows the no-profile text and hides the ListView; a non-empty list does
        // the reverse.
        findViewById(R.id.noprofile_textView).setVisibility(profiles.size() > 0 ? View.GONE : View.VISIBLE);
        profileListView.setVisibility(profiles.size() == 0 ? View.GONE : View.VISIBLE );
    }

}
