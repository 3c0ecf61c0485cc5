package com.belvovio.ddna;

import android.util.Base64;

import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.MinilectorBlueProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.standin.server.StandInServers;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test fixture: the content of the software token that plays the card (a new RSA key and its
 * certificate, a PIN and a PUK) in a fresh folder, which the token reads through "ddna.token.dir";
 * the reader identity that holds it, the stand-in servers, and the reset of FileProvider's roots.
 */
public final class TestToken {

    public static final String PIN = "1234";
    public static final String PUK = "12345678";
    public static final String SERIAL = "0001";

    public final File dir;
    public final X509Certificate certificate;

    private TestToken(File dir, X509Certificate certificate) {
        this.dir = dir;
        this.certificate = certificate;
    }

    /** A token whose certificate is valid for days more days. */
    public static TestToken create(int days) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name subject = new X500Name("CN=Test Signer, O=Test");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + days * 86_400_000L), subject, keys.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        File dir = Files.createTempDirectory("token").toFile();
        pem(new File(dir, "certificate.pem"), "CERTIFICATE", certificate.getEncoded());
        pem(new File(dir, "key.pem"), "PRIVATE KEY", keys.getPrivate().getEncoded());
        try (FileWriter writer = new FileWriter(new File(dir, "token.properties"))) {
            writer.write("serial=" + SERIAL + "\npin=" + PIN + "\npuk=" + PUK + "\n");
        }
        System.setProperty("ddna.token.dir", dir.getAbsolutePath());
        return new TestToken(dir, certificate);
    }

    /** The identity of the reader that holds this token, saved and current, its certificates read. */
    public static Profile saveReaderIdentity() throws Exception {
        Profile profile = new MinilectorBlueProfile("Reader", "00:11:22:33:44:55");
        profile.setSerialNumber(SERIAL);
        PrefUtils.saveProfile(profile);
        PrefUtils.setCurrentProfile(profile);
        profile.reloadCertificates();
        return profile;
    }

    /** The stand-in servers on 8080; other runs on this machine may hold the port for a while. */
    public static StandInServers startServers() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return StandInServers.start(8080);
            } catch (BindException e) {
                if (tries == 100) throw e;
                Thread.sleep(3000);
            }
        }
    }

    /** FileProvider keeps the roots it read in a static cache, but each test has new folders. */
    public static void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void pem(File file, String type, byte[] der) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("-----BEGIN " + type + "-----\n" + Base64.encodeToString(der, Base64.DEFAULT)
                    + "-----END " + type + "-----\n");
        }
    }
}
