/*
 * Wraps one FingerprintManager session. startListening checks permission, hardware and enrolment,
 * opens a new CancellationSignal and starts authentication with this object as the callback. The
 * framework then calls the overridden methods, which update the shared icon and status views and
 * pass the outcome to Callback. stopListening ends a session and marks the cancel as self-made, so
 * the error that follows is not reported.
 */
package com.belvovio.ddna.controller.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvovio.ddna.R;

/**
 * Runs one fingerprint reading and shows its progress on an icon and a status line: a recognised
 * finger calls onAuthenticated, a reading the sensor gives up on calls onError, an unknown
 * finger only shows a warning and the sensor keeps listening.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    /**
     * The success icon stays visible for 300 ms before onAuthenticated runs; the vibration lasts
     * 100 ms.
     */
    private static final long SUCCESS_DELAY_MILLIS = 300;
    private static final long VIBRATION_MILLIS = 100;

    private final FingerprintManager fingerprintManager;
    private final Vibrator vibrator;
    private final ImageView icon;
    private final TextView status;
    private final Callback callback;
    /**
     * Null when no session is running, so a repeated stopListening does nothing.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Set before cancel(), because cancelling makes the framework call onAuthenticationError,
     * which must then neither show an error nor call onError.
     */
    private boolean selfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, Vibrator vibrator, ImageView icon,
                               TextView status, Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.vibrator = vibrator;
        this.icon = icon;
        this.status = status;
        this.callback = callback;
    }

    private boolean isFingerprintAuthAvailable(Activity activity) {
        return fingerprintManager != null
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(Activity activity) {
        // With no permission, no manager, no sensor or no enrolled finger, nothing starts and no
        // Callback method ever runs, so the caller hears nothing either way.
        if (!isFingerprintAuthAvailable(activity)) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        hideErrorDialog();
        // A null crypto object means the result is tied to no key. A null handler delivers the
        // callbacks on the main looper.
        fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Clears a warning: back to the plain icon and the hint.
     */
    public void hideErrorDialog() {
        icon.setImageResource(R.drawable.ic_fp);
        status.setText(R.string.fingerprint_hint);
        status.setTextColor(ContextCompat.getColor(status.getContext(), R.color.fingerprint_hint_color));
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!selfCancelled) {
            showError(errString);
            callback.onError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints use the same warning view as an unrecognised finger and call nothing on
        // Callback.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(status.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        icon.setImageResource(R.drawable.ic_fingerprint_success);
        status.setText(R.string.fingerprint_success);
        status.setTextColor(ContextCompat.getColor(status.getContext(), R.color.success_color));
        if (vibrator != null) {
            vibrator.vibrate(VIBRATION_MILLIS);
        }
        // Posted through the icon view, so onAuthenticated runs on the UI thread after
        // SUCCESS_DELAY_MILLIS.
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        status.setText(error);
        status.setTextColor(ContextCompat.getColor(status.getContext(), R.color.colorAlternative));
    }
}
