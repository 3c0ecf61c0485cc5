package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.view.selectcountry.SelectCountryActivity;
import com.belvovio.standin.server.Accounts;
import com.belvovio.standin.server.StandInServers;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Identities: add an NFC card or a cloud account, list, details and actions, session expiry. */
@RunWith(RobolectricTestRunner.class)
public class IdentitiesTest {

    /** Runs the main looper until the condition holds; the app's tasks work on background threads. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms sleep, about 30 s plus idle time. Each round idles the main
        // looper so results posted back from worker threads get delivered.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition still doesn't hold when the rounds run out.
        assertTrue(condition.getAsBoolean());
    }

    static String shownMessage(android.app.Activity activity) {
        // Unlike the peek used while waiting, this removes the start from the queue, so each
        // message can be read only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowMessageActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("MESSAGE");
    }

    static void enableNfc() {
        Context app = RuntimeEnvironment.getApplication();
        // The feature is declared before the adapter is asked for, since getDefaultAdapter yields
        // no adapter on a device without NFC.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** An NFC card identity as the add screen saves it, with the serial number read from its card. */
    static NFCProfile savedCard(String name, String serial) {
        // No certificates are loaded here, so the identity is saved with an empty certificate list
        // and the serial given by the caller.
        NFCProfile card = new NFCProfile(name, TestToken.PIN);
        card.setSerialNumber(serial);
        PrefUtils.saveProfile(card);
        return card;
    }

    static Intent selected(Class<?> screen, Profile profile) {
        // The identity travels as the SELECTED_PROFILE extra, which the tests read back with
        // getSerializableExtra.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("SELECTED_PROFILE", profile);
    }

    @Test
    public void addNfcCardReadsCertificatesAndSerialFromTheCard() throws Exception {
        TestToken token = TestToken.create(30);
        enableNfc();
        ProfileSelectionActivity list = Robolectric.buildActivity(ProfileSelectionActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_addprofile);
        ProfileTypeSelection screen = Robolectric.buildActivity(ProfileTypeSelection.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.nfcIdentity).performClick();
        // The dialog opens asynchronously after the tap, hence the wait until it is both created
        // and showing.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // an empty name keeps the dialog open with its error
        ((EditText) dialog.findViewById(R.id.pin)).setText(TestToken.PIN);
        // Only the PIN is filled in at this point, so this tap must be refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.nfc_fill_fields), ((TextView) dialog.findViewById(R.id.errorMsg)).getText().toString());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.cardName)).setText("My card");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving happens on a background task after the card is read; the test waits until an
        // identity is stored.
        until(() -> PrefUtils.hasProfiles());

        List<Profile> profiles = PrefUtils.loadProfiles();
        assertTrue(profiles.get(0) instanceof NFCProfile);
        assertEquals("My card", profiles.get(0).getName());
        // The serial must equal the one the software token reports, showing it was read from the
        // card rather than typed.
        assertEquals(TestToken.SERIAL, profiles.get(0).getSerialNumber());
        assertEquals(token.certificate, profiles.get(0).getCertificates().get(0).getX509Certificate());
        assertEquals(screen.getString(R.string.profile_configured_successfully), shownMessage(screen));
    }

