/*
 * Runs a cloud identity's signatures and PIN operations under Robolectric, against servers started
 * before each test and stopped after it. login adds the account on the server and saves the
 * matching RemoteProfile. sign walks SignActivity through to the signing screen and answers its
 * authorization request with the PIN and OTP. verify then checks the CMS signatures against the
 * account's certificate with the SC provider. The other tests open the change, unlock and actions
 * screens, or run the certificate update job, and check both the shown message and the server
 * account's or stored profile's state.
 */
package com.belvovio.ddna.view;

import static com.belvovio.ddna.view.IdentitiesTest.selected;
import static com.belvovio.ddna.view.IdentitiesTest.shownMessage;
import static com.belvovio.ddna.view.IdentitiesTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.service.UpdateCertificatesService;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SignCloudServerUtils;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.standin.server.Accounts;
import com.belvovio.standin.server.StandInServers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.ExecutionException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/** A cloud identity signs files and web logins on the cloud token server (sign_rsa, with an OTP when the account asks), or files on the ECC server; its PIN over the cloud. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSignTest {

    /** Checks name SpongyCastle ("SC"): the app's own provider may stand first in the JVM. */
    static final Provider SC = new BouncyCastleProvider();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp creates a new set of servers for every test, and tearDown stops them.
     */
    StandInServers servers;
    /**
     * Set by login and read by verify, so verify only works after login.
     */
    Accounts.Account account;
    /**
     * A new temporary directory per test, which holds the input files.
     */
    File dir;

    /** FileSignerActivity with the ECC setting on (ConfigurationManager reads it from the screen's resources). */
    public static class EccFileSignerActivity extends FileSignerActivity {
        /**
         * Created on first use and then reused, so every getResources call returns the same
         * wrapper.
         */
        private Resources ecc;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The wrapper shares the base assets, metrics and configuration. Only getBoolean
            // differs: it answers true for the ECC flag and defers to the base for every other id.
            if (ecc == null) ecc = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id == R.bool.config_ecc_sign_supported || super.getBoolean(id);
                }
            };
            return ecc;
        }
    }

    @Before
    public void setUp() throws Exception {
        servers = TestToken.startServers();
        dir = Files.createTempDirectory("in").toFile();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** The cloud identity loc:user as the login saves it, with the account's certificate. */
    RemoteProfile login(String user, boolean otp) throws Exception {
        // The last argument turns on the account's OTP. With it set, signatures need the code the
        // server sends.
        account = servers.accounts.add(user, "secret", "1234", "12345678", otp);
        RemoteProfile profile = new RemoteProfile("loc:" + user, "secret");
        // Loads the account's certificate from the server before saving, so later steps can take
        // the CKA id from getCertificates.
        profile.reloadCertificates();
        PrefUtils.saveProfile(profile);
        return profile;
    }

    File text() throws Exception {
        // The same note.txt is rewritten on each call, so two signatures in one test sign
        // identical content.
        File file = new File(dir, "note.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    Intent share(File input, String mime) {
        // The file goes in as an EXTRA_STREAM file URI, with its type in the mime_type extra.
        return new Intent(app, SignActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(input)).putExtra("mime_type", mime);
    }

    /**
     * SignActivity's tab → the signing screen → AuthActivity's answer (the identity with PIN 1234 and
     * the OTP typed); returns the screen started at the end, or the result for an outside caller.
     */
    Intent sign(Intent start, Class<? extends FileSignerActivity> screen, String tab, RemoteProfile profile, String otp) throws Exception {
        SignActivity signActivity = Robolectric.buildActivity(SignActivity.class, start).setup().get();
        ((TabHost) signActivity.findViewById(R.id.tabHost)).setCurrentTabByTag(tab);
        signActivity.findViewById(R.id.sign_button).performClick();
        // SignActivity's intent is reused with its class swapped, so a subclass such as
        // EccFileSignerActivity gets the same extras.
        FileSignerActivity signer = Robolectric.buildActivity(screen,
                shadowOf(signActivity).getNextStartedActivity().setClass(app, screen)).setup().get();
        // The sign button is clicked only after its layout becomes visible.
        until(() -> signer.findViewById(R.id.buttonSignlayout).getVisibility() == View.VISIBLE);
        signer.findViewById(R.id.buttonSign).performClick();
        // Robolectric queues a startActivityForResult both here and among plain started
        // activities. The next line pops the plain copy so the final wait sees only what the
        // signer starts afterwards.
        Intent auth = shadowOf(signer).getNextStartedActivityForResult().intent;
        shadowOf(signer).getNextStartedActivity();
        profile.setPin("1234");
        // The PIN and OTP are set on the profile that goes back as the answer, the way the
        // authorization screen returns it; otp may be null.
        profile.setCurrentOtp(otp);
        // Delivers the answer with result code 666 and the profile in the "profile" extra.
        shadowOf(signer).receiveResult(auth, 666, new Intent().putExtra("profile", profile));
        // Ends when the signer starts a screen (the signed or the message screen) or sets a result
        // for an outside caller.
        until(() -> shadowOf(signer).peekNextStartedActivity() != null || shadowOf(signer).getResultIntent() != null);
        return shadowOf(signer).peekNextStartedActivity() != null ? shadowOf(signer).getNextStartedActivity() : shadowOf(signer).getResultIntent();
    }

    File storage(String name) {
        // Signed outputs are looked up in the app's storage directory under their expected names.
        return new File(FileUtils.getStorageDir(app), name);
    }

    void verify(CMSSignedData data) throws Exception {
        // Every signer in the CMS data must verify against the certificate login stored in
        // account.
        for (SignerInformation signer : data.getSignerInfos().getSigners())
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SC).build(account.certificate)));
    }

    @Test
    public void padesSignatureOfACloudIdentityVerifiesWithTheAccountCertificate() throws Exception {
        RemoteProfile profile = login("alice", false);
        File pdf = new File(dir, "doc.pdf");
        // A one-page empty PDF is saved as the input.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        Intent done = sign(share(pdf, "application/pdf"), FileSignerActivity.class, "pades", profile, null);
        // The MESSAGE extra is the assertion's message, so a failure shows the app's own text.
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
        byte[] bytes = Files.readAllBytes(storage("doc-signed.pdf").toPath());
        try (PDDocument document = Loader.loadPDF(bytes)) {
            PDSignature signature = document.getLastSignatureDictionary();
            // getSignedContent returns the byte ranges the signature covers and getContents the
            // CMS bytes, so the check covers the file as it was saved.
            verify(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes)));
        }
    }

    @Test
    public void otpAccountSignsOnlyWithTheOtpTheServerSent() throws Exception {
        RemoteProfile profile = login("carol", true);
        // A wrong OTP must end on the message screen with the OTP error, and no .p7m may be
        // written.
        Intent failed = sign(share(text(), "text/plain"), FileSignerActivity.class, "cades", profile, "000000");
        assertEquals(ShowMessageActivity.class.getName(), failed.getComponent().getClassName());
        // endsWith allows text in front of the OTP error in the message.
        assertTrue(failed.getStringExtra("MESSAGE").endsWith(app.getString(R.string.ckr_otp_invalid)));
        assertFalse(storage("note.txt.p7m").exists());

        // Asks the server to issue a code; account.otp holds it afterwards.
        SignCloudServerUtils.generateOtp(app, profile.getName(), profile.getPassword());
        Intent done = sign(share(text(), "text/plain"), FileSignerActivity.class, "cades", profile, account.otp);
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
        // The .p7m is parsed as CMS and its signer checked against the account certificate.
        verify(new CMSSignedData(Files.readAllBytes(storage("note.txt.p7m").toPath())));
    }

    @Test
    public void eccSignatureForAnotherAppIsTheFileItsPathNames() throws Exception {
        RemoteProfile profile = login("alice", false);
        // An outside app names the file with a ddnasign: URI carrying the path, instead of sharing
        // a stream.
        Intent start = new Intent(app, SignActivity.class).setData(Uri.parse("ddnasign:" + text().getPath()));
        Intent result = sign(start, EccFileSignerActivity.class, "cades", profile, null);
        // For an outside caller the result intent carries the signed file's path.
        File signed = new File(result.getStringExtra("signed_file_path"));
        assertEquals(storage("signed-note.txt.p7m"), signed);
        CMSSignedData data = new CMSSignedData(Files.readAllBytes(signed.toPath()));
        // The signature is attached: the CMS content is the original "hello".
        assertEquals("hello", new String((byte[]) data.getSignedContent().getContent(), StandardCharsets.UTF_8));
        verify(data);
    }

    @Test
    public void webLoginKeyOfACloudIdentitySignsTheChallengeOnTheServer() throws Exception {
        RemoteProfile profile = login("alice", false);
        // The PIN is set and the profile made current before the key signs.
        profile.setPin("1234");
        PrefUtils.setCurrentProfile(profile);
        // the key Bit4idWebClient hands the WebView for the identity's certificate
        Constructor<?> key = Class.forName("com.belvovio.ddna.controller.security.Bit4idPrivateKey")
                .getDeclaredConstructor(Activity.class, BigInteger.class, byte[].class, String.class);
        key.setAccessible(true);
        PrivateKey login = (PrivateKey) key.newInstance(Robolectric.buildActivity(ProfileActionsActivity.class, selected(ProfileActionsActivity.class, profile)).setup().get(),
                ((RSAPublicKey) account.certificate.getPublicKey()).getModulus(), profile.getCertificates().get(0).getCkaId(), "");
        // A PKCS#1 SHA-256 challenge signed through this key must verify with the account
        // certificate.
        assertTrue(AuthPromptTest.signsChallenge(login, account.certificate, "SHA256withRSA"));
        // the server signs PKCS#1 only: a PSS request gets no signature rather than one of another scheme
        assertThrows(ExecutionException.class, () -> AuthPromptTest.signsChallenge(login, account.certificate, "SHA256withRSA/PSS"));
    }

    /**
     * Same as PinTest.type: sets the field's text in one step.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void changePinOfACloudIdentityOnTheServer() throws Exception {
        RemoteProfile profile = login("alice", false);
        ProfileChangePINActivity screen = Robolectric.buildActivity(ProfileChangePINActivity.class,
                selected(ProfileChangePINActivity.class, profile)).setup().get();
        // A wrong old PIN gives the cloud PIN error text and leaves the account's PIN at 1234.
        type(screen, R.id.old_pin, "0000");
        type(screen, R.id.new_pin, "5678");
        type(screen, R.id.renew_pin, "5678");
        screen.findViewById(com.belvovio.uanataca.R.id.unlockPIN).performClick();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.ckr_cloud_pin_invalid), shownMessage(screen));
        assertEquals("1234", account.pin);

        // Only the old PIN changes; the new-PIN fields still hold 5678.
        type(screen, R.id.old_pin, "1234");
        screen.findViewById(com.belvovio.uanataca.R.id.unlockPIN).performClick();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.change_pin_ok), shownMessage(screen));
        assertEquals("5678", account.pin);
    }

    @Test
    public void certificateUpdateOfACloudIdentityTakesItsTokenInfo() throws Exception {
        RemoteProfile profile = login("carol", true);
        // With the server's counter at zero, the update must store the profile as locked, as
        // checked below.
        account.pinCounter = 0;
        // the certificate saved at login expires in 30 days: the update job reloads it and asks token_info
        profile.getCertificates().set(0, new CryptokiCertificate("old", "1".getBytes(), TestToken.create(30).certificate, true));
        PrefUtils.saveProfile(profile);
        // Runs the job directly with null parameters. The wait below ends once the job has stored
        // a lock state.
        Robolectric.setupService(UpdateCertificatesService.class).onStartJob(null);
        until(() -> PrefUtils.getProfile("loc:carol").getPinLocked() != null);
        // The cast holds because the profile was saved as a RemoteProfile under this name.
        RemoteProfile updated = (RemoteProfile) PrefUtils.getProfile("loc:carol");
        assertTrue(updated.isOtpEnabled());     // a qualified account: signatures need an OTP
        assertEquals(Boolean.TRUE, updated.getPinLocked());
        // The expiring certificate saved above is replaced by the account's certificate.
        assertEquals(account.certificate, updated.getCertificates().get(0).getX509Certificate());
    }

    @Test
    public void unlockPinOfACloudIdentityWhoseTokenInfoFailedOpensThePukScreen() throws Exception {
        login("dave", false);
        // Replaces the saved profile with a password the server no longer accepts, so token_info
        // fails.
        RemoteProfile profile = new RemoteProfile("loc:dave", "old password");     // changed on the server since
        PrefUtils.saveProfile(profile);
        ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class,
                selected(ProfileActionsActivity.class, profile)).setup().get();
        until(() -> shadowOf(actions).peekNextStartedActivity() != null);   // token_info's error
        // Takes the error screen off the queue, so the next check reads the screen UnlockPIN
        // starts.
        shadowOf(actions).getNextStartedActivity();
        actions.findViewById(R.id.UnlockPIN).performClick();
        // With token info failed, UnlockPIN opens the PUK screen.
        assertEquals(ProfileUnlockPINActivity.class.getName(), shadowOf(actions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenInfoShowsTheLockAndThePukUnlocksItOnTheServer() throws Exception {
        RemoteProfile profile = login("alice", false);
        // A zero counter marks the PIN locked, and web unlock is off, so the actions screen must
        // store both states.
        account.pinCounter = 0;
        account.webUnlock = false;
        ProfileActionsActivity actions = Robolectric.buildActivity(ProfileActionsActivity.class,
                selected(ProfileActionsActivity.class, profile)).setup().get();
        // The wait ends once the actions screen has stored token_info's lock state.
        until(() -> PrefUtils.getProfile("loc:alice").getPinLocked() != null);
        assertEquals(Boolean.TRUE, PrefUtils.getProfile("loc:alice").getPinLocked());
        assertEquals(Boolean.FALSE, PrefUtils.getProfile("loc:alice").getWebUnlock());

        // Web unlock is off, so the button leads to the PUK screen, which is built from that
        // intent.
        actions.findViewById(R.id.UnlockPIN).performClick();
        ProfileUnlockPINActivity unlock = Robolectric.buildActivity(ProfileUnlockPINActivity.class,
                shadowOf(actions).getNextStartedActivity()).setup().get();
        // 12345678 is the value login gave the account alongside PIN 1234.
        type(unlock, R.id.puk_input, "12345678");
        type(unlock, R.id.new_pin, "4321");
        type(unlock, R.id.renew_pin, "4321");
        unlock.findViewById(com.belvovio.uanataca.R.id.unlockPIN).performClick();
        until(() -> shadowOf(unlock).peekNextStartedActivity() != null);
        assertEquals(unlock.getString(R.string.unlock_pin_ok), shownMessage(unlock));
        assertEquals("4321", account.pin);
        // The stored profile must no longer be locked after the server accepts the PUK.
        assertEquals(Boolean.FALSE, PrefUtils.getProfile("loc:alice").getPinLocked());
    }
}
