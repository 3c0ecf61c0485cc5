/*
 * Drives the PIN screens under Robolectric, against a token from TestToken or, for the reset,
 * against the servers TestToken.startServers starts. Each test builds a screen with an intent from
 * IdentitiesTest.selected, fills its fields through type, clicks the button and waits with until
 * for the next started activity, whose text shownMessage reads. Results are checked in three
 * places: on the token itself, where tokenPin reads its properties file; on the profile PrefUtils
 * stores; or on the server's account. The lock test also signs through SignTask by way of sign, so
 * failed signatures push the card into the locked state that the PUK then clears.
 */
package com.belvovio.ddna.view;

import static com.belvovio.ddna.view.IdentitiesTest.enableNfc;
import static com.belvovio.ddna.view.IdentitiesTest.savedCard;
import static com.belvovio.ddna.view.IdentitiesTest.selected;
import static com.belvovio.ddna.view.IdentitiesTest.shownMessage;
import static com.belvovio.ddna.view.IdentitiesTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.belvovio.android.scardlibrary.manager.NfcDeviceManager;
import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.security.SignatureAlgorithms;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.SignTask;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.resetpin.ResetPinActivity;
import com.belvovio.standin.server.Accounts;
import com.belvovio.standin.server.StandInServers;

import java.io.FileReader;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PIN: change, unlock with the PUK, reset with an OTP, and the prompt before a signature. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * Sets the field's text in one step. The enable checks in the change test show that the screen
     * reacts to setText just as it does to typing.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Reads the PIN the token now holds from token.properties in the token's directory, so a test
     * checks the card's real state rather than what a screen reports.
     */
    private static String tokenPin(TestToken token) throws Exception {
        Properties properties = new Properties();
        // try-with-resources closes the reader even when load throws.
        try (FileReader reader = new FileReader(token.dir + "/token.properties")) {
            properties.load(reader);
        }
        // Returns null if the file has no pin key.
        return properties.getProperty("pin");
    }

    @Test
    public void changePinChecksTheNewPinThenChangesItOnTheCard() throws Exception {
        TestToken token = TestToken.create(30);
        enableNfc();
        ProfileChangePINActivity screen = Robolectric.buildActivity(ProfileChangePINActivity.class,
                selected(ProfileChangePINActivity.class, savedCard("My card", TestToken.SERIAL))).setup().get();
        android.view.View change = screen.findViewById(com.belvovio.uanataca.R.id.unlockPIN);
        assertFalse(change.isEnabled());                // nothing typed yet
        // The old PIN is filled but the new PIN has three digits, so the button stays off even
        // though the confirmation matches.
        type(screen, R.id.old_pin, "0000");
        type(screen, R.id.new_pin, "567");
        type(screen, R.id.renew_pin, "567");
        assertFalse(change.isEnabled());                // shorter than four digits
        type(screen, R.id.new_pin, "5678");
        assertFalse(change.isEnabled());                // confirmation differs
        type(screen, R.id.renew_pin, "5678");
        assertTrue(change.isEnabled());

        change.performClick();                          // wrong old PIN
        // peekNextStartedActivity leaves the message screen queued. The wait ends as soon as the
        // screen shows its result.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The expected text comes from a CryptokiException built with the same code, so the check
        // follows that class's localized message rather than a fixed string.
        assertEquals(new CryptokiException(0xA0).getLocalizedMessage(), shownMessage(screen));
        // A failed change must leave the card's PIN as it was.
        assertEquals(TestToken.PIN, tokenPin(token));

        // Only the old PIN changes; both new-PIN fields still hold 5678 from above.
        type(screen, R.id.old_pin, TestToken.PIN);
        change.performClick();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(screen.getString(R.string.change_pin_ok), shownMessage(screen));
        assertEquals("5678", tokenPin(token));
    }

    @Test
    public void withNfcOffTheChangeAndUnlockScreensCanBeUsedAgain() throws Exception {
        TestToken.create(30);
        // Only the NFC feature flag is set here. The other tests call enableNfc instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NFCProfile card = savedCard("My card", TestToken.SERIAL);     // NFC there but off: no card comes
        Activity change = Robolectric.buildActivity(ProfileChangePINActivity.class, selected(ProfileChangePINActivity.class, card)).setup().get();
        Activity unlock = Robolectric.buildActivity(ProfileUnlockPINActivity.class, selected(ProfileUnlockPINActivity.class, card)).setup().get();
        type(change, R.id.old_pin, TestToken.PIN);
        type(unlock, R.id.puk_input, TestToken.PUK);
        // Both screens get the same steps: fill the new PIN twice and click. The field must be
        // disabled while the screen waits for a card and enabled again once the wait gives up.
        for (Activity screen : new Activity[] {change, unlock}) {
            type(screen, R.id.new_pin, "5678");
            type(screen, R.id.renew_pin, "5678");
            screen.findViewById(com.belvovio.uanataca.R.id.unlockPIN).performClick();
            assertFalse(screen.findViewById(R.id.new_pin).isEnabled());
            until(() -> screen.findViewById(R.id.new_pin).isEnabled());
        }
    }

    /** Signs the bytes with the current profile through the app's SignTask. */
    private static AsyncTaskResult<byte[]> sign(Activity host, byte[] data, byte[] ckaId) throws Exception {
        // Carries the result from the listener's thread to the test, which polls it below.
        AtomicReference<AsyncTaskResult<byte[]>> result = new AtomicReference<>();
        SignTask task = new SignTask(host, null);
        // The listener's only job is to store the result, which ends the wait.
        task.setTaskCompletedListener(result::set);
        // Data, the key's CKA id and the RAW algorithm, in the order SignTask takes them.
        task.execute(data, ckaId, SignatureAlgorithms.RAW);
        until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void wrongPinLocksTheCardAndThePukUnlocksIt() throws Exception {
        TestToken token = TestToken.create(30);
        enableNfc();
        NFCProfile card = savedCard("My card", TestToken.SERIAL);
        ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class,
                selected(ProfileActionsActivity.class, card)).setup().get();
        // Reloading the certificates reads them from the card into the stored profile; the first
        // certificate's CKA id then picks the key to sign with.
        actions.findViewById(R.id.reloadCertificates).performClick();
        until(() -> !PrefUtils.getProfile("My card").getCertificates().isEmpty());
        byte[] ckaId = PrefUtils.getProfile("My card").getCertificates().get(0).getCkaId();

        // The wrong PIN is saved and the profile made current before any signature, so SignTask
        // runs with it.
        card.setPin("0000");
        PrefUtils.saveProfile(card);
        PrefUtils.setCurrentProfile(card);
        byte[] data = "data to sign".getBytes();
        NfcDeviceManager.discover(TestToken.SERIAL);    // the card is held to the phone
        // Three failed signatures in a row; after them the stored profile must be marked locked.
        for (int i = 0; i < 3; i++) assertTrue(sign(actions, data, ckaId).getException() != null);
        assertEquals(Boolean.TRUE, PrefUtils.getProfile("My card").getPinLocked());
        // Putting the right PIN back shows that the lock sits on the card and not in the stored
        // wrong PIN.
        card.setPin(TestToken.PIN);
        PrefUtils.saveProfile(card);
        assertTrue(sign(actions, data, ckaId).getException() != null);     // locked: the right PIN fails too

        // another identity is the current one while the card is unlocked
        PrefUtils.setCurrentProfile(savedCard("Other card", "2"));
        // The profile is reread from PrefUtils so the unlock screen gets it with the locked flag
        // set.
        ProfileUnlockPINActivity unlock = Robolectric.buildActivity(ProfileUnlockPINActivity.class,
                selected(ProfileUnlockPINActivity.class, PrefUtils.getProfile("My card"))).setup().get();
        // A wrong PUK comes first and must give the same CryptokiException text as a wrong PIN.
        type(unlock, R.id.puk_input, "00000000");
        type(unlock, R.id.new_pin, "4321");
        type(unlock, R.id.renew_pin, "4321");
        unlock.findViewById(com.belvovio.uanataca.R.id.unlockPIN).performClick();
        until(() -> shadowOf(unlock).peekNextStartedActivity() != null);
        assertEquals(new CryptokiException(0xA0).getLocalizedMessage(), shownMessage(unlock));

        // Only the PUK changes; the new-PIN fields still hold 4321.
        type(unlock, R.id.puk_input, TestToken.PUK);
        unlock.findViewById(com.belvovio.uanataca.R.id.unlockPIN).performClick();
        until(() -> shadowOf(unlock).peekNextStartedActivity() != null);
        assertEquals(unlock.getString(R.string.unlock_pin_ok), shownMessage(unlock));
        assertEquals(Boolean.FALSE, PrefUtils.getProfile("My card").getPinLocked());
    }

    @Test
    public void resetPinWithTheOtpTheServerSent() throws Exception {
        // The servers are stopped in the finally block even when an assertion fails.
        StandInServers servers = TestToken.startServers();
        try {
            // Name, password, PIN 1234 and 12345678. The last argument is the OTP flag that
            // RemoteSignTest.login also passes.
            Accounts.Account account = servers.accounts.add("bob", "secret", "1234", "12345678", false);
            RemoteProfile profile = new RemoteProfile("loc:bob", "secret");
            // Web unlock and the locked flag are both set, and with them the actions screen's
            // UnlockPIN starts the screen built next as ResetPinActivity.
            profile.setWebUnlock(true);
            profile.setPinLocked(true);
            PrefUtils.saveProfile(profile);
            ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class,
                    selected(ProfileActionsActivity.class, profile)).setup().get();
            actions.findViewById(R.id.UnlockPIN).performClick();
            until(() -> shadowOf(actions).peekNextStartedActivity() != null);
            // getNextStartedActivity takes the queued intent off the list, so the later waits on
            // this screen see only newer starts.
            ResetPinActivity reset = Robolectric.buildActivity(ResetPinActivity.class,
                    shadowOf(actions).getNextStartedActivity()).setup().get();

            // A wrong OTP: the server's "Invalid OTP" text is shown and the account's PIN stays
            // 1234.
            type(reset, R.id.otp_input, "000000");
            type(reset, R.id.new_pin_input, "5678");
            type(reset, R.id.renew_pin_input, "5678");
            reset.findViewById(R.id.unlockPIN).performClick();
            until(() -> shadowOf(reset).peekNextStartedActivity() != null);
            assertEquals("Invalid OTP", shownMessage(reset));
            assertEquals("1234", account.pin);

            // account.otp is the code the server holds for this account.
            type(reset, R.id.otp_input, account.otp);
            reset.findViewById(R.id.unlockPIN).performClick();
            until(() -> shadowOf(reset).peekNextStartedActivity() != null);
            assertEquals(reset.getString(R.string.unlock_pin_ok), shownMessage(reset));
            assertEquals("5678", account.pin);
            // The stored profile must no longer be locked after the reset.
            assertEquals(Boolean.FALSE, PrefUtils.getProfile("loc:bob").getPinLocked());
        } finally {
            servers.stop();
        }
    }
}
