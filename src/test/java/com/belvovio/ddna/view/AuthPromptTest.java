/*
 * Robolectric tests of the authentication prompt: AuthActivity opened as FileSignerActivity's
 * caller would open it, and the AuthDialogFragment sheet that Bit4idWebClient shows when a WebView
 * asks for a client certificate. setUp stores a MinilectorBlueProfile named CARD with TestToken's
 * certificate and binds a BluetoothScanner service. inRange() then feeds that reader's
 * advertisement to every scan callback; the prompt needs this before it enables submit. Tests type
 * PINs, switch tabs, drive the shadow fingerprint manager or an OTP dialog, and check the result
 * through accepted(): code 666 and the returned profile, method and PIN. signsChallenge and
 * cardThenCheckThenAnotherKey sign through Bit4idSecurityProvider with the key handed to the web
 * request and verify with BouncyCastle.
 */
package com.belvovio.ddna.view;

import static com.belvovio.ddna.view.IdentitiesTest.shownMessage;
import static com.belvovio.ddna.view.IdentitiesTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.security.Bit4idSecurityProvider;
import com.belvovio.ddna.controller.security.Bit4idWebClient;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.MinilectorBlueProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.standin.server.Accounts;
import com.belvovio.standin.server.StandInServers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/** The PIN / fingerprint / OTP prompt: AuthActivity before a signature (result 666), AuthDialogFragment for a web login. */
@RunWith(RobolectricTestRunner.class)
public class AuthPromptTest {

    /**
     * AuthActivity as it is. Robolectric's TabHost keeps string tab indicators out of the TabWidget,
     * where Android puts them; this puts three title views there, as Android's TabHost would.
     */
    public static class Prompt extends AuthActivity {
        @Override
        public void setContentView(int layout) {
            // The layout is set first, so the TabWidget exists before the titles are added.
            super.setContentView(layout);
            TabWidget tabs = findViewById(android.R.id.tabs);
            // Three titles for the three tabs the tests click: 0 is the PIN tab, 1 touch with PIN,
            // 2 touch; a layout without tabs gets none.
            for (int i = 0; tabs != null && i < 3; i++) {
                TextView title = new TextView(this);
                title.setId(android.R.id.title);
                tabs.addView(title);
            }
        }
    }

    /** The reader's name: its own, so that no other test's reader connection is taken over. */
    static final String CARD = "Prompt reader";
    /**
     * The same address is saved in the profile and reported in inRange's scan result.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Created in setUp and destroyed in tearDown.
     */
    private ServiceController<BluetoothScanner> scanner;
    /**
     * Its certificate is the one the web request must receive.
     */
    private TestToken token;

    @Before
    public void setUp() throws Exception {
        token = TestToken.create(365);
        Application app = RuntimeEnvironment.getApplication();
        // The permissions BLE scanning and connecting need, so the prompt can scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothScanner.setFilters(null);          // no pairing screen's name filter left over
        // The system's part: the scanner service that the prompt binds.
        scanner = Robolectric.buildService(BluetoothScanner.class).create();
        // Binding to the BluetoothScanner component returns this instance's binder, so the prompt
        // talks to the scanner the tests control.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothScanner.class), scanner.get().onBind(null));
        Profile card = new MinilectorBlueProfile(CARD, ADDRESS);
        card.setSerialNumber(TestToken.SERIAL);
        PrefUtils.saveProfile(card);
        // The profile is saved again after reloadCertificates, so the stored copy keeps the
        // certificates it loaded.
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
        // The caller is set before setup, so the prompt already sees FileSignerActivity as its
        // caller while it is created.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, FileSignerActivity.class));
        Activity prompt = controller.setup().get();
        // The advertisement is sent only after setup, once the prompt has registered its scan
        // callbacks.
        inRange();
        return prompt;
    }