    @Test
    public void reloadingCertificatesChecksTheCardsSerialNumber() throws Exception {
        TestToken.create(30);
        enableNfc();
        ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class,
                selected(ProfileActionsActivity.class, savedCard("Other card", "9999"))).setup().get();
        actions.findViewById(R.id.reloadCertificates).performClick();
        // Peeks rather than takes, so shownMessage below can still consume the message screen.
        until(() -> shadowOf(actions).peekNextStartedActivity() != null);
        assertEquals(actions.getString(R.string.serial_number_wrong), shownMessage(actions));
        // A mismatching serial leaves the saved identity exactly as it was, with no certificates.
        assertTrue(PrefUtils.getProfile("Other card").getCertificates().isEmpty());
    }

    @Test
    public void reloadedCertificatesOfACardWithoutAnyAreListedInFull() throws Exception {
        TestToken.create(30);
        enableNfc();
        ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class,
                selected(ProfileActionsActivity.class, savedCard("My card", TestToken.SERIAL))).setup().get();
        actions.findViewById(R.id.reloadCertificates).performClick();
        // Waits for the reload to persist at least one certificate before checking the list's
        // size.
        until(() -> !PrefUtils.getProfile("My card").getCertificates().isEmpty());
        // the list was sized for no row at the start; now its row fits in the scroll view
        assertTrue(((ListView) actions.findViewById(R.id.certificatesList)).getLayoutParams().height > 0);
    }

    @Test
    public void addCloudAccountAtFirstLogin() throws Exception {
        StandInServers servers = TestToken.startServers();
        try {
            Accounts.Account account = servers.accounts.add("alice", "secret", "1234", "12345678", false);
            ProfileAuthenticationActivity login = Robolectric.buildActivity(ProfileAuthenticationActivity.class).setup().get();
            ((EditText) login.findViewById(R.id._username)).setText("loc:alice");
            ((EditText) login.findViewById(R.id.account_password)).setText("wrong");
            login.findViewById(R.id.addNewProfile).performClick();
            until(() -> shadowOf(login).peekNextStartedActivity() != null);
            // The expected text is built from the same exception type the login reports, so the
            // test does not depend on its wording.
            assertEquals(new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS).getMessage(), shownMessage(login));
            // A rejected login must not leave a partial identity behind.
            assertTrue(!PrefUtils.hasProfiles());

            ((EditText) login.findViewById(R.id.account_password)).setText("secret");
            login.findViewById(R.id.addNewProfile).performClick();
            until(() -> shadowOf(login).peekNextStartedActivity() != null);
            // After a successful first login the next screen is country selection, and the
            // identity is already saved under the name exactly as typed, prefix included.
            assertEquals(SelectCountryActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            Profile saved = PrefUtils.getProfile("loc:alice");
            assertEquals(account.certificate, saved.getCertificates().get(0).getX509Certificate());

            // the details screen asks the server for the token's state
            Robolectric.buildActivity(ProfileActionsActivity.class, selected(ProfileActionsActivity.class, saved)).setup();
            // The token state is fetched asynchronously, and webUnlock stays null until the answer
            // is saved.
            until(() -> PrefUtils.getProfile("loc:alice").getWebUnlock() != null);
            assertEquals(Boolean.TRUE, PrefUtils.getProfile("loc:alice").getWebUnlock());
            assertEquals(Boolean.FALSE, PrefUtils.getProfile("loc:alice").getPinLocked());
        } finally {
            // Stops the servers even when an assertion fails, so later tests do not hit a port
            // already in use.
            servers.stop();
        }
    }

    @Test
    public void listSortedByNameThenDetailsAndRemove() throws Exception {
        // Saved in the order beta, Alpha, gamma. The list shows Alpha, beta, gamma, so positions 0
        // and 2 prove the list is sorted rather than kept in insertion order.
        savedCard("beta", "1");
        savedCard("Alpha", "2");
        savedCard("gamma", "3");
        ProfileSelectionActivity list = Robolectric.buildActivity(ProfileSelectionActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.account_listView);
        rows.performItemClick(null, 0, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals("Alpha", ((Profile) details.getSerializableExtra("SELECTED_PROFILE")).getName());
        rows.performItemClick(null, 2, 0);
        assertEquals("gamma", ((Profile) shadowOf(list).getNextStartedActivity().getSerializableExtra("SELECTED_PROFILE")).getName());

        // Opens the details of Alpha, the identity from the first click.
        ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class, details).setup().get();
        actions.findViewById(R.id.removeIdentity).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion and its message go through the main looper before they can be observed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(actions.getString(R.string.profile_deleted), shownMessage(actions));
        // Of three identities, two remain, and Alpha is no longer found by name.
        assertEquals(2, PrefUtils.loadProfiles().size());
        assertNull(PrefUtils.getProfile("Alpha"));
    }

    @Test
    public void expiredSessionSendsEachOpenScreenToLoginOnce() {
        savedCard("Card", "1");
        ActivityController<ProfileSelectionActivity> controller = Robolectric.buildActivity(ProfileSelectionActivity.class).setup();
        // Takes the screen through a full stop and restart first, so the check covers a screen
        // that has come back to the foreground.
        controller.pause().stop().restart().start().resume();
        LocalBroadcastManager.getInstance(controller.get())
                .sendBroadcast(new Intent("com.belvovio. uanataca.actions.widgets_update"));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one login start follows the single broadcast: the second read finds none, and
        // the screen finishes.
        assertEquals(ProfileAuthenticationActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }
}
