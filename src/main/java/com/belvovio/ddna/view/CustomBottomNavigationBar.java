/*
 * A fragment that inflates a bottom navigation bar with Home, Identity, App, Settings and Help
 * items. Each item's click starts its activity and finishes the host, and the selected item is
 * tinted. Views and the selected position are static, so they are shared by every instance and
 * overwritten by whichever bar last ran setupBar. onStart calls setupBar before setOnClickFlags
 * because the tinting dereferences those static views. lastPosition survives activity changes, so
 * a newly shown bar reapplies the previous highlight, except in HomeActivity and MainActivity,
 * which force the home position.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.core.Logger;

public class CustomBottomNavigationBar extends Fragment {

    /**
     * Shared across all instances; each setupBar call replaces them with the views of the fragment
     * that ran it.
     */
    private static ImageView HomeIcon;
    private static ImageView SettingsIcon;
    private static ImageView AppIcon;
    private static ImageView IdentityIcon;
    private static ImageView HelpIcon;

    private static TextView HomeDesc;
    private static TextView SettingsDesc;
    private static TextView AppDesc;
    private static TextView IdentityDesc;
    private static TextView HelpDesc;

    private static LinearLayout HomeLayout;
    private static LinearLayout SettingsLayout;
    private static LinearLayout AppIconLayout;
    private static LinearLayout IdentityLayout;
    private static LinearLayout HelpLayout;

    // Positions of the items on the navbar, used to highlight the selected one

    private static int HOME_POSITION;
    /**
     * HOME_POSITION is never assigned, so it keeps the int default 0; the other positions are set
     * to 1 to 4 in the static block. The tinting compares against Home, Identity, Settings and
     * Help only, so the app item has no highlight of its own.
     */
    private static final int IDENTITY_POSITION;
    private static final int APPICON_POSITION;
    private static final int SETTINGS_POSITION;
    private static final int HELP_POSITION;

    /**
     * -1 matches no position, so all tinted items get the unselected color. Because it is static,
     * the value carries over from one activity's bar to the next.
     */
    private static int lastPosition = -1; // This number store the last-selected Item in the navbar

    static {

        IDENTITY_POSITION = 1;
        APPICON_POSITION = 2;
        SETTINGS_POSITION = 3;
        HELP_POSITION = 4;
    }

    private static final int[] HomeParenthood = {};
    private static final int[] ProfileParenthood = {};
    private static final int[] SettingsParenthood = {};
    private static final int[] HelpParenthood = {};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.custombottomnavbar, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Must come first: setOnClickFlags dereferences the static views this assigns.
        setupBar();

        // Reapplies the highlight left by the previous bar; on the first run, -1 leaves every item
        // unselected.
        setOnClickFlags(lastPosition);

        if (getActivity() instanceof HomeActivity || getActivity() instanceof MainActivity) {
            setOnClickFlags(HOME_POSITION);     // This operation will help us detect when to enlight the home button.
        }

    }

    // Re-Set Listeners and Init Components
    public void setupBar() {

        // The catch covers getView() returning null or a missing view id. A failure part-way
        // leaves earlier items wired and later ones without listeners, and it is only logged.
        try {

            HomeLayout = getView().findViewById(R.id.NavBarHomeLayout);
            HomeIcon = getView().findViewById(R.id.homeicon);
            HomeDesc = getView().findViewById(R.id.homedesc);
            HomeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike Identity, Settings and Help, Home does not check whether it is
                    // already selected, so it always starts a new HomeActivity.
                    setOnClickFlags(HOME_POSITION);

                    Intent mainActivity = new Intent(getActivity(), HomeActivity.class);
                    startActivity(mainActivity);
                    // Finishing the host makes the new activity replace it instead of stacking on
                    // top.
                    getActivity().finish();
                }
            });

            IdentityLayout = getView().findViewById(R.id.NavBarIdentityLayout);
            IdentityIcon = getView().findViewById(R.id.identityicon);
            IdentityDesc = getView().findViewById(R.id.identitydesc);
            IdentityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When this item is already selected, a click only re-tints and does not
                    // navigate.
                    if (lastPosition != IDENTITY_POSITION) {
                        Intent identitiesActivity = new Intent(getActivity(), ProfileSelectionActivity.class);
                        startActivity(identitiesActivity);
                        getActivity().finish();
                    }
                    setOnClickFlags(IDENTITY_POSITION);
                }
            });

            // When only the local device type is supported, show the item as 'Devices'
            if (ConfigurationManager.isLocalDeviceSupported(getActivity()) && ConfigurationManager.getSupportedDeviceTypesCount(getActivity()) == 1) {
                // Only the icon and label change; the click still opens ProfileSelectionActivity.
                IdentityIcon.setBackgroundResource(R.drawable.devices);
                IdentityDesc.setText(R.string.devices);
            }

            AppIconLayout = getView().findViewById(R.id.NavBarAppIconLayout);
            AppIcon = getView().findViewById(R.id.appicon);
            AppDesc = getView().findViewById(R.id.appdesc);
            AppIconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The app item highlights Home, since it has no tint of its own. It opens
                    // HomeActivity with the custom_url extra read from ConfigurationManager.
                    setOnClickFlags(HOME_POSITION);
                    Intent mainActivity = new Intent(getActivity(), HomeActivity.class);
                    mainActivity.putExtra("custom_url", ConfigurationManager.getCustomUrl(getActivity()));
                    startActivity(mainActivity);
                    getActivity().finish();
                }
            });

            SettingsLayout = getView().findViewById(R.id.NavBarSettingsLayout);
            SettingsIcon = getView().findViewById(R.id.settingsicon);
            SettingsDesc = getView().findViewById(R.id.settingsdesc);
            SettingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastPosition != SETTINGS_POSITION){
                        Intent settingsActivity = new Intent(getActivity(), SettingsActivity.class);
                        startActivity(settingsActivity);
                        getActivity().finish();
                    }
                    setOnClickFlags(SETTINGS_POSITION);
                }
            });

            HelpLayout = getView().findViewById(R.id.NavBarHelpLayout);
            HelpIcon = getView().findViewById(R.id.helpicon);
            HelpDesc = getView().findViewById(R.id.helpdesc);
            HelpLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastPosition != HELP_POSITION) {
                        Intent supportActivity = new Intent(getActivity(), SupportActivity.class);
                        startActivity(supportActivity);
                        getActivity().finish();
                    }
                    setOnClickFlags(HELP_POSITION);
                }
            });

        } catch (NullPointerException e){
            CrashHandler.logException(e);
            Logger.error("NavBarFragment", e.getLocalizedMessage());
        }
    }

    /**
     * Utility: enlight the correct button when you reach a new activity from code
     * @param position : position of the navbar item to highlight
     * @param activity : activity used to resolve the colors
     * */
    public void highlightButton(int position, Activity activity) {
        // Resolves colors through the given activity instead of getActivity(). It still needs
        // setupBar to have run on some instance, or the static views are null.
        setOnClickFlags(position, activity);
    }

    private void setOnClickFlags(int position, Activity activity) {

        Constants.BACK_PRESSED_TIME = 0;

        // Each item compares its position with the argument and gets onTabSelected for its
        // background tint, image tint and text on a match, or onTabUnselected otherwise. For
        // example, position 3 selects only Settings, while 2 or -1 selects none. Every call also
        // zeroes Constants.BACK_PRESSED_TIME.
        HomeIcon.setBackgroundTintList(ColorStateList.valueOf(HOME_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected)));
        HomeIcon.setImageTintList(ColorStateList.valueOf(HOME_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected)));
        HomeDesc.setTextColor(HOME_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected));

        IdentityIcon.setBackgroundTintList(ColorStateList.valueOf(IDENTITY_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected)));
        IdentityIcon.setImageTintList(ColorStateList.valueOf(IDENTITY_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected)));
        IdentityDesc.setTextColor(IDENTITY_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected));

        SettingsIcon.setBackgroundTintList(ColorStateList.valueOf(SETTINGS_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected)));
        SettingsIcon.setImageTintList(ColorStateList.valueOf(SETTINGS_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected)));
        SettingsDesc.setTextColor(SETTINGS_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected));

        HelpIcon.setBackgroundTintList(ColorStateList.valueOf(HELP_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected)));
        HelpIcon.setImageTintList(ColorStateList.valueOf(HELP_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected)));
        HelpDesc.setTextColor(HELP_POSITION == position ? activity.getResources().getColor(R.color.onTabSelected) : activity.getResources().getColor(R.color.onTabUnselected));

        // Set the focus to the selected bar item

        lastPosition = position;
    }

    /**
     * Same tinting as the two-argument form, but colors come from getActivity(), so it is only
     * valid while the fragment is attached.
     */
    private void setOnClickFlags(int position) {

        Constants.BACK_PRESSED_TIME = 0;

        HomeIcon.setBackgroundTintList(ColorStateList.valueOf(HOME_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected)));
        HomeIcon.setImageTintList(ColorStateList.valueOf(HOME_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected)));
        HomeDesc.setTextColor(HOME_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected));

        IdentityIcon.setBackgroundTintList(ColorStateList.valueOf(IDENTITY_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected)));
        IdentityIcon.setImageTintList(ColorStateList.valueOf(IDENTITY_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected)));
        IdentityDesc.setTextColor(IDENTITY_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected));

        SettingsIcon.setBackgroundTintList(ColorStateList.valueOf(SETTINGS_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected)));
        SettingsIcon.setImageTintList(ColorStateList.valueOf(SETTINGS_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected)));
        SettingsDesc.setTextColor(SETTINGS_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected));

        HelpIcon.setBackgroundTintList(ColorStateList.valueOf(HELP_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected)));
        HelpIcon.setImageTintList(ColorStateList.valueOf(HELP_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected)));
        HelpDesc.setTextColor(HELP_POSITION == position ? getActivity().getResources().getColor(R.color.onTabSelected) : getActivity().getResources().getColor(R.color.onTabUnselected));

        // Set the focus to the selected bar item

        lastPosition = position;
    }

    /**
     * Simulates a Home tap, which starts a new HomeActivity and finishes the host. It does nothing
     * if no setupBar has assigned HomeLayout.
     */
    public void showHomeWhenInMainActivity() {
        if (HomeLayout != null) {
            HomeLayout.performClick();
        }
    }

    /**
     * Position of the navbar item to highlight for the given activity.
     * @param activity current activity interface
     * @return always -1 (no item)
     * */
    public static int getNavBarItemPositionToEnlight(Activity activity) {

        // The activity argument is not read. Passing the result to highlightButton leaves every
        // item unselected.
        return -1;
    }
}
