package com.belvovio.ddna;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvovio.ddna.controller.JavascriptMethodInterface;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.intent.AFirmaSignIntent;
import com.belvovio.ddna.controller.intent.OnIntentCompleteListener;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.view.AboutActivity;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.standin.server.StandInServers;
import com.belvovio.standin.server.StorageServer;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/** Requests from web pages in the home browser: ddnang and @firma links, and the script bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestsTest {

    /**
     * Request URLs are built on this base, so it must match port 8080, which startServers binds.
     */
    private static final String SERVER = "http://127.0.0.1:8080/";
    private static final String KEY = "12345678";
    private StandInServers servers;
    private TestToken token;
    private HomeActivity home;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Registers the provider named SC that verify uses; when it is already installed,
        // addProvider leaves the existing registration in place.
        Security.addProvider(new BouncyCastleProvider());
        // Runs before the identity is saved, because create writes the token and sets
        // ddna.token.dir before reloadCertificates reads the certificates.
        token = TestToken.create(365);
        TestToken.saveReaderIdentity();
        servers = TestToken.startServers();
        // Storage starts mounted; one test later removes it to get the low free space error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The intent carries a page on the local server under CUSTOM_URL.
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.CUSTOM_URL, SERVER + "files/page.html")).setup().get();
        // The WebView may appear only after queued main-looper work runs, so the test waits for it
        // instead of reading it at once.
        await(() -> home.findViewById(R.id.browserWebView) != null);
        web = home.findViewById(R.id.browserWebView);
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
    }

    @After
    public void tearDown() {
        // servers is null when setUp failed before the servers started.
        if (servers != null) servers.stop();
    }

    /**
     * Polls up to 600 times, running pending main-looper work and sleeping 50 ms between tries
     * (about 30 seconds), then fails if the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next screen of the given class that the browser's activity started. */
    private Intent started(Class<?> type) throws InterruptedException {
        // A one-element array lets the lambda store what it found.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains started activities in order; intents of other classes are consumed and will
            // not be seen again.
            for (ShadowActivity.IntentForResult next; found[0] == null && (next = shadowOf(home).getNextStartedActivityForResult()) != null; )
                if (next.intent.getComponent().getClassName().equals(type.getName())) found[0] = next.intent;
            return found[0] != null;
        });
        return found[0];
    }

    private String message() throws InterruptedException {
        // The message text travels in the MESSAGE extra.
        return started(ShowMessageActivity.class).getStringExtra("MESSAGE");
    }

    @SuppressWarnings("deprecation")
    private void open(String url) {
        // Calls the client directly instead of loading the page; true means the app took over the
        // URL instead of letting the WebView load it.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, url));
    }

    /** AuthActivity's answer: the current identity with the PIN typed, made current (AuthActivity.submitPIN). */
    private void pin(String pin) throws InterruptedException {
        // Waits for the PIN screen first, so the request has reached the point where it asks for
        // the PIN.
        Intent auth = started(AuthActivity.class);
        Profile profile = PrefUtils.getCurrentProfile();
        profile.setPin(pin);
        PrefUtils.setCurrentProfile(profile);
        // Delivers the result as AuthActivity would, with request code 666 and the profile extra.
        shadowOf(home).receiveResult(auth, 666, new Intent().putExtra("profile", profile));
    }

    private void verify(CMSSignedData data) throws Exception {
        // Every signer must verify under the token's certificate through the SC provider.
        for (SignerInformation signer : data.getSignerInfos().getSigners())
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(token.certificate)));
    }

    private static String afirma(String json) throws Exception {
        return "afirma://sign?" + URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void ddnangSignRequestSignsTheDownloadedPdfAndUploadsIt() throws Exception {
        // Builds a blank one-page PDF in memory as the document to sign.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        servers.storage.putFile("contract.pdf", pdf.toByteArray());
        // The request names where to fetch the PDF and where to upload the result, the PAdES
        // format and a visible signature box on page 0.
        servers.storage.putFile("request.json", ("{\"input_file\": \"" + SERVER + "files/contract.pdf\", \"output_url\": \"" + SERVER
                + "files/signed.pdf\", \"sign_format\": \"PADES\", \"graphics\": {\"position_x\": 50, \"position_y\": 50,"
                + " \"width_px\": 200, \"height_px\": 80, \"page\": 0}}").getBytes(UTF_8));
        // The ddnang+ prefix wraps the HTTP URL of the request JSON.
        open("ddnang+http://127.0.0.1:8080/files/request.json");
        pin(TestToken.PIN);
        // Signing runs off the test thread, so the test waits until the upload reaches the storage
        // server.
        await(() -> servers.storage.file("signed.pdf") != null);

        byte[] bytes = servers.storage.file("signed.pdf");
        try (PDDocument document = Loader.loadPDF(bytes)) {
            PDSignature signature = document.getLastSignatureDictionary();
            // getSignedContent gives the byte ranges the signature covers and getContents the
            // embedded CMS, so the check runs over the actual uploaded bytes.
            verify(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes)));
        }
    }

    @Test
    public void afirmaRequestIsFetchedSignedAndStoredEncrypted() throws Exception {
        // The data to sign travels URL-safe Base64 encoded inside the parameters.
        String dat = Base64.getUrlEncoder().encodeToString("hello afirma".getBytes(UTF_8));
        // Parameters as the app retrieves them: format, key, session id, data, the servlet that
        // stores the result, and the algorithm.
        String parameters = "<op><e k=\"format\" v=\"CAdES\"/><e k=\"key\" v=\"" + KEY + "\"/><e k=\"id\" v=\"session1\"/>"
                + "<e k=\"dat\" v=\"" + dat + "\"/><e k=\"stservlet\" v=\"" + SERVER + "afirma/storage\"/>"
                + "<e k=\"properties\" v=\"\"/><e k=\"algorithm\" v=\"SHA256withRSA\"/></op>";
        // Stored encrypted under KEY, so the app must decrypt what it retrieves.
        servers.storage.putAfirma("file1", StorageServer.encrypt(KEY, parameters.getBytes(UTF_8)));
        // The link carries only a file id, the key and the retrieve servlet; everything else comes
        // from the stored parameters.
        open(afirma("{\"fileid\":\"file1\",\"key\":\"" + KEY + "\",\"rtservlet\":\"" + SERVER + "afirma/retrieve\"}"));
        pin(TestToken.PIN);
        // The result is stored under the session id named in the parameters.
        await(() -> servers.storage.afirma("session1") != null);

        // The stored result is encrypted with the same key and holds attached content, which must
        // equal the original text.
        CMSSignedData data = new CMSSignedData(StorageServer.decrypt(KEY, servers.storage.afirma("session1")));
        assertEquals("hello afirma", new String((byte[]) data.getSignedContent().getContent(), UTF_8));
        verify(data);
    }

    /** The outcome goes once to the caller, when the signature is stored; other operations are refused. */
    @Test
    public void afirmaRequestReportsOnceWhenStoredAndSignsOnlySignOperations() throws Exception {
        // Each completion is recorded as its error text, or as the string null on success.
        List<String> results = new ArrayList<>();
        OnIntentCompleteListener caller = new OnIntentCompleteListener() {
            public void onComplete(String error) { results.add(String.valueOf(error)); }
            // The two-argument form calls the one-argument form, so each completion is recorded
            // once.
            public void onComplete(String error, Object extra) { onComplete(error); }
        };
        // A template with a session id and an optional extra field; the data holds a value that is
        // later checked never to reach the log.
        String json = "{\"format\":\"CAdES\",\"key\":\"" + KEY + "\",\"id\":\"%s\",\"dat\":\""
                + Base64.getUrlEncoder().encodeToString("fNif=00000000T&fNombre=Ana".getBytes(UTF_8)) + "\",\"stservlet\":\""
                + SERVER + "afirma/storage\",\"properties\":\"\",\"algorithm\":\"SHA256withRSA\"%s}";
        // Puts the PIN on the current identity, because signDocument is called directly here with
        // no PIN screen in between.
        Profile reader = PrefUtils.getCurrentProfile();
        reader.setPin(TestToken.PIN);
        PrefUtils.setCurrentProfile(reader);
        // An op of verify is refused before signDocument returns, so its error is already recorded
        // when the next call starts.
        new AFirmaSignIntent().signDocument(home, String.format(json, "s1", ",\"op\":\"verify\""), TestToken.PIN, caller);
        new AFirmaSignIntent().signDocument(home, String.format(json, "s2", ""), TestToken.PIN, caller);
        // Only the refusal has arrived so far; the valid request completes later on another
        // thread.
        assertEquals(List.of(home.getString(R.string.invalid_input_json)), results);
        await(() -> results.size() > 1);
        // The valid request reports once, with null for no error, after its signature is stored.
        assertEquals(List.of(home.getString(R.string.invalid_input_json), "null"), results);
        // s2 was stored and the refused s1 never was.
        assertTrue(servers.storage.afirma("s2") != null && servers.storage.afirma("s1") == null);
        // The value sent in the data appears in no log line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg.contains("00000000T"));

        // a card identity on a screen that does not wait for cards
        PrefUtils.setCurrentProfile(new NFCProfile("Card", TestToken.PIN));
        // The outcome is still reported, as a third result, from a screen that does not wait for
        // cards.
        new AFirmaSignIntent().signDocument(Robolectric.buildActivity(AboutActivity.class).setup().get(),
                String.format(json, "s3", ""), TestToken.PIN, caller);
        await(() -> results.size() > 2);
    }

    @Test
    public void cardIdentityWithNfcOffReportsThatNoCardIsThere() throws Exception {
        // The device reports NFC as a feature, but the adapter is turned off.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(home)).setEnabled(false);
        // With a card identity current and NFC off, both kinds of request end in the no-token
        // message after the PIN.
        PrefUtils.setCurrentProfile(new NFCProfile("Card", TestToken.PIN));
        servers.storage.putFile("note.txt", "hello".getBytes(UTF_8));
        servers.storage.putFile("request.json", ("{\"input_file\": \"" + SERVER + "files/note.txt\", \"output_url\": \""
                + SERVER + "files/note.txt.p7m\"}").getBytes(UTF_8));
        open("ddnang+http://127.0.0.1:8080/files/request.json");
        pin(TestToken.PIN);
        assertEquals(home.getString(R.string.cryptoki_notoken_error), message());

        // Inline afirma parameters with data given directly, so no retrieve step is involved.
        open(afirma("{\"format\":\"CAdES\",\"key\":\"" + KEY + "\",\"id\":\"s1\",\"dat\":\"aGVsbG8=\",\"stservlet\":\""
                + SERVER + "afirma/storage\",\"properties\":\"\",\"algorithm\":\"SHA256withRSA\"}"));
        pin(TestToken.PIN);
        assertEquals(home.getString(R.string.cryptoki_notoken_error), message());
    }

    /**
     * Both verify a downloaded file before they render and upload its report; the report itself
     * (android.graphics.pdf.PdfDocument) has no implementation under Robolectric, so the file here
     * is one that the check refuses.
     */
    @Test
    public void verifyRequestAndScriptBridgeDownloadAndCheckTheFile() throws Exception {
        // A plain text file, which the verification check refuses by name.
        servers.storage.putFile("note.txt", "hello".getBytes(UTF_8));
        // The expected refusal is formatted with the file name.
        String refused = home.getString(R.string.file_not_valid_label, "note.txt");
        servers.storage.putFile("verify.json", ("{\"op\": \"verify\", \"input_file\": \"" + SERVER + "files/note.txt\", \"output_url\": \""
                + SERVER + "files/report.pdf\"}").getBytes(UTF_8));
        // A verify request goes straight to the check, with no PIN screen.
        open("ddnang+http://127.0.0.1:8080/files/verify.json");
        assertEquals(refused, message());

        // The bridge is the object registered on the WebView under JavascriptMethodInterface.NAME.
        JavascriptMethodInterface bridge = (JavascriptMethodInterface) shadowOf(web).getJavascriptInterface(JavascriptMethodInterface.NAME);
        // verifyFile returns 0 on taking the call; the refusal still arrives as a message.
        assertEquals(0, bridge.verifyFile("1", SERVER + "files/note.txt", SERVER + "files/report.pdf"));
        assertEquals(refused, message());
        // A file the server lacks gives the download failure message; the return value is not
        // checked here.
        bridge.verifyFile("2", SERVER + "files/missing.p7m", SERVER + "files/report.pdf");
        assertEquals(home.getString(R.string.file_download_failed), message());
    }

    @Test
    public void requestsWithMissingKeysDataSpaceOrAWrongPinReportTheirError() throws Exception {
        // A request without output_url is invalid, but this is reported only after the PIN is
        // given.
        servers.storage.putFile("request.json", ("{\"input_file\": \"" + SERVER + "files/contract.pdf\"}").getBytes(UTF_8));
        open("ddnang+http://127.0.0.1:8080/files/request.json");
        pin(TestToken.PIN);
        assertEquals(home.getString(R.string.invalid_input_json), message());

        // A request JSON that the server lacks fails to download, and this is reported without a
        // PIN screen.
        open("ddnang+http://127.0.0.1:8080/files/missing.json");
        assertEquals(home.getString(R.string.file_download_failed), message());

        // A verify request with no input_file, or with a bare name instead of a URL, is invalid
        // input either way.
        for (String verify : new String[] {"{\"op\": \"verify\"}", "{\"op\": \"verify\", \"input_file\": \"note.txt\"}"}) {
            servers.storage.putFile("verify.json", verify.getBytes(UTF_8));
            open("ddnang+http://127.0.0.1:8080/files/verify.json");
            assertEquals(home.getString(R.string.invalid_input_json), message());
        }

        // A missing input file is reported as a download failure after the PIN.
        servers.storage.putFile("request.json", ("{\"input_file\": \"" + SERVER + "files/missing.pdf\", \"output_url\": \""
                + SERVER + "files/signed.pdf\"}").getBytes(UTF_8));
        open("ddnang+http://127.0.0.1:8080/files/request.json");
        pin(TestToken.PIN);
        assertEquals(home.getString(R.string.file_download_failed), message());

        servers.storage.putFile("note.txt", "hello".getBytes(UTF_8));
        servers.storage.putFile("request.json", ("{\"input_file\": \"" + SERVER + "files/note.txt\", \"output_url\": \""
                + SERVER + "files/note.txt.p7m\"}").getBytes(UTF_8));
        open("ddnang+http://127.0.0.1:8080/files/request.json");
        // A wrong PIN fails signing with the message for code 0xA0, and nothing is uploaded.
        pin("0000");
        assertEquals(ErrorMessageManager.getErrorMessage(0xA0), message());
        assertNull(servers.storage.file("note.txt.p7m"));

        // With external storage removed, the same valid request fails with the low free space
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open("ddnang+http://127.0.0.1:8080/files/request.json");
        pin(TestToken.PIN);
        assertEquals(home.getString(R.string.low_free_space), message());

        // An afirma link without an id, data or storage servlet is invalid input.
        open(afirma("{\"format\":\"CAdES\",\"key\":\"" + KEY + "\"}"));
        pin(TestToken.PIN);
        assertEquals(home.getString(R.string.invalid_input_json), message());

        // A file id that the retrieve servlet does not hold ends in a message starting with
        // err-06.
        open(afirma("{\"fileid\":\"nothing\",\"key\":\"" + KEY + "\",\"rtservlet\":\"" + SERVER + "afirma/retrieve\"}"));
        pin(TestToken.PIN);
        assertTrue(message().startsWith("err-06"));
    }
}
