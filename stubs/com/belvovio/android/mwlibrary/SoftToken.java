package com.belvovio.android.mwlibrary;

import static com.belvovio.android.mwlibrary.Pkcs11Exception.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * the content of the software token that plays the card. It lives in the directory named by the
 * system property "ddna.token.dir" (else the environment variable DDNA_TOKEN_DIR):
 * certificate.pem (the X.509 certificate), key.pem (its RSA private key, PKCS#8 PEM) and
 * token.properties (serial, label, pin, puk, max.tries; the token writes back the PIN and PUK and
 * their retry counters pin.tries and puk.tries).
 */
final class SoftToken {

    static final String DIR_PROPERTY = "ddna.token.dir";
    static final String DIR_VARIABLE = "DDNA_TOKEN_DIR";
    static final int CKU_SO = 0;
    static final int CKU_USER = 1;
    private static final int MIN_PIN_LENGTH = 4;
    private static final int MAX_PIN_LENGTH = 16;
    /** Every token file is read and written under this lock, whichever instance does it. */
    private static final Object LOCK = new Object();

    final String serialNumber;
    final X509Certificate certificate;
    final PrivateKey privateKey;
    private final File dir;

    static File directory() {
        String path = System.getProperty(DIR_PROPERTY);
        if (path == null) path = System.getenv(DIR_VARIABLE);
        return path == null ? null : new File(path);
    }

    static boolean isPresent() {
        File dir = directory();
        return dir != null && new File(dir, "token.properties").isFile()
                && new File(dir, "certificate.pem").isFile() && new File(dir, "key.pem").isFile();
    }

    static SoftToken load() {
        if (!isPresent()) throw new Pkcs11Exception(CKR_TOKEN_NOT_PRESENT);
        try {
            return new SoftToken(directory());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw deviceError(e);
        }
    }

    private SoftToken(File dir) throws IOException, GeneralSecurityException {
        this.dir = dir;
        File certificateFile = new File(dir, "certificate.pem");
        java.security.cert.X509Certificate certificate;
        try (InputStream in = new FileInputStream(certificateFile)) {
            certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        File keyFile = new File(dir, "key.pem");
        String pem = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
        java.security.PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));

        // CKA_ID joins the key to its certificate: the SHA-1 of the public key, as tokens commonly make it.
        byte[] id = MessageDigest.getInstance("SHA-1").digest(certificate.getPublicKey().getEncoded());
        Properties properties = readProperties();
        String label = properties.getProperty("label", "Certificate");
        serialNumber = properties.getProperty("serial", certificate.getSerialNumber().toString(16).toUpperCase());
        this.certificate = new X509Certificate(id, label, certificate.getEncoded(), certificateFile);
        this.privateKey = new PrivateKey(id, label, key, keyFile);
    }

    /**
     * Checks the user's PIN (CKU_USER) or the security officer's PUK (CKU_SO). A wrong one uses up
     * a try, the last try locks it, and a right one gives all the tries back.
     */
    int login(int userType, String pin) {
        String secret = userType == CKU_SO ? "puk" : "pin";
        synchronized (LOCK) {
            Properties properties = readProperties();
            int maxTries = Integer.parseInt(properties.getProperty("max.tries", "3"));
            int triesLeft = Integer.parseInt(properties.getProperty(secret + ".tries", String.valueOf(maxTries)));
            if (triesLeft <= 0) return CKR_PIN_LOCKED;
            boolean right = pin != null && pin.equals(properties.getProperty(secret));
            triesLeft = right ? maxTries : triesLeft - 1;
            properties.setProperty(secret + ".tries", String.valueOf(triesLeft));
            writeProperties(properties);
            if (right) return CKR_OK;
            return triesLeft == 0 ? CKR_PIN_LOCKED : CKR_PIN_INCORRECT;
        }
    }

    /** C_SetPIN: the old PIN (or PUK) is checked like a login, then replaced. */
    void setPin(int userType, String oldPin, String newPin) {
        checkLength(newPin);
        int ret = login(userType, oldPin);
        if (ret != CKR_OK) throw new Pkcs11Exception(ret);
        store(userType == CKU_SO ? "puk" : "pin", newPin);
    }

    /** C_InitPIN: a new user PIN with all its tries, which also unlocks it. */
    void initPin(String newPin) {
        checkLength(newPin);
        store("pin", newPin);
    }

    private static void checkLength(String pin) {
        if (pin == null || pin.length() < MIN_PIN_LENGTH || pin.length() > MAX_PIN_LENGTH)
            throw new Pkcs11Exception(CKR_PIN_LEN_RANGE);
    }

    private void store(String secret, String value) {
        synchronized (LOCK) {
            Properties properties = readProperties();
            properties.setProperty(secret, value);
            properties.remove(secret + ".tries");
            writeProperties(properties);
        }
    }

    private Properties readProperties() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "token.properties"))) {
            properties.load(in);
        } catch (IOException e) {
            throw deviceError(e);
        }
        return properties;
    }

    private void writeProperties(Properties properties) {
        try (OutputStream out = new FileOutputStream(new File(dir, "token.properties"))) {
            properties.store(out, "software token");
        } catch (IOException e) {
            throw deviceError(e);
        }
    }

    private static Pkcs11Exception deviceError(Exception cause) {
        Pkcs11Exception e = new Pkcs11Exception(CKR_DEVICE_ERROR);
        e.initCause(cause);
        return e;
    }
}
