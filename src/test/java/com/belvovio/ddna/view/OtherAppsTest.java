/*
 * Robolectric tests, run against a software token, of files that reach the app from outside.
 * SignFromOtherAppActivity receives shared or opened files and either forwards them to signing or
 * shows a verify, sign and share choice. SignActivity is started with a ddnasign: URI and answers
 * its caller with result codes. setUp creates the token and a reader identity, makes a temporary
 * input folder and resets the card-session singleton. The sign helper drives SignActivity,
 * FileSignerActivity and the authentication answer. It stores signActivity and signerIntent, which
 * answer then reads, so answer is only valid after sign.
 */
package com.belvovio.ddna.view;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;
import com.belvovio.standin.server.StandInServers;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Files that other apps share or open into the app (SignFromOtherAppActivity), and signing for
 * another app that waits for the answer (SignActivity with ddnasign:), with the software token.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    /**
     * The one authority used both to register the FileProvider and to build content URIs, so both
     * go through the same provider.
     */
    private static final String FILES = "com.belvovio.ddna.fileprovider";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Input files are made here, outside the app's storage, so copying into storage can be
     * observed.
     */
    private File dir;
    /**
     * Set by each sign call and read by answer; a second sign replaces both.
     */
    private SignActivity signActivity;
    private Intent signerIntent;

    @Before
    public void setUp() throws Exception {
        TestToken.create(365);
        TestToken.saveReaderIdentity();
        // A new temporary folder for each test, so input names like doc.pdf don't collide across
        // tests.
        dir = Files.createTempDirectory("in").toFile();
        TestToken.forgetFileProviderRoots();
        // The card session lives in a singleton; one that an earlier test left on its NFC card is not this reader's
        Field cryptoki = CryptokiProvider.class.getDeclaredField("_instance");
        cryptoki.setAccessible(true);
        cryptoki.set(null, null);
    }

    private File pdf(String name) throws Exception {
        // One blank page saved with PDFBox, enough for a PAdES signature to attach to.
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(file);
        }
        return file;
    }

    private static boolean shown(Activity activity, int id) {
        // True only for VISIBLE; GONE and INVISIBLE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The app's FileProvider as the manifest declares it (Robolectric creates no provider by itself). */
    private void fileProvider() {
        // GET_META_DATA is needed because FileProvider reads its path configuration from the
        // provider's meta-data.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().resolveContentProvider(FILES, PackageManager.GET_META_DATA));
    }

    /** SignFromOtherAppActivity as another app starts it, once it has handed the file on or shows its choice. */
    private SignFromOtherAppActivity open(Intent intent) throws Exception {
        // setClass sends the implicit share or view intent straight to this activity, keeping its
        // action, type and data.
        SignFromOtherAppActivity activity = Robolectric.buildActivity(SignFromOtherAppActivity.class,
                intent.setClass(app, SignFromOtherAppActivity.class)).setup().get();
        // The check of the incoming file runs in the background. It ends either by starting the
        // next screen or by showing the choice layout.
        VerifyActivityTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null || shown(activity, R.id.buttonVerifylayout));
        return activity;
    }

    /** From SignActivity's intent through FileSignerActivity and AuthActivity's answer with the PIN; FileSignerActivity at its end. */
    private FileSignerActivity sign(Intent start, String tab, String pin) throws Exception {
        signActivity = Robolectric.buildActivity(SignActivity.class, start).setup().get();
        // Lets SignActivity finish the setup posted to the main looper before its tabs are used.
        shadowOf(Looper.getMainLooper()).idle();
        ((TabHost) signActivity.findViewById(R.id.tabHost)).setCurrentTabByTag(tab);
        signActivity.findViewById(R.id.sign_button).performClick();
        // Kept in signerIntent because answer later delivers FileSignerActivity's result against
        // this same intent.
        signerIntent = shadowOf(signActivity).getNextStartedActivity();
        FileSignerActivity signer = Robolectric.buildActivity(FileSignerActivity.class, signerIntent).setup().get();
        // The sign button's layout appears only after the file has been loaded.
        VerifyActivityTest.await(() -> shown(signer, R.id.buttonSignlayout));
        signer.findViewById(R.id.buttonSign).performClick();

        Intent auth = shadowOf(signer).getNextStartedActivityForResult().intent;
        // A start for result is also recorded in the plain start queue. This drops that copy, so
        // the wait below is not satisfied by the authentication start itself.
        shadowOf(signer).getNextStartedActivity();
        Profile profile = PrefUtils.loadProfiles().get(0);
        profile.setPin(pin);
        // The first saved identity, with the PIN under test, stands in for the authentication
        // screen's answer.
        shadowOf(signer).receiveResult(auth, 666, new Intent().putExtra("profile", profile));
        // Signing ends either by starting a result screen or, when signing for a calling app, by
        // finishing with a result.
        VerifyActivityTest.await(() -> shadowOf(signer).peekNextStartedActivity() != null || signer.isFinishing());
        return signer;
    }

    /** The result text of VerifyActivity started with the intent. */
    private String verify(Intent intent) throws Exception {
        assertEquals(VerifyActivity.class.getName(), intent.getComponent().getClassName());
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        TextView result = activity.findViewById(R.id.verifyResultText);
        // The verification runs in the background and fills the text view only when done.
        VerifyActivityTest.await(() -> result.length() > 0);
        String text = result.getText().toString();
        // The text must contain the valid marker and not the not-valid one. It is passed as the
        // failure message, so a failing run shows what was verified.
        assertTrue(text, text.contains(app.getString(R.string.signature_type_valid)) && !text.contains(app.getString(R.string.signature_type_not_valid)));
        return text;
    }

    @Test
    public void aSharedPdfIsSignedAndTheSignedPdfOpenedOffersVerifyOrSign() throws Exception {
        SignFromOtherAppActivity shared = open(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf("doc.pdf"))));
        Intent toSign = shadowOf(shared).getNextStartedActivity();
        // the unsigned PDF goes to signing alone, once its check is over: no verify-or-sign choice
        VerifyActivityTest.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown(shared, R.id.buttonVerifylayout));
        File storage = FileUtils.getStorageDir(app);
        // The shared PDF is copied into the app's storage under its own name, and signing receives
        // the copy rather than the source.
        assertEquals(Uri.fromFile(new File(storage, "doc.pdf")), toSign.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent done = shadowOf(sign(toSign, "pades", TestToken.PIN)).getNextStartedActivity();
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());

        // Signing writes doc-signed.pdf beside the copy. Reopening it must offer verification
        // because it now carries a signature.
        SignFromOtherAppActivity opened = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(storage, "doc-signed.pdf"))));
        assertTrue(shown(opened, R.id.buttonImageSignlayout));
        opened.findViewById(R.id.buttonVerifylayout).performClick();
        assertTrue(verify(shadowOf(opened).getNextStartedActivity()).contains("Test Signer"));
    }

    @Test
    public void theShareButtonUnwrapsAP7mSignedFromASharedText() throws Exception {
        File text = new File(dir, "note.txt");
        Files.write(text.toPath(), "hello".getBytes(UTF_8));
        // The text file is shared as text/plain and signed on the CAdES tab, which writes
        // note.txt.p7m into storage.
        sign(shadowOf(open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)))).getNextStartedActivity(), "cades", TestToken.PIN);

        SignFromOtherAppActivity opened = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(FileUtils.getStorageDir(app), "note.txt.p7m"))));
        opened.findViewById(R.id.buttonSharelayout).performClick();
        VerifyActivityTest.await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.menuOptionsList);
        // Taps the first option of the share menu. The test expects that option to share the
        // content inside the .p7m.
        options.getAdapter().getView(0, null, options).performClick();
        Intent chooser = shadowOf(opened).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT, and the shared file's URI is in
        // that intent's EXTRA_STREAM.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // Registered before the content resolver reads the URI, since Robolectric creates no
        // provider by itself.
        fileProvider();
        // Reading back hello, the original text, shows the option shares the unwrapped content and
        // not the signed container.
        assertEquals("hello", IOUtils.toString(app.getContentResolver().openInputStream(shared), UTF_8));
    }

    @Test
    public void aDetachedTimestampOpenedIsCheckedWithTheOriginalPicked() throws Exception {
        // The original stays in the app's files folder, apart from the .tsr, so the verifier has
        // to obtain it through the picker.
        File original = new File(app.getFilesDir(), "photo.jpg");
        Files.write(original.toPath(), "jpeg bytes".getBytes(UTF_8));
        File tsr = new File(dir, "photo.jpg.tsr");
        StandInServers servers = TestToken.startServers();
        try {
            DigitSignAction stamper = DigitSign.getTimeStamper(null);
            stamper.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, original.getPath());
            stamper.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, tsr.getPath());
            stamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_URL, "http://127.0.0.1:8080/tsa");
            assertEquals(0, stamper.doAction());
            stamper.deinit();

            SignFromOtherAppActivity opened = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(tsr)));
            opened.findViewById(R.id.buttonVerifylayout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent pick = shadowOf(opened).getNextStartedActivityForResult().intent;
            // Drops the duplicate of the picker start from the plain queue, so the next read is
            // the verification screen.
            shadowOf(opened).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            fileProvider();
            // Returns the original through the app's own FileProvider, as a picker would return a
            // content URI.
            shadowOf(opened).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(app, FILES, original)));
            verify(shadowOf(opened).getNextStartedActivity());
        } finally {
            servers.stop();
        }
    }

    /** FileSignerActivity's answer as SignActivity hands it on to the calling app: its result code. */
    private int answer(FileSignerActivity signer) {
        // The signer must already have finished with its result before that result is handed back.
        assertTrue(signer.isFinishing());
        shadowOf(signActivity).receiveResult(signerIntent, shadowOf(signer).getResultCode(), shadowOf(signer).getResultIntent());
        assertTrue(signActivity.isFinishing());
        // SignActivity passes FileSignerActivity's result code on to the calling app and then
        // finishes.
        return shadowOf(signActivity).getResultCode();
    }

    @Test
    public void signingForAnotherAppAnswersWithTheSignedPathOrAnErrorCode() throws Exception {
        // The ddnasign: URI carries a plain file path; setClass makes the implicit view intent
        // reach SignActivity.
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("ddnasign:" + pdf("doc.pdf").getPath())).setClass(app, SignActivity.class);
        assertEquals((int) Constants.OPERATION_SUCCESS, answer(sign(call, "pades", TestToken.PIN)));
        File signed = new File(FileUtils.getStorageDir(app), "doc-signed.pdf");
        // On success the caller gets the absolute path of doc-signed.pdf in the app's storage
        // under SIGNED_FILE_PATH.
        assertEquals(signed.getAbsolutePath(), shadowOf(signActivity).getResultIntent().getStringExtra(Constants.SIGNED_FILE_PATH));
        assertTrue(signed.length() > 0);

        // a failed signature (wrong PIN), a cancel, a file inside the app's data
        assertEquals((int) Constants.SIGN_ERROR, answer(sign(call, "pades", "0000")));
        assertNull(shadowOf(signActivity).getResultIntent());
        SignActivity screen = Robolectric.buildActivity(SignActivity.class, call).setup().get();
        // Going back before signing finishes the screen with OPERATION_CANCELED.
        screen.onBackPressed(null);
        assertTrue(screen.isFinishing());
        assertEquals((int) Constants.OPERATION_CANCELED, shadowOf(screen).getResultCode());
        // x.pdf inside the app's files folder is never written. The screen finishes during setup
        // with FILE_READ_ERROR, without showing the sign screen.
        screen = Robolectric.buildActivity(SignActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("ddnasign:" + new File(app.getFilesDir(), "x.pdf").getPath())).setClass(app, SignActivity.class)).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals((int) Constants.FILE_READ_ERROR, shadowOf(screen).getResultCode());
    }
}
