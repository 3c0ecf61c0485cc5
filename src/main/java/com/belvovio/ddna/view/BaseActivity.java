package com.belvovio.ddna.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.listeners.OnKeyboardToggleListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Base of every screen: the shared header (layout/header), the bottom sheet menus, the keyboard
 * and navigation bar handling, the way home and the permissions the device screens ask for.
 */
public class BaseActivity extends AppCompatActivity {

    /** Class name of the home screen, where "back to home" leads. */
    private static final String HOME_ACTIVITY = "com.belvovio.ddna.HomeActivity";

    // Set while handleBackPressed runs, so that a super.onBackPressed() from inside it goes
    // straight to the default handling instead of asking handleBackPressed again.
    private boolean handlingBackPressed = false;

    /**
     * Shows or hides the header's back arrow.
     */
    public void setupHeader(boolean showBackButton) {
        View back = findViewById(R.id.headerBackButton);
        if (back != null) {
            back.setVisibility(showBackButton ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Puts a title in the header in place of the logo.
     */
    public void setupHeaderTitle(String title) {
        TextView titleView = findViewById(R.id.toolbar_title);
        View logo = findViewById(R.id.imageView2);
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }
    }

    public void setupHeaderTitle(@StringRes int title) {
        setupHeaderTitle(getString(title));
    }

    public String getVariant() {
        return BuildConfig.FLAVOR;
    }

    public void hideNavigationBar() {
        hideNavigationBar(getWindow());
    }

    /**
     * Hides the system navigation bar of a window (an activity's or a dialog's); a swipe shows it
     * for a while.
     */
    public static void hideNavigationBar(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView().getRootView());
        controller.setAppearanceLightStatusBars(true);
        controller.hide(WindowInsetsCompat.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        window.setStatusBarColor(Color.WHITE);
    }

    // Notifies the listener when the soft keyboard appears or disappears
    protected void addKeyboardToggleListener(OnKeyboardToggleListener listener) {
        addKeyboardToggleListener(findViewById(android.R.id.content), listener);
    }

    /**
     * The keyboard counts as shown while the visible frame is more than 300 dp shorter than the
     * root view; the listener hears of each change (and of the first state).
     */
    public static void addKeyboardToggleListener(final View root, final OnKeyboardToggleListener listener) {
        if (listener == null) {
            return;
        }
        final int pxThreshold = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f,
                root.getResources().getDisplayMetrics()));
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Boolean lastKeyboardState = null;
            private final Rect screenRect = new Rect();

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(screenRect);
                int heightDiff = Math.abs(screenRect.height() - root.getHeight());
                boolean isShown = heightDiff > pxThreshold;
                if (lastKeyboardState == null || lastKeyboardState != isShown) {
                    lastKeyboardState = isShown;
                    if (isShown) {
                        listener.onKeyboardShown(heightDiff);
                    } else {
                        listener.onKeyboardHidden();
                    }
                }
            }
        });
    }

    /**
     * Opens the message screen; its result comes back under request code 0.
     */
    public void showMessage(String message, boolean error) {
        Intent intent = new Intent(this, ShowMessageActivity.class);
        intent.putExtra(ShowMessageActivity.ERROR_STATE, error);
        intent.putExtra(ShowMessageActivity.MESSAGE, message);
        startActivityForResult(intent, 0);
    }

    /**
     * The header's back button.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    /**
     * A screen that handles back itself returns true; false lets the default handling run.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handlingBackPressed) {
            handlingBackPressed = true;
            try {
                if (handleBackPressed()) {
                    return;
                }
            } finally {
                handlingBackPressed = false;
            }
        }
        super.onBackPressed();
    }

    /**
     * Opens the home screen.
     */
    public boolean navigateToActivity() {
        startActivity(new Intent().setClassName(this, HOME_ACTIVITY));
        return true;
    }

    /**
     * The header's home button.
     */
    public void goToHome(View view) {
        navigateToActivity();
    }

    /**
     * A bottom sheet that lists the option strings (with an icon each when optionIcons is given);
     * a tap hands the chosen option's string id to the listener. The caller shows it.
     */
    public BottomSheetDialog showModalDialog(String title, int[] optionStringIds, int[] optionIcons,
                                             MenuOptionsAdapter.OnOptionClickedListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View sheet = LayoutInflater.from(this).inflate(R.layout.bottom_menu_options, null);
        ((TextView) sheet.findViewById(R.id.menuOptionsTitle)).setText(title);
        ListView options = sheet.findViewById(R.id.menuOptionsList);
        options.setAdapter(new MenuOptionsAdapter(this, optionStringIds, optionIcons, listener));
        dialog.setContentView(sheet);
        return dialog;
    }

    /**
     * From Android 12 Bluetooth needs its own runtime permissions beside location.
     */
    public boolean checkLocationAndBluetoothPermissions() {
        for (String permission : locationAndBluetoothPermissions()) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestLocationAndBluetoothPermissions(int requestCode) {
        ActivityCompat.requestPermissions(this, locationAndBluetoothPermissions(), requestCode);
    }

    /**
     * Asks for the location permission unless it is granted; true when a request was made.
     */
    public boolean requestLocationPermissions(int requestCode) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        return true;
    }

    private static String[] locationAndBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
}
