package com.belvovio.ddna.controller.security;

import com.belvovio.ddna.controller.utils.ByteArrayUtils;
import com.belvovio.ddna.core.Logger;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;

/**
 * Bit4id SHA256Signature class
 */
public class Bit4idSHA256Signature extends Signature {
    /**
     * Prefix passed through ByteArrayUtils.fromHexString and put before the digest; the card
     * receives the prefix and the digest together as one input.
     */
    private static final String DIGEST_INFO_SHA256 = "\\x30" +
            "\\x31" +
            "\\x30\\x0d" +
            "\\x06\\x09\\x60\\x86\\x48\\x01\\x65\\x03\\x04" +
            "\\x02\\x01" +
            "\\x05\\x00" +
            "\\x04\\x20";
    private static final String TAG = Bit4idSHA256Signature.class.getCanonicalName();
    /**
     * Set only while the last init was initSign with a Bit4idPrivateKey; every update and sign
     * call checks it to choose between the card and the shared delegate.
     */
    private PrivateKey _privateKey;
    /**
     * Buffer of all bytes passed to update for card signing; each card initSign starts a new one,
     * and each sign empties it.
     */
    private ArrayList<Byte> _internalBuffer = null;

    /**
     * Bit4idSHA256Signature constructor
     * @throws NoSuchAlgorithmException
     */
    public Bit4idSHA256Signature() throws NoSuchAlgorithmException {
        super(SignatureAlgorithms.SHA256WITHRSA.getAlgorithm());
    }

    /**
     * @param key PublicKey that has to be used to verify the signature
     * @throws InvalidKeyException if the key is not correct
     */
    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        Logger.debug(TAG, "engineInitVerify");
        // Verification always goes to the shared delegate, which must be set through
        // Bit4idSecurityProvider.setSignature beforehand.
        _privateKey = null;
        Bit4idSecurityProvider.getSignature().initVerify(key);
    }

    /**
     * @param key PrivateKey that has to be used to sign the data
     * @throws InvalidKeyException if the key is not correct
     */
    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        Logger.debug(TAG, "engineInitSign");
        // Only a Bit4idPrivateKey is handled here. Other keys clear the card key and initialize the
        // one static delegate shared with the other signature classes.
        if (key instanceof Bit4idPrivateKey) {
            _privateKey = key;
            _internalBuffer = new ArrayList<>();
        }
        else {
            _privateKey = null;
            Bit4idSecurityProvider.getSignature().initSign(key);
        }
    }

    /**
     * @param b The byte which has to be added to the internal buffer
     * @throws SignatureException
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        Logger.error(TAG, "engineUpdate");
        if (_privateKey != null) {
            _internalBuffer.add(b);
        }
        else
            Bit4idSecurityProvider.getSignature().update(b);
    }

    /**
     * Multiple write of bytes to internal buffer.
     * @param b        Byte array.
     * @param off      Offset.
     * @param len      Data length.
     * @throws SignatureException
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        Logger.debug(TAG, "engineUpdate");
        if (_privateKey != null) {
            // Copies len bytes starting at off into the buffer.
            for (int i = off; i < off + len; i++) {
                _internalBuffer.add(b[i]);
            }
        }
        else
            Bit4idSecurityProvider.getSignature().update(b, off, len);
    }

    /**
     * Compleate the signing operation
     * @return signed var
     * @throws SignatureException
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        Logger.debug(TAG, "engineSign");
        if (_privateKey != null) {
            try {
                MessageDigest md =  MessageDigest.getInstance("SHA-256");
                // Hashing happens locally over the full buffer, so only the prefix and the 32-byte
                // SHA-256 digest travel to the card, even for a large message.
                byte[] msgDigest = md.digest(ByteArrayUtils.toBytes(_internalBuffer));
                ArrayList<Byte> data = ByteArrayUtils.toList(ByteArrayUtils.concatenate(ByteArrayUtils.fromHexString(DIGEST_INFO_SHA256), msgDigest));
                return ((Bit4idPrivateKey) _privateKey).sign(data, SignatureAlgorithms.SHA256WITHRSA);
            } catch (Exception e) {
                // Card errors and digest errors alike turn into a SignatureException holding just
                // the message text.
                throw new SignatureException(e.getMessage());
            } finally {
                _internalBuffer.clear();
            }
        }
        else
            return Bit4idSecurityProvider.getSignature().sign();
    }

    /**
     *  Compleate the verifing operation
     * @param signature The signature of the data
     * @return A boolean which tell if the signature is correct
     * @throws SignatureException
     */
    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        Logger.debug(TAG, "engineVerify");
        // The card is never used here, whatever key was given to initSign.
        return Bit4idSecurityProvider.getSignature().verify(signature);
    }

    /**
     * Set signature parameter.
     * @param param Param.
     * @param value Value.
     * @throws InvalidParameterException if the parameter is not valid
     */
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        Logger.debug(TAG, "engineSetParameter");
        // Goes only to the shared delegate; card signing ignores parameters.
        Bit4idSecurityProvider.getSignature().setParameter(param, value);
    }

    /**
     * Get signature parameter.
     * @param param Param.
     * @return the parameter value.
     * @throws InvalidParameterException if the parameter is not valid
     */
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        Logger.debug(TAG, "engineGetParameter");
        return Bit4idSecurityProvider.getSignature().getParameter(param);
    }
}
