package com.belvovio.standin.server;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the signing service's account store, shared by the cloud token, reset-PIN and ECC
 * signing stand-ins: each account has its password, PIN, PUK, OTP flag and a real key with its
 * certificate. Tests create the accounts.
 */
public class Accounts {

    /** PIN attempts before the PIN locks. */
    public static final int PIN_ATTEMPTS = 3;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The servers sign with SpongyCastle by name: the app's own provider may stand first in the JVM. */
    static final Provider SC = new BouncyCastleProvider();

    public static class Account {
        public final String user;
        public final String password;
        public final String puk;
        public final boolean otpEnabled;
        public final PrivateKey key;
        public final X509Certificate certificate;
        public volatile String pin;
        public volatile int pinCounter = PIN_ATTEMPTS;
        /** Whether the PIN may be reset on the web (token_info's webunlock). */
        public volatile boolean webUnlock = true;
        /** Where the OTPs go (generate_otp's number). */
        public volatile String phone = "+00 000 000 000";
        /** The last OTP sent by generate_otp or send_otp; null once used. */
        public volatile String otp;

        Account(String user, String password, String pin, String puk, boolean otpEnabled, PrivateKey key, X509Certificate certificate) {
            this.user = user;
            this.password = password;
            this.pin = pin;
            this.puk = puk;
            this.otpEnabled = otpEnabled;
            this.key = key;
            this.certificate = certificate;
        }

        /** "SHA256withRSA" or "SHA256withECDSA", after the key. */
        public String signatureAlgorithm(String digest) {
            return digest + "with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
        }

        /** 0 when the PIN is right, else the cloud error: wrong PIN, or locked after the last attempt. */
        synchronized int checkPin(String given) {
            if (pinCounter == 0) return CloudTokenServer.TOKEN_LOCKED;
            if (!pin.equals(given)) {
                pinCounter--;
                return pinCounter == 0 ? CloudTokenServer.TOKEN_LOCKED : CloudTokenServer.PIN_INVALID;
            }
            pinCounter = PIN_ATTEMPTS;
            return 0;
        }

        synchronized void setPin(String newPin) {
            pin = newPin;
            pinCounter = PIN_ATTEMPTS;
        }

        synchronized String newOtp() {
            otp = String.format("%06d", RANDOM.nextInt(1000000));
            return otp;
        }

        /** Takes the OTP if it matches: each OTP is good once. */
        synchronized boolean useOtp(String given) {
            boolean matches = otp != null && otp.equals(given);
            if (matches) otp = null;
            return matches;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    /** An account with a new RSA key and a certificate for it. */
    public Account add(String user, String password, String pin, String puk, boolean otpEnabled) throws Exception {
        return add(user, password, pin, puk, otpEnabled, "RSA");
    }

    /** An account with a new key of the algorithm ("RSA" or "EC") and a certificate for it. */
    public Account add(String user, String password, String pin, String puk, boolean otpEnabled, String keyAlgorithm) throws Exception {
        KeyPair pair = newKeyPair(keyAlgorithm);
        return add(user, password, pin, puk, otpEnabled, pair.getPrivate(), certificate(pair, "CN=" + user, false));
    }

    /** An account with the given key and certificate (for example read from a PKCS#12 file). */
    public Account add(String user, String password, String pin, String puk, boolean otpEnabled, PrivateKey key, X509Certificate certificate) {
        Account account = new Account(user, password, pin, puk, otpEnabled, key, certificate);
        accounts.put(user, account);
        return account;
    }

    /** An account with the key and certificate of the first entry of a PKCS#12 file. */
    public Account add(String user, String password, String pin, String puk, boolean otpEnabled, File pkcs12, char[] filePassword) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pkcs12)) {
            store.load(in, filePassword);
        }
        String alias = store.aliases().nextElement();
        return add(user, password, pin, puk, otpEnabled, (PrivateKey) store.getKey(alias, filePassword), (X509Certificate) store.getCertificate(alias));
    }

    public Account get(String user) {
        return user == null ? null : accounts.get(user);
    }

    /** The account if the user exists and the password is his, else null. */
    Account login(String user, String password) {
        Account account = get(user);
        return account != null && account.password.equals(password) ? account : null;
    }

    static KeyPair newKeyPair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize("EC".equals(algorithm) ? 256 : 2048);
        return generator.generateKeyPair();
    }

    /** A self-signed certificate for the key pair: signing, or time-stamping when tsa is true. */
    static X509Certificate certificate(KeyPair pair, String subject, boolean tsa) throws Exception {
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, pair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        if (tsa) {
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        } else {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        }
        String algorithm = "SHA256with" + ("EC".equals(pair.getPrivate().getAlgorithm()) ? "ECDSA" : "RSA");
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(algorithm).setProvider(SC).build(pair.getPrivate())));
    }

    static byte[] sign(PrivateKey key, String algorithm, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm, SC);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }
}
