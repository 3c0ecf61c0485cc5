package com.belvovio.ddna.view;

import static com.belvovio.ddna.view.IdentitiesTest.shownMessage;
import static com.belvovio.ddna.view.IdentitiesTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.MinilectorBlueProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.view.auth.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The prompt before a signature: AuthActivity as FileSignerActivity starts it for result 666. */
@RunWith(RobolectricTestRunner.class)
public class AuthPromptTest {

    /**
     * AuthActivity as it is. Robolectric's TabHost keeps string tab indicators out of the TabWidget,
     * where Android puts them; this puts three title views there, as Android's TabHost would.
     */
    public static class Prompt extends AuthActivity {
        @Override
        public void setContentView(int layout) {
            super.setContentView(layout);
            TabWidget tabs = findViewById(android.R.id.tabs);
            for (int i = 0; tabs != null && i < 3; i++) {
                TextView title = new TextView(this);
                title.setId(android.R.id.title);
                tabs.addView(title);
            }
        }
    }

    private ServiceController<BluetoothScanner> scanner;

    @Before
    public void setUp() throws Exception {
        TestToken.create(365);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The system's part: the scanner service that the prompt binds.
        scanner = Robolectric.buildService(BluetoothScanner.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothScanner.class), scanner.get().onBind(null));
        Profile card = new MinilectorBlueProfile("Reader", "00:11:22:33:44:55");
        card.setSerialNumber(TestToken.SERIAL);
        PrefUtils.saveProfile(card);
        card.reloadCertificates();
        PrefUtils.saveProfile(card);
    }

    @After
    public void tearDown() {
        scanner.destroy();
    }

    /** Opens the prompt with the intent and the caller of FileSignerActivity's sign button. */
    static Activity open() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AuthActivity.class).putExtra("tab_bar", false);
        org.robolectric.android.controller.ActivityController<Prompt> controller = Robolectric.buildActivity(Prompt.class, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, FileSignerActivity.class));
        Activity prompt = controller.setup().get();
        // The scanner's report that the reader is in range (AuthActivity.onDeviceDiscovered).
        ((Profile) ((android.util.Pair<?, ?>) ((android.widget.Spinner) prompt.findViewById(R.id.spinner)).getSelectedItem()).first).setEnabled(true);
        return prompt;
    }

    static Profile accepted(Activity prompt, String method) throws Exception {
        until(prompt::isFinishing);
        assertEquals(666, shadowOf(prompt).getResultCode());
        Intent result = shadowOf(prompt).getResultIntent();
        assertEquals(method, result.getStringExtra("current_method"));
        return (Profile) result.getExtras().get("profile");
    }

    @Test
    public void typedPinIsHandedToTheSignerWithResult666AndAnEmptyOneIsRefused() throws Exception {
        Activity prompt = open();
        assertTrue(((TextView) prompt.findViewById(R.id.subject_text)).getText().toString().contains("Test Signer"));
        android.view.View submit = prompt.findViewById(R.id.submit_pin);
        assertFalse(submit.isEnabled());                // nothing typed
        ((AuthActivity) prompt).submitPIN();            // an identity with no PIN saved and none typed
        assertEquals(prompt.getString(R.string.pin_required), shownMessage(prompt));
        assertFalse(prompt.isFinishing());

        ((EditText) prompt.findViewById(R.id.pin)).setText(TestToken.PIN);
        assertTrue(submit.isEnabled());
        submit.performClick();
        Profile profile = accepted(prompt, "pin");
        assertEquals("Reader", profile.getName());
        assertEquals(TestToken.PIN, profile.getPin());
        assertTrue(profile.getSelectedCertificate().getSubjectName().contains("Test Signer"));
    }

    @Test
    public void touchAndPinTabWaitsForTheFingerprint() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Activity prompt = open();
        ((TabWidget) prompt.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) prompt.findViewById(R.id.pin)).setText(TestToken.PIN);
        prompt.findViewById(R.id.submit_pin).performClick();
        assertFalse(prompt.isFinishing());              // no finger yet

        fingerprints.authenticationSucceeds();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // FingerprintUiHelper's delay
        prompt.findViewById(R.id.submit_pin).performClick();
        assertEquals(TestToken.PIN, accepted(prompt, "touch_pin").getPin());
    }
}
