/*
 * Base class for PIN screens. It fades the header out when the soft keyboard opens while the login
 * layout sits low on the screen, and restores the header afterwards. didToggleHideHeader records
 * whether the listener hid the header and controls whether a restore happens. onResume and
 * enableActivity(false) both call onHideKeyboard, so any header that was left hidden comes back.
 * Subclasses supply checkData and enableControls, and executeAfterPin wraps a view in an OK/Cancel
 * dialog.
 */
package com.belvovio.ddna.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvovio.ddna.R;

public abstract class TaskPinActivity extends NFCActivity {

    /**
     * Both listener callbacks share this flag. It becomes true when a hide starts and false once a
     * restore has run.
     */
    boolean didToggleHideHeader = false;
    protected KeyboardEditText.OnShowHideKeyboardListener showHideKeyboardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener is built before super.onCreate, so it already exists when onResume or
        // enableActivity use it.
        showHideKeyboardListener = new KeyboardEditText.OnShowHideKeyboardListener() {
            @Override
            public void onShowKeyboard() {
                final View header_content = findViewById(R.id.header_content);

                int[] headerLocation = new int[2];
                header_content.getLocationOnScreen(headerLocation);

                int[] linearLayoutLocation = new int[2];
                View loginLayout = findViewById(R.id.linear_layout);
                loginLayout.getLocationOnScreen(linearLayoutLocation);

                //condition that the view is below half of the height screen
                if (getResources().getDisplayMetrics().heightPixels / 2 < linearLayoutLocation[1] + header_content.getHeight() &&
                        header_content.getVisibility() == View.VISIBLE) {
                    // On a 2000 px high screen the threshold is 1000. A layout top of 900 plus a
                    // header height of 150 gives 1050, so the header hides. Setting topToBottom to
                    // -1 detaches the layout from the header so it can move up.
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) loginLayout.getLayoutParams();
                    layoutParams.topToBottom = -1;
                    loginLayout.setLayoutParams(layoutParams);
                    // When the 300 ms fade ends, the header is set to GONE so it no longer takes
                    // up space.
                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(header_content, View.ALPHA, 1f, 0f);
                    fadeOut.setDuration(300);
                    fadeOut.start();
                    fadeOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            header_content.setVisibility(View.GONE);
                        }
                    });
                    didToggleHideHeader = true;
                }
            }

            @Override
            public void onHideKeyboard() {
                // Only a header that was hidden is restored, so a visible one does not fade in again.
                if (!didToggleHideHeader)
                    return;
                // The layout changes go through runOnUiThread, so the restore can be triggered
                // from any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final View header_content = findViewById(R.id.header_content);
                        View loginLayout = findViewById(R.id.linear_layout);
                        // The header is made visible before the 600 ms fade-in so the animation
                        // can be seen, and topToBottom reattaches the login layout below it.
                        header_content.setVisibility(View.VISIBLE);
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) loginLayout.getLayoutParams();
                        layoutParams.topToBottom = R.id.header_content;
                        loginLayout.setLayoutParams(layoutParams);

                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(header_content, View.ALPHA, 0f, 1f);
                        fadeIn.setDuration(600);
                        fadeIn.start();
                        fadeIn.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                header_content.setVisibility(View.VISIBLE);
                            }
                        });

                        // The flag is cleared only when the posted restore actually runs.
                        didToggleHideHeader = false;
                    }
                });
            }
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restores the header if it was left hidden.
        showHideKeyboardListener.onHideKeyboard();
    }

    protected abstract void checkData();

    protected abstract void enableControls(boolean enabled);

    @Override
    protected void enableActivity(boolean enable) {
        if (!enable) {
            hideKeyboard();
            // Disabling the screen also brings a hidden header back, since the keyboard is being
            // hidden.
            showHideKeyboardListener.onHideKeyboard();
        }

        // Controls follow the enable value before active is set, in place of the inherited
        // version, which only hides the keyboard and sets active.
        enableControls(enable);

        active = enable;
    }

    /**
     * When no negative listener is given, the Cancel button just cancels the dialog.
     */
    public static void executeAfterPin(View view, String title, DialogInterface.OnClickListener listener) {
        executeAfterPin(view, title, listener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    public static void executeAfterPin(View view, String title, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener negativeListener) {

        // The dialog uses the view's context and shows the view as its content, so the view must
        // not already have a parent. The given listener receives the OK click.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setTitle(title).setView(view);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, negativeListener);

        builder.show();

    }
}
