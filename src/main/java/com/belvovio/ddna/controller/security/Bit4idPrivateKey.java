package com.belvovio.ddna.controller.security;

import android.app.Activity;

import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.SignTask;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Implements the PrivateKey using a RSA Private Key stored on a Smartcard
 */
class Bit4idPrivateKey implements RSAPrivateKey {

    private String messageLoading;
    private String TAG_LOG = "Bit4idPrivateKey";

    /**
     * Passed to every SignTask together with messageLoading, which the task receives as its second
     * argument.
     */
    private Activity _context;
    private BigInteger _modulus;
    /**
     * CKA_ID that names the key object on the card; it is sent with each signing request in place
     * of any key material.
     */
    private byte[] _ckaId;

    /**
     * Creates an instance of Bit4idPrivateKey
     * @param context Android activity used by the signing task
     * @param modulus BigInteger of the Private Key
     * @param ckaId CKA_ID associated to the Private Key
     */
    Bit4idPrivateKey(Activity context, BigInteger modulus, byte[] ckaId, String messageLoading) {
        _context = context;
        _modulus = modulus;
        _ckaId = ckaId;
        this.messageLoading = messageLoading;
    }

    /**
     * RSAPrivateKey method
     * @return the Modulus of the current RSA Private Key
     */
    @Override
    public BigInteger getModulus() {
        return _modulus;
    }

    /**
     * @return current private key's CKA_ID
     */
    public byte[] getCkaId() {
        return _ckaId;
    }

    /**
     * Used when the data is in "List" of Bytes format.
     * Signs the data with the RAW algorithm.
     * @param mData The information that will be signed
     * @return The signature of the data
     * @throws CryptokiException
     */
    public byte[] sign(List<Byte> mData) throws CryptokiException {
        return sign(mData, SignatureAlgorithms.RAW);
    }

    /**
     * Used when the data is in "List" of Bytes format.
     * Assemble the Byte array of the data, then sign it on the card.
     * @param mData The information that will be signed
     * @param signatureAlgorithms The signatureAlgorithms that will be used
     * @return The signature of the data
     * @throws CryptokiException
     */
    public byte[] sign(List<Byte> mData, SignatureAlgorithms signatureAlgorithms) throws CryptokiException {
        // Copies the list into a byte array. A null element fails with NullPointerException on
        // unboxing, and an empty list gives an empty array that is still sent to the card.
        int len = mData.size();
        byte[] d = new byte[len];
        for(int i=0; i<len; i++) {
            d[i] = mData.get(i);
        }
        AsyncTaskResult ret;
        try {
            // Waits for the task's result, so the calling thread stays blocked until the card has
            // answered.
            ret = new SignTask(_context, messageLoading).execute(d, _ckaId, signatureAlgorithms).get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption and task failure are both reported as ERROR_AUTHENTICATION_FAILED; the
            // original cause is not kept.
            throw new CryptokiException(ErrorMessageManager.ERROR_AUTHENTICATION_FAILED);
        }
        // The task reports errors through its result rather than by throwing. A CryptokiException
        // is rethrown unchanged so its error reaches the caller; any other exception becomes
        // ERROR_AUTHENTICATION_FAILED.
        Exception e = ret.getException();
        if (e != null) {
            if (e instanceof CryptokiException)
                throw (CryptokiException)e;
            else
                throw new CryptokiException(ErrorMessageManager.ERROR_AUTHENTICATION_FAILED);
        }
        // Only reached when the task gave no exception; the cast fails with ClassCastException if
        // the value is not a byte array.
        return (byte[])ret.getValue();
    }

    /**
     * RSAPrivateKey method
     * @return always zero, the Private Exponent is not available
     */
    public BigInteger getPrivateExponent() {
        // Fills the interface only. The exponent is not held in this object, so this zero must
        // never be used in any computation.
        return BigInteger.valueOf(0);
    }

    /**
     * PrivateKey method
     * @return PrivateKey algorithm name.
     */
    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * Unimplemented PrivateKey method
     * @return PrivateKey Encoded
     */
    @Override
    public byte[] getEncoded() {
        return null;
    }

    /**
     * Unimplemented PrivateKey method
     * @return Private key encoding format
     */
    @Override
    public String getFormat() {
        return null;
    }
}
