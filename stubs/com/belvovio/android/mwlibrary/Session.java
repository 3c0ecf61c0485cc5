package com.belvovio.android.mwlibrary;

import static com.belvovio.android.mwlibrary.Pkcs11Exception.*;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * a session on the software token. Login answers with a CKR code; the other calls throw a
 * Pkcs11Exception with the code when they fail. Signatures are made for real with java.security
 * (SpongyCastle's provider, so that the app's own provider, inserted first, is not picked).
 */
public class Session {

    private static final int CKM_RSA_PKCS = 0x01;
    private static final int CKM_SHA256_RSA_PKCS_PSS = 0x43;
    private static Provider provider;

    private final SoftToken token;
    private final List<CryptokiObject> objects = new ArrayList<>();
    /** The CKU_* user logged in, or -1. */
    private int user = -1;
    private boolean open = true;
    private Mechanism signMechanism;
    private PrivateKey signKey;

    Session(SoftToken token) {
        this.token = token;
        objects.add(token.certificate);
        objects.add(token.privateKey);
    }

    public int login(int userType, String pin) {
        if (!open) return CKR_SESSION_HANDLE_INVALID;
        if (userType != SoftToken.CKU_SO && userType != SoftToken.CKU_USER) return CKR_USER_TYPE_INVALID;
        if (user >= 0) return CKR_USER_ALREADY_LOGGED_IN;
        int ret = token.login(userType, pin);
        if (ret == CKR_OK) user = userType;
        return ret;
    }

    public void logout() {
        user = -1;
        signKey = null;
    }

    public boolean isLoggedIn() {
        return user >= 0;
    }

    public void close() {
        logout();
        open = false;
    }

    /** Changes the PIN of the user logged in (the PUK for the security officer), else the user PIN. */
    public void setPIN(String oldPin, String newPin) {
        checkOpen();
        token.setPin(user == SoftToken.CKU_SO ? SoftToken.CKU_SO : SoftToken.CKU_USER, oldPin, newPin);
    }

    public void initPIN(String newPin) {
        checkOpen();
        if (user != SoftToken.CKU_SO) throw new Pkcs11Exception(CKR_USER_NOT_LOGGED_IN);
        token.initPin(newPin);
    }

    public CryptokiObjects getObjects() {
        checkOpen();
        return new CryptokiObjects(this);
    }

    List<CryptokiObject> visibleObjects() {
        List<CryptokiObject> visible = new ArrayList<>();
        for (CryptokiObject object : objects) {
            if (!object.isPrivate || user == SoftToken.CKU_USER) visible.add(object);
        }
        return visible;
    }

    void destroy(CryptokiObject object) {
        checkOpen();
        if (user != SoftToken.CKU_USER) throw new Pkcs11Exception(CKR_USER_NOT_LOGGED_IN);
        if (!objects.remove(object) || !object.file.delete()) throw new Pkcs11Exception(CKR_OBJECT_HANDLE_INVALID);
    }

    public void signInit(Mechanism mechanism, Key key) {
        checkOpen();
        if (user != SoftToken.CKU_USER) throw new Pkcs11Exception(CKR_USER_NOT_LOGGED_IN);
        if (!(key instanceof PrivateKey) || !objects.contains(key)) throw new Pkcs11Exception(CKR_KEY_HANDLE_INVALID);
        if (mechanism == null || (mechanism.type != CKM_RSA_PKCS && mechanism.type != CKM_SHA256_RSA_PKCS_PSS))
            throw new Pkcs11Exception(CKR_MECHANISM_INVALID);
        signMechanism = mechanism;
        signKey = (PrivateKey) key;
    }

    /**
     * CKM_RSA_PKCS pads the given bytes (a DigestInfo, or raw data) with PKCS#1 v1.5 and signs
     * them; CKM_SHA256_RSA_PKCS_PSS hashes the data with SHA-256 and signs it with PSS (its default
     * parameters: MGF1 with SHA-256, 32 bytes of salt). Either way the operation ends here.
     */
    public byte[] sign(byte[] data) {
        checkOpen();
        if (signKey == null) throw new Pkcs11Exception(CKR_OPERATION_NOT_INITIALIZED);
        PrivateKey key = signKey;
        boolean pkcs1 = signMechanism.type == CKM_RSA_PKCS;
        signKey = null;
        if (pkcs1 && data.length > (((RSAPrivateKey) key.key).getModulus().bitLength() + 7) / 8 - 11)
            throw new Pkcs11Exception(CKR_DATA_LEN_RANGE);
        try {
            Signature signature = Signature.getInstance(pkcs1 ? "NONEwithRSA" : "SHA256withRSA/PSS", provider());
            signature.initSign(key.key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            Pkcs11Exception failure = new Pkcs11Exception(CKR_FUNCTION_FAILED);
            failure.initCause(e);
            throw failure;
        }
    }

    private void checkOpen() {
        if (!open) throw new Pkcs11Exception(CKR_SESSION_HANDLE_INVALID);
    }

    private static synchronized Provider provider() {
        if (provider == null) provider = new org.spongycastle.jce.provider.BouncyCastleProvider();
        return provider;
    }
}
