/*
 * Drives a file through the whole signing flow under Robolectric. SignActivity takes the file from
 * its intent, and its Sign button starts FileSignerActivity. That screen's Sign button asks
 * AuthActivity for a profile, and the answer fed back makes it write the signed file to the app's
 * storage dir and start a final screen. The helpers open and sign chain these steps, polling the
 * main looper with waitFor while background work runs, and the graphic-signature test replaces the
 * preview hook to act on the screen before signing. Each test then reads the output from storage
 * and checks it with SpongyCastle, PDFBox or the JDK's XML signature API against the certificate
 * of the token made in setUp.
 */
package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.utils.FetchAddressIntentService;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Consumer;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.BaseCursor;
import static org.junit.Assert.assertNull;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.core.content.FileProvider;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.standin.server.StandInServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;


import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.Before;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import java.security.Provider;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/** Signing a file from SignActivity's intent to the signed file on disk, with the software token. */
@RunWith(RobolectricTestRunner.class)
public class SignFileTest {

    /**
     * A new token is made for each test, and its certificate is what the written signatures are
     * checked against.
     */
    TestToken token;
    File dir;

    @Before
    public void setUp() throws Exception {
        token = TestToken.create(365);
        TestToken.saveReaderIdentity();
        // Input files go into a fresh temp dir for each test, kept apart from the storage dir
        // where the app writes its output.
        dir = Files.createTempDirectory("in").toFile();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop polls up to 600 times, idling the main looper and sleeping 50 ms each round, so
        // it waits about 30 seconds at most.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If done still does not hold after the last round, this assert fails the test rather than
        // letting it go on.
        assertTrue(done.getAsBoolean());
    }

    /** Runs on the preview before the Sign button is pressed. */
    Consumer<FileSignerActivity> preview = signer -> {};

    /** Goes from SignActivity's intent to the FileSignerActivity that its Sign button starts. */
    static FileSignerActivity open(File input, String mime, String tab, boolean timestamp) {
        // The file goes in as EXTRA_STREAM with its type in mime_type, and backtohome is set to
        // true.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SignActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(input)).putExtra("mime_type", mime).putExtra("backtohome", true);
        SignActivity signActivity = Robolectric.buildActivity(SignActivity.class, start).setup().get();
        // Work posted during setup runs here, before the tab and the timestamp switch are set.
        shadowOf(Looper.getMainLooper()).idle();
        ((TabHost) signActivity.findViewById(R.id.tabHost)).setCurrentTabByTag(tab);
        ((CompoundButton) signActivity.findViewById(R.id.switchTimestamp)).setChecked(timestamp);
        signActivity.findViewById(R.id.sign_button).performClick();
        // Under Robolectric the Sign button only records the intent it starts, so the next screen
        // runs only once FileSignerActivity is built from that intent.
        return Robolectric.buildActivity(FileSignerActivity.class, shadowOf(signActivity).getNextStartedActivity()).setup().get();
    }

