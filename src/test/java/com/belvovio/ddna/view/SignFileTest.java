package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TabHost;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.R;
import com.belvovio.ddna.TestToken;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.MinilectorBlueProfile;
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

    TestToken token;
    File dir;

    @Before
    public void setUp() throws Exception {
        token = TestToken.create(365);
        Profile profile = new MinilectorBlueProfile("Reader", "00:11:22:33:44:55");
        profile.setSerialNumber(TestToken.SERIAL);
        PrefUtils.saveProfile(profile);
        PrefUtils.setCurrentProfile(profile);
        profile.reloadCertificates();
        dir = Files.createTempDirectory("in").toFile();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Goes from SignActivity through FileSignerActivity and AuthActivity; returns the screen started at the end. */
    Intent sign(File input, String mime, String tab, String pin, boolean timestamp) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SignActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(input)).putExtra("mime_type", mime).putExtra("backtohome", true);
        SignActivity signActivity = Robolectric.buildActivity(SignActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabHost) signActivity.findViewById(R.id.tabHost)).setCurrentTabByTag(tab);
        ((CompoundButton) signActivity.findViewById(R.id.switchTimestamp)).setChecked(timestamp);
        signActivity.findViewById(R.id.sign_button).performClick();

        Intent next = shadowOf(signActivity).getNextStartedActivity();
        FileSignerActivity signer = Robolectric.buildActivity(FileSignerActivity.class, next).setup().get();
        waitFor(() -> signer.findViewById(R.id.buttonSignlayout).getVisibility() == android.view.View.VISIBLE);
        signer.findViewById(R.id.buttonSign).performClick();

        Intent authIntent = shadowOf(signer).getNextStartedActivityForResult().intent;
        shadowOf(signer).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());
        // AuthActivity's answer for the chosen identity and the PIN typed (AuthActivity.submitPIN).
        Profile profile = PrefUtils.loadProfiles().get(0);
        profile.setPin(pin);
        shadowOf(signer).receiveResult(authIntent, 666, new Intent().putExtra("profile", profile));
        waitFor(() -> shadowOf(signer).peekNextStartedActivity() != null);
        return shadowOf(signer).getNextStartedActivity();
    }

    static File pdf(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(file);
        }
        return file;
    }

    File storage(String name) {
        return new File(FileUtils.getStorageDir(RuntimeEnvironment.getApplication()), name);
    }

    /**
     * Checks go through SpongyCastle: the app's own provider, which the preview of a non-PDF file
     * installs second in the JVM (Bit4idWebClient), answers SHA256withRSA checks with one shared raw RSA signature.
     */
    static final Provider PROVIDER = new BouncyCastleProvider();

    static void verify(CMSSignedData data, X509Certificate certificate) throws Exception {
        for (SignerInformation signer : data.getSignerInfos().getSigners())
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(certificate)));
    }

    @Test
    public void padesSignatureWithTimestampVerifiesWithTheTokenCertificate() throws Exception {
        new TimestampProviderRepositoryImpl(new TimestampProviderDataSourceImpl(RuntimeEnvironment.getApplication()))
                .add(new TimestampProviderModel("TSA", "http://127.0.0.1:8080/tsa", "", "", "", false, false));
        StandInServers servers = StandInServers.start(8080);
        Intent done;
        try {
            done = sign(pdf(dir, "doc.pdf"), "application/pdf", "pades", TestToken.PIN, true);
        } finally {
            servers.stop();
        }
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
        byte[] bytes = Files.readAllBytes(storage("doc-signed.pdf").toPath());
        try (PDDocument document = Loader.loadPDF(bytes)) {
            PDSignature signature = document.getLastSignatureDictionary();
            CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
            verify(data, token.certificate);
            SignerInformation signer = data.getSignerInfos().getSigners().iterator().next();
            assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        }
    }

    @Test
    public void cadesSignatureVerifiesWithTheTokenCertificate() throws Exception {
        File text = new File(dir, "note.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Intent done = sign(text, "text/plain", "cades", TestToken.PIN, false);
        assertEquals(done.getStringExtra("MESSAGE"), SignedActivity.class.getName(), done.getComponent().getClassName());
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
        Document document = factory.newDocumentBuilder().parse(storage("data.xml"));
        DOMValidateContext context = new DOMValidateContext(token.certificate.getPublicKey(),
                document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        context.setIdAttributeNS((Element) document.getElementsByTagNameNS("*", "SignedProperties").item(0), null, "Id");
        context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", PROVIDER);
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        assertTrue(signature.validate(context));
    }

    @Test
    public void secondSignatureOfAFileGetsANumberAndAWrongPinFails() throws Exception {
        File text = new File(dir, "note.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        sign(text, "text/plain", "cades", TestToken.PIN, false);
        sign(text, "text/plain", "cades", TestToken.PIN, false);
        verify(new CMSSignedData(Files.readAllBytes(storage("note.txt (1).p7m").toPath())), token.certificate);

        Intent failed = sign(text, "text/plain", "cades", "0000", false);
        assertEquals(ShowMessageActivity.class.getName(), failed.getComponent().getClassName());
        assertFalse(storage("note.txt (2).p7m").exists());
    }
}
