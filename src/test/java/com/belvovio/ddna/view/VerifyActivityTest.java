/*
 * Builds signed and timestamped files in the test and runs them through VerifyActivity and
 * PreviewActivity under Robolectric. The servers from TestToken.startServers run around each test
 * and answer the timestamp requests made by stamped. signed makes a CAdES .p7m with a fresh
 * self-signed RSA key, and stamped timestamps a file through DigitSign. verify and preview start
 * the screens and poll with await until a result appears, the web view loads or the screen
 * finishes. The tests then check the validity text, the previewed content, the web view's script
 * setting and the messages given for missing input.
 */
package com.belvovio.ddna.view;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;
import com.belvovio.standin.server.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Verify (VerifyActivity as the home Verify button and other apps start it) and preview
 * (PreviewActivity) of files made here: CAdES signed, and timestamped by the stand-in TSA.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        // The servers are started fresh before each test and stopped in tearDown.
        servers = TestToken.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** Runs the main looper until done holds, while background work goes on. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The loop uses the same 600 rounds of 50 ms as SignFileTest.waitFor, but it asserts
        // nothing when time runs out.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The final idle runs anything posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text attached and signed in CAdES with a certificate of the test, as name.p7m. */
    private File signed(String name, String text) throws Exception {
        // The key is a 2048-bit RSA pair, and the self-signed certificate for CN=Ann Signer has
        // serial 1 and is valid from 86,400,000 ms (one day) before now to one day after.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=Ann Signer");
        long now = System.currentTimeMillis();
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(now - 86_400_000L),
                new Date(now + 86_400_000L), subject, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .build("SHA256withRSA", keys.getPrivate(), new JcaX509CertificateConverter().getCertificate(certificate)));
        // The certificate goes into the CMS, and generate with true encapsulates the text, so the
        // .p7m holds both the content and its signature.
        cms.addCertificate(certificate);
        File p7m = new File(app.getFilesDir(), name + ".p7m");
        Files.write(p7m.toPath(), cms.generate(new CMSProcessableByteArray(text.getBytes(UTF_8)), true).getEncoded());
        return p7m;
    }

    /** The file timestamped by the stand-in TSA through the engine, into output. */
    private static File stamped(File file, File output) {
        DigitSignAction stamper = DigitSign.getTimeStamper(null);
        stamper.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, file.getPath());
        stamper.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, output.getPath());
        stamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_URL, "http://127.0.0.1:8080/tsa");
        // doAction must return 0, and deinit is called only after that check; the TSA URL is the
        // one the servers from setUp answer.
        assertEquals(0, stamper.doAction());
        stamper.deinit();
        return output;
    }

    /** The intent of the home Verify button: the picked file and its type. */
    private Intent home(File file) {
        // The intent sets only mime_type and EXTRA_STREAM and no action.
        return new Intent(app, VerifyActivity.class).putExtra("mime_type", "application/pkcs7-mime")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /** The result text, or null when the screen gave way to a message. */
    private String verify(Intent intent) throws Exception {
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        TextView result = activity.findViewById(R.id.verifyResultText);
        // The screen either fills in the result text or finishes because it handed off to a
        // message; a null return marks the second case.
        await(() -> result.length() > 0 || activity.isFinishing());
        return activity.isFinishing() ? null : result.getText().toString();
    }

    private void assertValid(String result, boolean valid) {
        // Valid means the not-valid string is absent and the valid string is present, and invalid
        // means the reverse; result is given as the failure text.
        assertEquals(result, valid, !result.contains(app.getString(R.string.signature_type_not_valid)));
        assertEquals(result, valid, result.contains(app.getString(R.string.signature_type_valid)));
    }

    @Test
    public void signedFileIsValidAndOneChangedByteIsNot() throws Exception {
        File p7m = signed("note.txt", "hello verify");
        String result = verify(home(p7m));
        assertTrue(result, result.contains("Ann Signer") && result.contains("CAdES"));
        assertValid(result, true);

        byte[] bytes = Files.readAllBytes(p7m.toPath());
        // The index of "hello" in the bytes read as UTF-8 is used as the byte index, and flipping
        // that byte's lowest bit changes the signed content.
        bytes[new String(bytes, UTF_8).indexOf("hello")] ^= 1;
        File changed = new File(app.getFilesDir(), "changed.txt.p7m");
        Files.write(changed.toPath(), bytes);
        assertValid(verify(home(changed)), false);
    }

    @Test
    public void detachedTimestampIsCheckedAgainstItsOriginal() throws Exception {
        File original = new File(app.getFilesDir(), "photo.jpg");
        Files.write(original.toPath(), "jpeg bytes".getBytes(UTF_8));
        File tsr = stamped(original, new File(app.getCacheDir(), "stamp.tsr"));
        // ACTION_SEND_MULTIPLE with the .tsr first and the original second gives the screen both
        // the timestamp and the file it covers.
        Intent pair = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, VerifyActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(tsr), Uri.fromFile(original))));
        assertValid(verify(pair), true);

        // Rewriting the original after stamping changes its bytes, so the same pair must now fail.
        Files.write(original.toPath(), "other bytes".getBytes(UTF_8));
        assertValid(verify(pair), false);

        // alone, the timestamp has nothing to be checked against: a message takes the screen
        assertEquals(null, verify(home(tsr)));
        // verify does not return the activity, so the started message is read from the
        // application's shadow.
        Intent message = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowMessageActivity.class.getName(), message.getComponent().getClassName());
        assertTrue(message.getBooleanExtra("ERROR", false));
    }

    private Activity previewed;

    /** The file the preview's web view shows, once it is prepared. */
    private String preview(File file, String mimeType) throws Exception {
        Intent intent = new Intent(app, PreviewActivity.class).putExtra("mime_type", mimeType)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // previewed keeps the last activity, so a test can reach its views after preview returns.
        Activity activity = previewed = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.filewebview) != null);
        // The last loaded URL is a file URL, and the bytes at its path are what the test compares
        // with the expected text.
        String url = shadowOf((WebView) activity.findViewById(R.id.filewebview)).getLastLoadedUrl();
        return new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), UTF_8);
    }

    @Test
    public void previewShowsTheContentOfSignedAndTimestampedFiles() throws Exception {
        assertEquals("hello preview", preview(signed("note.txt", "hello preview"), "application/pkcs7-mime"));

        File text = new File(app.getFilesDir(), "memo.txt");
        Files.write(text.toPath(), "stamped memo".getBytes(UTF_8));
        // A .tsd timestamped copy of the text must preview as the original text.
        assertEquals("stamped memo", preview(stamped(text, new File(app.getFilesDir(), "memo.txt.tsd")), "application/timestamped-data"));
    }

    /** A page is shown without running its scripts (only the preview's own check, once loaded); a file without extension opens in another app. */
    @Test
    public void previewRunsNoScriptOfThePageAndOpensAFileWithoutExtension() throws Exception {
        File page = new File(app.getFilesDir(), "page.html");
        Files.write(page.toPath(), "<p>shared</p><script>document.write('run')</script>".getBytes(UTF_8));
        preview(page, "text/html");
        WebView web = previewed.findViewById(R.id.filewebview);
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // onPageFinished is called by hand here, and only after this may the setting turn on.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));

        TestToken.forgetFileProviderRoots();
        File memo = new File(app.getFilesDir(), "memo");
        Files.write(memo.toPath(), "no extension".getBytes(UTF_8));
        preview(memo, "text/plain");
        ((ViewGroup) previewed.findViewById(R.id.fullscreen_content_controls)).getChildAt(0).performClick();
        Intent view = shadowOf(previewed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("/memo"));
    }

    /** Without its file, or with one that is gone, the preview gives a message, and its background work does not fail. */
    @Test
    public void previewWithoutItsFileGivesAMessage() throws Exception {
        List<Throwable> failures = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run, so
        // background failures after the message show up in the final assert.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            Intent intent = new Intent(app, PreviewActivity.class).putExtra("mime_type", "text/plain");
            // With no EXTRA_STREAM at all, the preview finishes during setup and gives the
            // preview_not_available message.
            Activity none = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
            assertTrue(none.isFinishing());
            assertEquals(app.getString(R.string.preview_not_available), shadowOf(none).getNextStartedActivity().getStringExtra("MESSAGE"));
            // new Intent(intent) copies the extras and adds the URI of a file that is never
            // written.
            Activity gone = Robolectric.buildActivity(PreviewActivity.class, new Intent(intent)
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.getFilesDir(), "gone.txt")))).setup().get();
            await(() -> shadowOf(gone).peekNextStartedActivity() != null);
            assertEquals(app.getString(R.string.unable_to_read_file), shadowOf(gone).getNextStartedActivity().getStringExtra("MESSAGE"));
            assertEquals(Collections.emptyList(), failures);
        } finally {
            // The previous handler is restored in finally, so the collecting handler does not
            // outlive this test.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
