package com.belvovio.ddna.controller.security;

import com.belvovio.ddna.core.Logger;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;

/**
 * Bit4id Signature class
 */
public class Bit4idSignature extends Signature {
    private static final String TAG = Bit4idSignature.class.getCanonicalName();
    private PrivateKey _privateKey;
    /**
     * Holds the raw bytes to sign. engineSign sends them unchanged, with no hashing and no prefix,
     * so callers must supply exactly the input the card should sign; each sign empties it.
     */
    private ArrayList<Byte> _internalBuffer = null;

    /**
     * Bit4idSignature constructor
     * @throws NoSuchAlgorithmException
     */
    public Bit4idSignature() throws NoSuchAlgorithmException {
        super(SignatureAlgorithms.RAW.getAlgorithm());
    }

    /**
     * @param key PublicKey that has to be used to verify the signature
     * @throws InvalidKeyException if the key is not correct
     */
    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        Logger.debug(TAG, "engineInitVerify");
        // Verification is always delegated. Bit4idSecurityProvider.setSignature must have been
        // called first, or getSignature returns null.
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
        // A card key only sets local state. Any other key clears the card key and initializes the
        // static delegate shared with the SHA-256 classes.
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
            // Appends b[off] through b[off + len - 1] to the buffer, one byte at a time.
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
                // RAW signing: the buffered bytes go to the card exactly as they arrived. An empty
                // buffer sends an empty array.
                return ((Bit4idPrivateKey) _privateKey).sign(_internalBuffer, SignatureAlgorithms.RAW);
            } catch (Exception e) {
                // Every failure, including a CryptokiException from the card, becomes a
                // SignatureException with only its message.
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
        // Parameters reach only the shared delegate and never change card signing.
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