    /** Goes from SignActivity through FileSignerActivity and AuthActivity; returns the screen started at the end. */
    Intent sign(File input, String mime, String tab, String pin, boolean timestamp) throws Exception {
        FileSignerActivity signer = open(input, mime, tab, timestamp);
        // The preview hook runs and the Sign button is pressed only after the layout holding the
        // button has become visible.
        waitFor(() -> signer.findViewById(R.id.buttonSignlayout).getVisibility() == android.view.View.VISIBLE);
        preview.accept(signer);
        signer.findViewById(R.id.buttonSign).performClick();

        // The auth screen is started for a result.
        Intent authIntent = shadowOf(signer).getNextStartedActivityForResult().intent;
        // The same start is also taken out of the plain started-activity queue, so the wait below
        // sees only the screen started after signing.
        shadowOf(signer).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());
        // AuthActivity's answer for the chosen identity and the PIN typed (AuthActivity.submitPIN).
        Profile profile = PrefUtils.loadProfiles().get(0);
        profile.setPin(pin);
        // receiveResult finds the request made with authIntent and delivers result code 666 with
        // the profile, in place of AuthActivity's answer.
        shadowOf(signer).receiveResult(authIntent, 666, new Intent().putExtra("profile", profile));
        // Signing runs in the background, and the wait ends once the screen that follows it,
        // success or message, has been started.
        waitFor(() -> shadowOf(signer).peekNextStartedActivity() != null);
        return shadowOf(signer).getNextStartedActivity();
    }

    static File pdf(File dir, String name, int pages) throws Exception {
        // Writes a PDF of the given number of blank pages into dir and closes the document before
        // returning the file.
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(file);
        }
        return file;
    }

    File storage(String name) {
        // The storage dir is where the app writes signed files, and the tests look up their
        // outputs there by the names the app gives them.
        return new File(FileUtils.getStorageDir(RuntimeEnvironment.getApplication()), name);
    }

    /**
     * Checks go through SpongyCastle: the app's own provider, which the preview of a non-PDF file
     * installs second in the JVM (Bit4idWebClient), answers SHA256withRSA checks with one shared raw RSA signature.
     */
    static final Provider PROVIDER = new BouncyCastleProvider();

    static void verify(CMSSignedData data, X509Certificate certificate) throws Exception {
        // Every signer must verify against the certificate; a CMS with no signers passes through
        // the loop without any check.
        for (SignerInformation signer : data.getSignerInfos().getSigners())
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(certificate)));
    }

    @Test
    public void padesSignatureWithTimestampVerifiesWithTheTokenCertificate() throws Exception {
        // The TSA is registered at the local address used by the servers that
        // TestToken.startServers runs, so timestamp requests go to them.
        new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(RuntimeEnvironment.getApplication()))
                .add(new TimestampProviderModel("TSA", "http://127.0.0.1:8080/tsa", "", "", "", false, false));
        StandInServers servers = TestToken.startServers();
        Intent done;
        try {
            done = sign(pdf(dir, "doc.pdf", 1), "application/pdf", "pades", TestToken.PIN, true);
        } finally {
            // The servers are stopped in finally, so they stop even when sign throws or one of its
            // asserts fails.
            servers.stop();
        }
        // The MESSAGE extra is the failure text of the assert, so a failed signing shows the
        // message the app reported.
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
        byte[] bytes = Files.readAllBytes(storage("doc-signed.pdf").toPath());
        try (PDDocument document = Loader.loadPDF(bytes)) {
            // The first signer of the last signature must carry a signature timestamp token among
            // its unsigned attributes, because the timestamp switch was on.
            SignerInformation signer = pades(document, bytes).getSignerInfos().getSigners().iterator().next();
            assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        }
    }

    /** The CMS of the document's last signature, checked with the token's certificate. */
    CMSSignedData pades(PDDocument document, byte[] bytes) throws Exception {
        PDSignature signature = document.getLastSignatureDictionary();
        // getSignedContent returns the bytes covered by the signature's byte range and getContents
        // returns the CMS, so the detached CMS is rebuilt over exactly the signed bytes.
        CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
        verify(data, token.certificate);
        return data;
    }

    @Test
    public void graphicSignatureWithThePlaceIsDrawnWhereTheBoxWasMoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The screen size is fixed, so the layout, and with it the box's place on the page, does
        // not depend on the default device.
        RuntimeEnvironment.setQualifiers("+w411dp-h891dp");
        // The graphic signature and automatic geocoding are switched on, and the first profile is
        // saved with the location shown, so a place line is drawn.
        PrefUtils.setGraphicSignatureRequested(true);
        PrefUtils.setAutomaticGeocodingRequested(true);
        Profile owner = PrefUtils.loadProfiles().get(0);
        owner.getGraphicSignatureConfig().setShowLocation(true);
        PrefUtils.saveProfile(owner);
        // With the location permission granted and a last known GPS fix at 45.46, 9.19, the app
        // has a location to look up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.46);
        here.setLongitude(9.19);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The Geocoder's shadow returns this address, so its locality and country give the
        // location string "Milano, Italia".
        Address place = new Address(Locale.ITALY);
        place.setLocality("Milano");
        place.setCountryName("Italia");
        preview = signer -> {
            // The box is centred on the page and the place of the last location is asked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Robolectric only records the started service intent, so the service is built from
            // that intent and run by hand.
            IntentServiceController<FetchAddressIntentService> lookup = Robolectric.buildIntentService(
                    FetchAddressIntentService.class, shadowOf(app).getNextStartedService()).create();
            try {
                // The service's private geocoder field is read by reflection, so its shadow can be
                // told which address to return; a missing field becomes an AssertionError.
                Field geocoder = FetchAddressIntentService.class.getDeclaredField("geocoder");
                geocoder.setAccessible(true);
                shadowOf((Geocoder) geocoder.get(lookup.get())).setFromLocation(Collections.singletonList(place));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // handleIntent runs the lookup, and idling then runs what it posted to the main
            // thread.
            lookup.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // On the second page, dragged far up and left, the box stops at the page's top left corner.
            signer.findViewById(R.id.next).performClick();
            View box = signer.findViewById(com.belvovio.uanataca.R.id.snapshot_logo_sign_placeholder);
            assertEquals("Signed by: name of the signer", ((TextView) box.findViewById(R.id.line1)).getText().toString());
            // A press at 100,100 followed by a move to -2000,-2000 drags the box by -2100 on each
            // axis, far past the page edge.
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -2000, -2000, 0));
            shadowOf(Looper.getMainLooper()).idle();
        };
        // An already signed file keeps its name: no second "-signed".
        Intent done = sign(pdf(dir, "plan-signed.pdf", 2), "application/pdf", "pades", TestToken.PIN, false);
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
        // The output is read under the input's own name.
        byte[] bytes = Files.readAllBytes(storage("plan-signed.pdf").toPath());
        try (PDDocument document = Loader.loadPDF(bytes)) {
            pades(document, bytes);
            // The place from the Geocoder, locality then country, must end up as the location of
            // the signature dictionary.
            assertEquals("Milano, Italia", document.getLastSignatureDictionary().getLocation());
            PDAnnotationWidget widget = document.getSignatureFields().get(0).getWidgets().get(0);
            PDRectangle rect = widget.getRectangle();
            // The second page is index 1, which is where the box was moved.
            PDRectangle page = document.getPage(1).getMediaBox();
            // PDF y runs upward, so the top of the box is UpperRightY, and it must lie within 5
            // points of the page height and of the left edge.
            assertTrue(rect.getWidth() > 0 && rect.getHeight() > 0 && rect.getUpperRightX() <= page.getWidth());
            assertTrue(Math.abs(rect.getLowerLeftX()) < 5 && Math.abs(rect.getUpperRightY() - page.getHeight()) < 5);
            // The widget must be in the second page's annotations, compared by COS object
            // identity.
            assertTrue(document.getPage(1).getAnnotations().stream().anyMatch(a -> a.getCOSObject() == widget.getCOSObject()));
            // A non-empty normal appearance stream shows that the box was actually drawn.
            assertTrue(widget.getNormalAppearanceStream().getCOSObject().getLength() > 0);
        }
    }

    @Test
    public void lowFreeSpaceOrNoIdentityStopsBeforeAnythingIsWritten() throws Exception {
        File text = new File(dir, "big.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The resolver tells a size that leaves less free space than twice it plus the reserve.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Uri.fromFile(text), new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public long getLong(int column) { return Long.MAX_VALUE / 4; }
            @Override public void close() {}
        });
        // The low-space check ends FileSignerActivity with a message during setup, before any
        // preview.
        FileSignerActivity signer = open(text, "text/plain", "cades", false);
        Intent message = shadowOf(signer).getNextStartedActivity();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.low_free_space), message.getStringExtra("MESSAGE"));
        assertTrue(signer.isFinishing());

        // Without an identity the sign screen closes at once, in the app too, with the code for it.
        PrefUtils.removeAllProfiles();
        // This intent has no backtohome extra, unlike the one open builds.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SignActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)).putExtra("mime_type", "text/plain");
        SignActivity signActivity = Robolectric.buildActivity(SignActivity.class, start).setup().get();
        assertTrue(signActivity.isFinishing());
        // The result code is Constants.NO_PROFILE_ERROR cast to int, and no other screen is
        // started.
        assertEquals((int) Constants.NO_PROFILE_ERROR, shadowOf(signActivity).getResultCode());
        assertNull(shadowOf(signActivity).getNextStartedActivity());
        // The storage dir is still empty after both cases, so nothing was written.
        assertEquals(0, FileUtils.getStorageDir(RuntimeEnvironment.getApplication()).list().length);
    }

    /** A picked file whose provider tells no type offers CAdES; one gone before the sign screen reads it gives a message. */
    @Test
    public void aFileOfNoTypeOffersCadesAndOneGoneMeanwhileGivesAMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestToken.forgetFileProviderRoots();
        String files = "com.belvovio.ddna.fileprovider";
        // The FileProvider is created from the manifest's provider info for this authority, so
        // getUriForFile can turn a file under getFilesDir into a content URI.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().resolveContentProvider(files, PackageManager.GET_META_DATA));
        File text = new File(app.getFilesDir(), "note.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // mime_type is put as a null String, so the extra is present but holds no type.
        Intent start = new Intent(app, SignActivity.class).putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, files, text))
                .putExtra("mime_type", (String) null);
        SignActivity signActivity = Robolectric.buildActivity(SignActivity.class, start).setup().get();
        // The wait ends when the file name field fills in, which happens once the screen has read
        // the file's details.
        waitFor(() -> ((TextView) signActivity.findViewById(R.id.fileName)).length() > 0);
        assertEquals("cades", ((TabHost) signActivity.findViewById(R.id.tabHost)).getCurrentTabTag());

        // The file is deleted after the sign screen has shown its name but before
        // FileSignerActivity reads it.
        assertTrue(text.delete());
        signActivity.findViewById(R.id.sign_button).performClick();
        FileSignerActivity signer = Robolectric.buildActivity(FileSignerActivity.class, shadowOf(signActivity).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(signer).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.unable_to_read_file), shadowOf(signer).getNextStartedActivity().getStringExtra("MESSAGE"));
    }

    @Test
    public void cadesSignatureVerifiesWithTheTokenCertificate() throws Exception {
        File text = new File(dir, "note.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Intent done = sign(text, "text/plain", "cades", TestToken.PIN, false);
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
        // The .p7m has the content attached, so the CMS itself must hold "hello" in addition to a
        // valid signature.
        CMSSignedData data = new CMSSignedData(Files.readAllBytes(storage("note.txt.p7m").toPath()));
        assertEquals("hello", new String((byte[]) data.getSignedContent().getContent(), StandardCharsets.UTF_8));
        verify(data, token.certificate);
    }

    @Test
    public void xadesSignatureVerifiesWithTheTokenCertificate() throws Exception {
        File xml = new File(dir, "data.xml");
        Files.write(xml.toPath(), "<data><item>hello</item></data>".getBytes(StandardCharsets.UTF_8));
        Intent done = sign(xml, "text/xml", "xades", TestToken.PIN, false);
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The output keeps the input's name and holds its signature as an element inside the XML.
        Document document = factory.newDocumentBuilder().parse(storage("data.xml"));
        DOMValidateContext context = new DOMValidateContext(token.certificate.getPublicKey(),
                document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // The Id of SignedProperties is registered as an ID attribute so the reference to it
        // resolves; the "*" namespace matches the element whatever its namespace.
        context.setIdAttributeNS((Element) document.getElementsByTagNameNS("*", "SignedProperties").item(0), null, "Id");
        // The JDK's XML signature code is pointed at SpongyCastle for the signature check, for the
        // reason given at PROVIDER.
        context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", PROVIDER);
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        assertTrue(signature.validate(context));
    }

    @Test
    public void secondSignatureOfAFileGetsANumberAndAWrongPinFails() throws Exception {
        File text = new File(dir, "note.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The same input is signed twice: the first output is note.txt.p7m and the second gets the
        // number (1).
        sign(text, "text/plain", "cades", TestToken.PIN, false);
        sign(text, "text/plain", "cades", TestToken.PIN, false);
        verify(new CMSSignedData(Files.readAllBytes(storage("note.txt (1).p7m").toPath())), token.certificate);

        // The PIN 0000 is expected to be refused, so the flow ends on ShowMessageActivity and no
        // note.txt (2).p7m is written.
        Intent failed = sign(text, "text/plain", "cades", "0000", false);
        assertEquals(ShowMessageActivity.class.getName(), failed.getComponent().getClassName());
        assertFalse(storage("note.txt (2).p7m").exists());
    }
}