    /** The reader's advertisement, which the scanner reports to the open prompt (onDeviceDiscovered). */
    static void inRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice(ADDRESS);
        shadowOf(reader).setName(CARD);
        // A minimal advertisement record at signal strength -50, with the reader's address and
        // name.
        ScanResult result = new ScanResult(reader, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -50, 0);
        // A copy is iterated, so callbacks that stop or start a scan while they are called do not
        // change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
        idle();
    }

    static void idle() {
        // Runs every main-looper task due within the next second, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static ShadowFingerprintManager fingerprints() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware present and one enrolled finger, so the prompt offers fingerprint
        // authentication.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((Application) app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return fingerprints;
    }

    /** The PIN the reader's identity keeps after a signature on the touch tab. */
    static void storedPinOnTouch() {
        Profile card = PrefUtils.getProfile(CARD);
        card.setAuthMethod("touch");
        PrefUtils.saveProfile(card);
        // The PIN is stored under the profile's toString(), the key the prompt's quick button
        // reads.
        PrefUtils.storePin(card.toString(), TestToken.PIN, RuntimeEnvironment.getApplication());
    }

    static Profile accepted(Activity prompt, String method) throws Exception {
        // Waits until the prompt finishes, then checks its result code 666 and that the returned
        // method is the expected one, before handing back the profile.
        until(prompt::isFinishing);
        assertEquals(666, shadowOf(prompt).getResultCode());
        Intent result = shadowOf(prompt).getResultIntent();
        assertEquals(method, result.getStringExtra("current_method"));
        return (Profile) result.getExtras().get("profile");
    }

    @Test
    public void typedPinIsHandedToTheSignerWithResult666AndAnEmptyOneIsRefused() throws Exception {
        Activity prompt = open();
        // The selected certificate's subject is shown before anything is typed.
        assertTrue(((TextView) prompt.findViewById(R.id.subject_text)).getText().toString().contains("Test Signer"));
        android.view.View submit = prompt.findViewById(R.id.submit_pin);
        assertFalse(submit.isEnabled());                // nothing typed
        ((AuthActivity) prompt).submitPIN();            // an identity with no PIN saved and none typed
        assertEquals(prompt.getString(R.string.pin_required), shownMessage(prompt));
        assertFalse(prompt.isFinishing());

        ((EditText) prompt.findViewById(R.id.pin)).setText(TestToken.PIN);
        assertTrue(submit.isEnabled());
        submit.performClick();
        // A typed PIN is returned with the method "pin" and the card's profile.
        Profile profile = accepted(prompt, "pin");
        assertEquals(CARD, profile.getName());
        assertEquals(TestToken.PIN, profile.getPin());
        assertTrue(profile.getSelectedCertificate().getSubjectName().contains("Test Signer"));
    }

    @Test
    public void keyBeingAddedWithNoSignatureCertificateComesInRangeAfterThePinWithoutACrash() {
        Context app = RuntimeEnvironment.getApplication();
        // A key being paired, passed in the DigitalDNA- extra, with the pairing screen as caller.
        Intent intent = new Intent(app, AuthActivity.class).putExtra("tab_bar", false)
                .putExtra("DigitalDNA-", new DDNAKeyBit4idProfile(CARD, ADDRESS));     // no certificate row to offer
        org.robolectric.android.controller.ActivityController<Prompt> controller = Robolectric.buildActivity(Prompt.class, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, DDNAKeyPairingActivity.class));
        Activity prompt = controller.setup().get();
        ((EditText) prompt.findViewById(R.id.pin)).setText(TestToken.PIN);
        inRange();
        // Once the key comes in range after the PIN, the prompt neither finishes nor enables
        // submit, and it must not crash.
        assertFalse(prompt.isFinishing() || prompt.findViewById(R.id.submit_pin).isEnabled());
    }

    @Test
    public void touchAndPinTabWaitsForTheFingerprint() throws Exception {
        ShadowFingerprintManager fingerprints = fingerprints();
        Activity prompt = open();
        ((TabWidget) prompt.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) prompt.findViewById(R.id.pin)).setText(TestToken.PIN);
        prompt.findViewById(R.id.submit_pin).performClick();
        // The PIN alone is not accepted on this tab.
        assertFalse(prompt.isFinishing());              // no finger yet

        fingerprints.authenticationSucceeds();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // FingerprintUiHelper's delay
        prompt.findViewById(R.id.submit_pin).performClick();
        // After the fingerprint, the same PIN is accepted with the method "touch_pin".
        assertEquals(TestToken.PIN, accepted(prompt, "touch_pin").getPin());
    }

    @Test
    public void touchAndPinIdentityOnAPhoneWithoutUsableFingerprintsSignsWithThePin() throws Exception {
        Profile card = PrefUtils.getProfile(CARD);
        card.setAuthMethod("touch_pin");                // chosen while the phone still had a fingerprint
        PrefUtils.saveProfile(card);
        Activity prompt = open();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) prompt.findViewById(R.id.pin)).setText(TestToken.PIN);
        prompt.findViewById(R.id.submit_pin).performClick();
        // The prompt falls back to the PIN tab, shows no fingerprint dialog and returns the method
        // "pin".
        assertEquals(TestToken.PIN, accepted(prompt, "pin").getPin());
    }

    /**
     * A screen whose web page Bit4idWebClient serves (the home browser in the app). Robolectric's
     * TabHost finds its TabWidget only through an Activity context and keeps string tab indicators
     * out of it: the sheet's TabHost gets this Activity as context and three title views, as in Prompt.
     */
    public static class Page extends TaskActivity {
        /**
         * The TabHost the inflater builds for this screen, kept for the findViewById fallback.
         */
        private TabHost tabHost;

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // Called for each inflated view; only a TabHost is built here, so that it gets this
            // Activity as its context.
            return "TabHost".equals(name) ? (tabHost = new TabHost(this, attrs)) : super.onCreateView(parent, name, context, attrs);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends View> T findViewById(int id) {
            T view = super.findViewById(id);
            // The fallback runs only when the normal lookup found no tab widget and a TabHost was
            // inflated.
            if (view != null || id != android.R.id.tabs || tabHost == null) return view;
            TabWidget tabs = tabHost.findViewById(id);
            // Starting at the current child count, repeated lookups add no titles beyond three.
            for (int i = tabs.getChildCount(); i < 3; i++) {
                TextView title = new TextView(this);
                title.setId(android.R.id.title);
                tabs.addView(title);
            }
            return (T) tabs;
        }
    }

    /** The WebView's request for a client certificate. */
    public static class CertRequest extends ClientCertRequest {
        /**
         * Volatile because the web client may call proceed or ignore on another thread while the
         * test polls these fields with until.
         */
        public volatile PrivateKey key;
        public volatile X509Certificate[] chain;
        public volatile boolean ignored;
        private final String host;

        public CertRequest(String host) {
            this.host = host;         // Bit4idWebClient asks again only for another host than the last
        }

        @Override public String[] getKeyTypes() { return new String[] {"RSA"}; }
        @Override public Principal[] getPrincipals() { return null; }
        @Override public String getHost() { return host; }
        @Override public int getPort() { return 443; }
        @Override public void ignore() { ignored = true; }
        /**
         * Cancelling is never expected, so any cancel fails the test.
         */
        @Override public void cancel() { throw new AssertionError("cancelled"); }
        @Override public void proceed(PrivateKey key, X509Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /**
     * The TLS stack signs the server's challenge with the key it was handed, with a Signature that
     * signed an earlier handshake: true when the certificate verifies it.
     */
    public static boolean signsChallenge(PrivateKey key, X509Certificate certificate, String algorithm) throws Exception {
        byte[] challenge = "server handshake".getBytes(StandardCharsets.UTF_8);
        // Signing runs on another thread and first signs an earlier message, so the challenge is
        // signed by a Signature that has already been used once.
        Future<byte[]> signed = Executors.newSingleThreadExecutor().submit(() -> {
            Signature signature = Signature.getInstance(algorithm, new Bit4idSecurityProvider());
            signature.initSign(key);
            signature.update("earlier handshake".getBytes(StandardCharsets.UTF_8));
            signature.sign();
            signature.update(challenge);
            return signature.sign();
        });
        // Polling until the signature is done, then get() returns it or rethrows its failure.
        until(signed::isDone);
        Signature verify = Signature.getInstance(algorithm, new BouncyCastleProvider());
        // The challenge is verified against the certificate's public key with BouncyCastle, not
        // with the app's provider.
        verify.initVerify(certificate);
        verify.update(challenge);
        return verify.verify(signed.get());
    }

    /**
     * One raw Signature of the app's provider: signs with the card's key, checks that signature with
     * the certificate, then signs with another key: true for each check that passes.
     */
    static boolean[] cardThenCheckThenAnotherKey(PrivateKey card, X509Certificate certificate) throws Exception {
        byte[] challenge = "server handshake".getBytes(StandardCharsets.UTF_8);
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Future<boolean[]> checked = Executors.newSingleThreadExecutor().submit(() -> {
            Signature signature = Signature.getInstance("NONEwithRSA", new Bit4idSecurityProvider());
            // The card's signature is checked with the same Signature object, now in verify mode,
            // so the switch from signing to verifying must work.
            signature.initSign(card);
            signature.update(challenge);
            byte[] byCard = signature.sign();
            signature.initVerify(certificate);
            signature.update(challenge);
            boolean cardChecked = signature.verify(byCard);
            // The second initSign must replace the card's key: the result only verifies under the
            // other key's public key.
            signature.initSign(card);
            signature.initSign(other.getPrivate());
            signature.update(challenge);
            Signature verify = Signature.getInstance("NONEwithRSA", new BouncyCastleProvider());
            verify.initVerify(other.getPublic());
            verify.update(challenge);
            return new boolean[] {cardChecked, verify.verify(signature.sign())};
        });
        until(checked::isDone);
        return checked.get();
    }

    /** The page's site asks for a client certificate: Bit4idWebClient shows the PIN sheet. */
    static Dialog sheet(CertRequest request) throws Exception {
        // The sheet's own screen; its TabHost is patched by Page.
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        new Bit4idWebClient(page).onReceivedClientCertRequest(new WebView(page), request);
        // Waits for the fragment, which is added asynchronously.
        until(() -> page.getSupportFragmentManager().findFragmentByTag("AuthDialogFragment") != null);
        return ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("AuthDialogFragment")).getDialog();
    }

    @Test
    public void webLoginSheetOnTheTouchTabTakesFingerAndPinThenTheKeyItHandsOverSignsAndThePinIsKept() throws Exception {
        ShadowFingerprintManager fingerprints = fingerprints();
        CertRequest request = new CertRequest("login.example.org");
        Dialog sheet = sheet(request);
        assertTrue(((TextView) sheet.findViewById(R.id.subject_text)).getText().toString().contains("Test Signer"));
        ((TabWidget) sheet.findViewById(android.R.id.tabs)).getChildAt(2).performClick();     // touch
        idle();
        fingerprints.authenticationSucceeds();
        idle();
        ((EditText) sheet.findViewById(R.id.pin)).setText(TestToken.PIN);
        assertFalse(sheet.findViewById(R.id.submit_pin).isEnabled());     // the reader not seen yet
        inRange();
        assertTrue(sheet.findViewById(R.id.submit_pin).isEnabled());
        sheet.findViewById(R.id.submit_pin).performClick();
        // proceed has set the chain once the key is handed over.
        until(() -> request.chain != null);
        assertFalse(sheet.isShowing() || request.ignored);
        // The first certificate of the chain is the token's certificate.
        assertEquals(token.certificate, request.chain[0]);

        assertTrue(signsChallenge(request.key, token.certificate, "SHA256withRSA"));
        // The same key must also sign with PSS.
        assertTrue(signsChallenge(request.key, token.certificate, "SHA256withRSA/PSS"));     // as a TLS 1.3 server asks
        // Re-initialisation and verify mode must work on the provider's raw Signature.
        assertArrayEquals(new boolean[] {true, true}, cardThenCheckThenAnotherKey(request.key, token.certificate));
        // A signature on the touch tab keeps the PIN for the quick button
        assertEquals(TestToken.PIN, PrefUtils.getStoredPin(CARD, null, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void backOnTheSheetRefusesTheLoginButNotTheNextRequestOfTheSiteLoggedIn() throws Exception {
        CertRequest login = new CertRequest("portal.example.org");
        Dialog pinSheet = sheet(login);
        ((EditText) pinSheet.findViewById(R.id.pin)).setText(TestToken.PIN);
        inRange();
        pinSheet.findViewById(R.id.submit_pin).performClick();
        // The first site gets its key, so its PIN is kept for later requests.
        until(() -> login.chain != null);

        CertRequest request = new CertRequest("refusing.example.org");
        Dialog sheet = sheet(request);
        sheet.onBackPressed();                          // the system's back key: the sheet waits for its own back
        idle();
        assertTrue(sheet.isShowing() && !request.ignored);
        // The sheet's back button refuses the request: ignore is called and no chain is handed
        // over.
        sheet.findViewById(R.id.backBtn).performClick();
        until(() -> request.ignored);
        assertFalse(sheet.isShowing());
        assertEquals(null, request.chain);

        // The site logged in asks again (no sheet: its PIN is kept)
        CertRequest again = new CertRequest("portal.example.org");
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        new Bit4idWebClient(page).onReceivedClientCertRequest(new WebView(page), again);
        // It ends with a chain or a refusal; no sheet appears, and it must not be refused.
        until(() -> again.chain != null || again.ignored);
        assertFalse(again.ignored);
    }

    @Test
    public void quickButtonOfAStoredPinOnTheTouchTabSignsAfterTheFingerprint() throws Exception {
        ShadowFingerprintManager fingerprints = fingerprints();
        storedPinOnTouch();
        Activity prompt = open();
        // A stored PIN with the touch method opens the prompt on the touch tab.
        assertEquals("touch", ((TabHost) prompt.findViewById(R.id.authTabHost)).getCurrentTabTag());
        // No fingerprint dialog at open; it waits for the quick button.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView actions = prompt.findViewById(R.id.keyboardActions);
        assertEquals(View.VISIBLE, actions.getVisibility());
        Button button = quickButton(actions, 0);
        // The label is the touch_id_pin_for string followed by the reader's name.
        assertEquals(prompt.getString(R.string.touch_id_pin_for) + CARD, button.getText().toString());

        button.performClick();
        idle();
        // The quick button opens the fingerprint dialog, and the finger alone then signs with the
        // stored PIN.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // the fingerprint dialog
        fingerprints.authenticationSucceeds();
        idle();
        // The method returned is "touch", with the stored PIN in the profile.
        Profile profile = accepted(prompt, "touch");
        assertEquals(TestToken.PIN, profile.getPin());
    }

    static Button quickButton(RecyclerView actions, int position) {
        // The row is built and bound straight from the adapter with view type 0, so the list needs
        // no layout pass.
        RecyclerView.ViewHolder row = actions.getAdapter().createViewHolder(actions, 0);
        actions.getAdapter().bindViewHolder(row, position);
        return row.itemView.findViewById(R.id.buttonAction);
    }

    @Test
    public void failedFingerprintUnlocksNothingAndCancelFallsBackToPinOrLeavesThePrompt() throws Exception {
        ShadowFingerprintManager fingerprints = fingerprints();
        storedPinOnTouch();
        Context app = RuntimeEnvironment.getApplication();
        Activity prompt = open();
        TabHost tabHost = prompt.findViewById(R.id.authTabHost);
        TabWidget tabs = prompt.findViewById(android.R.id.tabs);
        // Leaving the touch tab forgets the stored PIN and its quick button
        tabs.getChildAt(0).performClick();
        idle();
        assertEquals("pin", tabHost.getCurrentTabTag());
        assertEquals(null, PrefUtils.getStoredPin(CARD, null, app));
        assertEquals(View.GONE, prompt.findViewById(R.id.keyboardActions).getVisibility());

        // Touch without a stored PIN asks for the finger; an unknown finger is only a warning; cancel: PIN tab
        tabs.getChildAt(2).performClick();
        idle();
        AlertDialog finger = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(finger.isShowing());
        fingerprints.authenticationFails();
        // A failed finger only updates the status text; the dialog stays open.
        assertEquals(prompt.getString(R.string.fingerprint_not_recognized),
                ((TextView) finger.findViewById(R.id.fingerprint_status)).getText().toString());
        assertTrue(finger.isShowing());
        // The dialog's negative button cancels and returns to the PIN tab.
        finger.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("pin", tabHost.getCurrentTabTag());

        // Touch + PIN: a failed finger lets no PIN through, and cancel leaves the prompt without an answer
        tabs.getChildAt(1).performClick();
        idle();
        fingerprints.authenticationFails();
        ((EditText) prompt.findViewById(R.id.pin)).setText(TestToken.PIN);
        prompt.findViewById(R.id.submit_pin).performClick();
        // After a failed finger, the typed PIN is not accepted.
        assertFalse(prompt.isFinishing());
        finger.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling the fingerprint dialog on this tab finishes the prompt with RESULT_CANCELED.
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
    }

    /** The next OTP dialog, once generate_otp has answered. */
    static AlertDialog otpDialog(AlertDialog previous) throws Exception {
        // Waits for an alert dialog other than the previous one that holds the OTP field, since
        // generate_otp answers asynchronously.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextEnterOtp) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cloudAccountWithOtpGetsItsOtpAskedAndHandsItBackWithThePin() throws Exception {
        StandInServers servers = TestToken.startServers();
        try {
            // A cloud account on the local servers; the PIN typed later is the third argument
            // here.
            Accounts.Account account = servers.accounts.add("carol", "secret", "4321", "87654321", true);
            RemoteProfile cloud = new RemoteProfile("loc:carol", "secret");
            cloud.reloadCertificates();
            cloud.setHasOtpEnabled(true);               // as the token info marks a qualified account
            PrefUtils.saveProfile(cloud);
            PrefUtils.setCurrentProfile(PrefUtils.getProfile(CARD));   // the card signed last
            Activity prompt = open();
            Spinner spinner = prompt.findViewById(R.id.spinner);
            // The spinner's items are pairs with the profile first; the cloud profile is selected.
            for (int i = 0; i < spinner.getCount(); i++) {
                if (((Pair<?, ?>) spinner.getItemAtPosition(i)).first.equals(cloud)) spinner.setSelection(i);
            }
            idle();
            ((EditText) prompt.findViewById(R.id.pin)).setText("4321");
            prompt.findViewById(R.id.submit_pin).performClick();
            AlertDialog otpDialog = otpDialog(null);
            assertEquals(prompt.getString(R.string.otp_label_google_authenticator),     // this flavour's OTP source
                    ((TextView) otpDialog.findViewById(R.id.textViewMessage)).getText().toString());
            assertTrue(account.otp != null && !prompt.isFinishing());     // generate_otp for the chosen account
            // OK with no code hands nothing back; the next submit asks for a new one
            otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(prompt.isFinishing());
            prompt.findViewById(R.id.submit_pin).performClick();
            otpDialog = otpDialog(otpDialog);

            ((EditText) otpDialog.findViewById(R.id.editTextEnterOtp)).setText(account.otp);
            otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Profile profile = accepted(prompt, "pin");
            assertEquals("loc:carol", profile.getName());
            assertEquals("4321", profile.getPin());
            // The returned profile carries the PIN and the typed OTP.
            assertEquals(account.otp, profile.getCurrentOtp());
        } finally {
            // Stopped even when an assertion fails.
            servers.stop();
        }
    }
}
