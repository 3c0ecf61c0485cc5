/*
 * Wraps a PKCS#11 middleware to work with the token in the first reader slot: listing certificates
 * with a flag for a matching private key, deleting a certificate by RSA modulus, changing or
 * unlocking the user PIN, reading the token serial number and signing. Signing and the
 * serial-number lookup share one long-lived instance and session, held in pkcs11 and authSession.
 * openSession creates or reattaches them, sign logs in with the PIN stored by setPin, and
 * closeSession releases them on a background thread. The other token operations each create,
 * initialize and finalize a private instance and session of their own, so they never touch the
 * shared pair.
 */
package com.belvovio.ddna.controller.security;

import android.content.Context;

import com.belvovio.android.mwlibrary.CryptokiAttribute;
import com.belvovio.android.mwlibrary.CryptokiObject;
import com.belvovio.android.mwlibrary.CryptokiObjects;
import com.belvovio.android.mwlibrary.JPkcs11;
import com.belvovio.android.mwlibrary.Key;
import com.belvovio.android.mwlibrary.Mechanism;
import com.belvovio.android.mwlibrary.Pkcs11Exception;
import com.belvovio.android.mwlibrary.Pkcs11Factory;
import com.belvovio.android.mwlibrary.PrivateKey;
import com.belvovio.android.mwlibrary.Session;
import com.belvovio.android.mwlibrary.Slot;
import com.belvovio.android.mwlibrary.SlotList;
import com.belvovio.android.mwlibrary.Token;
import com.belvovio.android.mwlibrary.X509Certificate;
import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ble.BTReaderNG;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CryptokiProvider {

	/**
	 * Flag to indicate if session is read-write
	 */
	private static final int CKF_RW_SESSION = 0x02;

	/**
	 * Flag to indicate if this is a serial connection
	 */
	private static final int CKF_SERIAL_SESSION = 0x04;

	/**
	 * Combined value 0x06 (0x04 | 0x02), passed to every token.openSession call in this class.
	 */
	private static final int CKF_RW_SS = CKF_SERIAL_SESSION | CKF_RW_SESSION;

	/**
	 * Passed as the count limit to each multi-object find in the certificate listings.
	 */
	private static final int MAX_OBJECT_COUNT = 256;

	/**
	 * Attribute, object-class, user-type and mechanism codes with their PKCS#11 standard values,
	 * used to build find templates, choose the login role and pick the signing mechanism.
	 */
	private static final int CKA_CLASS = 0x00;
	private static final int CKA_ID = 0x102;
	private static final int CKO_CERTIFICATE = 0x01;
	private static final int CKO_PRIVATE_KEY = 0x03;
	private static final int CKU_SO = 0;
	private static final int CKU_USER = 1;
	private static final int CKM_RSA_PKCS = 0x01;
	private static final int CKM_SHA256_RSA_PKCS_PSS = 0x43;

	/**
	 * Static, so a listener set through the singleton applies class-wide; it is called only from
	 * sign, when that method fails with a CryptokiException.
	 */
	private static CryptokiProviderErrorListener _errorListener;
	private static CryptokiProvider _instance;
	/**
	 * Held in memory only; sign passes it to login on every call, so setPin must run before
	 * signing.
	 */
	private String _cachedPin = "";
	/**
	 * Set together with pkcs11 by openSession and cleared together with it by closeSession; sign
	 * requires both to be set.
	 */
	private Session authSession = null;
    private JPkcs11 pkcs11 = null;
	private CryptokiProvider() {

	}

	/**
	 * Created lazily on the first call; later calls return the same object.
	 */
	public static CryptokiProvider getInstance() {
		if (_instance == null)
			_instance = new CryptokiProvider();
		return _instance;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Open a session on the Pkcs11 which can be used to sign information.
	 * @param context the context to use to instantiate Pkcs11
	 * @throws CryptokiException
	 * @throws Pkcs11Exception
	 */

	public synchronized void openSession(Context context) throws CryptokiException, Pkcs11Exception {
        Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> openSession() called: " + Thread.currentThread().getName());
        Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> openSession() context: " + context.getClass().getName());

		boolean needToCreateNewSession = true;

		if (PrefUtils.getCurrentProfile() instanceof DeviceProfile) {
            Profile p = PrefUtils.getCurrentProfile();
            Logger.debug(">>>>> currentProfile is DeviceProfile: " + ((p != null) ? p.getName() : "NO PROFILE"));
            if (p == null) return;
            boolean foundPendingConnection = BTReaderNG.getPendingConnection(p.getName()) != null;
			// By the check below, true with a session already present means the session is kept
			// and only reattached to this thread, not replaced.
			needToCreateNewSession = (authSession == null) || foundPendingConnection;
		} else {
			// For any other profile this is true only when there is no session, so an existing
			// session always falls through to be closed and replaced.
			needToCreateNewSession = (authSession == null);
		}

		// an existing session is only reattached while the reader has a pending connection
		if (authSession != null && needToCreateNewSession) {
            // Binds the existing instance to the calling thread; the session and PIN state stay as
            // they are.
            pkcs11.AttachToCurrentThread();
            Logger.debug(">>>>> authCryptoki.AttachToCurrentThread()");
			return;
		}

		// Reached when there is no session yet, or when a session exists without a pending
		// connection. In both cases a fresh instance and session replace the fields, once the old
		// ones are closed.
		if (authSession != null) {
			// Attaching first lets close and finalize run on this thread before the fields are
			// overwritten below.
			pkcs11.AttachToCurrentThread();
			authSession.close();
			pkcs11.finalize(null);
		}
		Logger.debug(">>>>> creating pkcs11 instance");
        pkcs11 = Pkcs11Factory.CreateJPkcs11(context);
		Logger.debug(">>>>> pkcs11 instance created");

		Logger.debug(">>>>> pkcs11.initialize() called");
		pkcs11.initialize();
		Logger.debug(">>>>> pkcs11 initialized");

		// Throws CryptokiException when there is no slot or no token, leaving authSession as it
		// was before this point.
		Token token = getToken(pkcs11);
        Logger.debug(">>>>> getToken() called");
		// The session is opened without login; sign logs in with the cached PIN on each call and
		// logs out afterwards.
		authSession = token.openSession(CKF_RW_SS);
        Logger.debug(">>>>> token.openSession() called");

        Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> openSession() called: " + Thread.currentThread().getName());
	}

	/**
	 * Close the session for signature.
	 */
	public synchronized void closeSession(Context context){
		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> closeSession() called authSession is null: " + (authSession == null) + " " + Thread.currentThread().getName());
		// The fields are cleared here, under this method's lock; the new thread closes the session
		// and instance it is handed, so an openSession that follows at once opens its own.
		if (authSession != null) {
            final Session session = authSession;
            final JPkcs11 instance = pkcs11;
            authSession = null;
            pkcs11 = null;
            // The close runs asynchronously, so this method returns before the token session is
            // actually closed.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Thread run() called authSession is null: " + (authSession == null) + " " + Thread.currentThread().getName());
                    // The worker thread must attach the instance itself before it can close the
                    // session and finalize.
                    instance.AttachToCurrentThread();
                    session.close();
                    instance.finalize(null);
                    Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ end of Thread run() authSession is null: " + (authSession == null) + " " + Thread.currentThread().getName());
                }
            }).start();
		}

        Logger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< closeSession() called: " + Thread.currentThread().getName());
	}

	/**
	 * Change the PIN of token.
	 * @param context the context to use to instantiate Pkcs11
	 * @param oldPin the current pin used in the token
	 * @param newPin the new pin to use in the token
	 * @throws CryptokiException
	 */
	public void changePin(Context context, String oldPin, String newPin) throws CryptokiException{
		// Uses a private instance, so the shared signing session is not affected; login errors
		// propagate unchanged because there is no catch, and finally still releases what was
		// opened.
		JPkcs11 privateCryptoki = null;
		Session privateSession = null;
		try {
			privateCryptoki = Pkcs11Factory.CreateJPkcs11(context);
			privateCryptoki.initialize();
			Token token = getToken(privateCryptoki);
			// Logs in as user with oldPin; a wrong PIN throws with the token return code before
			// setPIN is reached.
			privateSession = openSession(token, oldPin);
			privateSession.setPIN(oldPin, newPin);
		} finally {
			if (privateSession != null) privateSession.close();
			if (privateCryptoki != null) privateCryptoki.finalize(null);
		}
	}

    public String getSerialNumber(Context context) throws CryptokiException, Pkcs11Exception {
        // May replace or reattach the shared session per openSession rules; the serial is then
        // read from the first slot of the shared instance.
        openSession(context);
        pkcs11.AttachToCurrentThread();
        return getToken(pkcs11).getInfo().getSerialNumber();
    }

    public class CertificateResult {
        /**
         * Filled from the token even when the method then throws for an unchanged card.
         */
        public String serialNumber;
        /**
         * Starts empty and is replaced by an array sized to the certificates found on the normal
         * path.
         */
        public CryptokiCertificate[] certificates = new CryptokiCertificate[0];
    }

    public CertificateResult getCertificatesIfNeeded(Context context, String tokenSerialNumber) throws CryptokiException{
		JPkcs11 privateCryptoki = null;
		Session privateSession = null;
        CertificateResult certsResult = new CertificateResult();

		try {
			privateCryptoki = Pkcs11Factory.CreateJPkcs11(context);
			privateCryptoki.initialize();

			Token token = getToken(privateCryptoki);
            certsResult.serialNumber = token.getInfo().getSerialNumber();

            // Skips listing when the same card is still present. Example: stored serial "A1" and
            // token serial "A1" throw ERROR_SMARTCARD_NOT_CHANGED; a null tokenSerialNumber never
            // matches, so listing proceeds.
            if (certsResult.serialNumber.equals(tokenSerialNumber)) {
                throw new CryptokiException(ErrorMessageManager.ERROR_SMARTCARD_NOT_CHANGED);
            }
			// No login here, so the finds return only objects the token exposes to a public
			// session.
			privateSession = token.openSession(CKF_RW_SS);

			CryptokiObjects certificateObjectMethods = privateSession.getObjects();
			List<CryptokiAttribute> attributes = new ArrayList<CryptokiAttribute>();
			attributes.add( new CryptokiAttribute(CKA_CLASS, CKO_CERTIFICATE));
			List<CryptokiObject> tempCertificates = certificateObjectMethods.find(attributes,MAX_OBJECT_COUNT);

			attributes.clear();
			attributes.add( new CryptokiAttribute(CKA_CLASS, CKO_PRIVATE_KEY));
			List<CryptokiObject> tempPrivateKeys = certificateObjectMethods.find(attributes,MAX_OBJECT_COUNT);

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            certsResult.certificates = new CryptokiCertificate[tempCertificates.size()];

			for (int i = 0; i < tempCertificates.size(); i++){
				// Each certificate object is cast to the middleware type; any other class throws
				// ClassCastException, which the generic catch turns into ERROR_CERT_NOT_FOUND.
				X509Certificate tempCertificate = (X509Certificate) tempCertificates.get(i);
				InputStream inputStream = new ByteArrayInputStream(tempCertificate.getValue());

				boolean hasKey = false;
				// A certificate has a key when some private key carries a byte-equal CKA_ID, e.g.
				// certificate ID {0x01} matches a key with ID {0x01}; the loop stops at the first
				// match.
				for (int j=0; j < tempPrivateKeys.size() && !hasKey;j++){
					PrivateKey k = (PrivateKey) tempPrivateKeys.get(j);
					if (Arrays.equals(k.getID(),tempCertificate.getID())) hasKey = true;
				}

                // generateCertificate parses the raw value bytes; a parse failure raises
                // CertificateException and ends as ERROR_CERT_NOT_FOUND.
                certsResult.certificates[i] = new CryptokiCertificate(tempCertificate.getLabel(),tempCertificate.getID(),(java.security.cert.X509Certificate) certificateFactory.generateCertificate(inputStream),hasKey);
			}
		} catch (CryptokiException e) {
			// Rethrown as a new exception that keeps the original error code, so the
			// unchanged-card code reaches the caller.
			throw new CryptokiException(e.getErrorCode());
		} catch (Exception e2) {
            e2.printStackTrace();
			throw new CryptokiException(ErrorMessageManager.ERROR_CERT_NOT_FOUND);
		} finally {
			// The session is closed before its instance is finalized, on success and on every
			// failure.
			if (privateSession != null) privateSession.close();
			if (privateCryptoki != null) privateCryptoki.finalize(null);
		}
        return certsResult;
	}

	public CryptokiCertificate[] getCertificates(Context context, String pin) throws CryptokiException{
		JPkcs11 privateCryptoki = null;
        Session privateSession = null;
		try {
			privateCryptoki = Pkcs11Factory.CreateJPkcs11(context);
			privateCryptoki.initialize();

			Token token = getToken(privateCryptoki);
			// With a null PIN the session stays public; otherwise a user login first lets the
			// finds return objects that need authentication.
			if (pin == null) {
                privateSession = token.openSession(CKF_RW_SS);
            } else {
                privateSession = openSession(token, pin);
            }

			CryptokiObjects certificateObjectMethods = privateSession.getObjects();
			List<CryptokiAttribute> attributes = new ArrayList<CryptokiAttribute>();
			attributes.add( new CryptokiAttribute(CKA_CLASS, CKO_CERTIFICATE));
			List<CryptokiObject> tempCertificates = certificateObjectMethods.find(attributes,MAX_OBJECT_COUNT);

			attributes.clear();
			attributes.add( new CryptokiAttribute(CKA_CLASS, CKO_PRIVATE_KEY));
			List<CryptokiObject> tempPrivateKeys = certificateObjectMethods.find(attributes,MAX_OBJECT_COUNT);

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			CryptokiCertificate[] certificates = new CryptokiCertificate[tempCertificates.size()];

			for (int i = 0; i < tempCertificates.size(); i++){
				X509Certificate tempCertificate = (X509Certificate) tempCertificates.get(i);
				InputStream inputStream = new ByteArrayInputStream(tempCertificate.getValue());

				boolean hasKey = false;
				for (int j=0; j < tempPrivateKeys.size() && !hasKey;j++){
					PrivateKey k = (PrivateKey) tempPrivateKeys.get(j);
					if (Arrays.equals(k.getID(),tempCertificate.getID())) hasKey = true;
				}

				certificates[i] = new CryptokiCertificate(tempCertificate.getLabel(),tempCertificate.getID(),(java.security.cert.X509Certificate) certificateFactory.generateCertificate(inputStream),hasKey);
			}

            return certificates;

		} catch (CryptokiException e) {
            // This overload also reports failures to the crash handler before converting them; the
            // one-argument overload does not.
            CrashHandler.logException(e);
			throw new CryptokiException(e.getErrorCode());
		} catch (Exception e2) {
            CrashHandler.logException(e2);
            e2.printStackTrace();
			throw new CryptokiException(ErrorMessageManager.ERROR_CERT_NOT_FOUND);
		} finally {
			if (privateSession != null) privateSession.close();
			if (privateCryptoki != null) privateCryptoki.finalize(null);
		}
	}

	/**
	 * Get all the certificates and their associated key (if existent).
	 * @param context the context to use to instantiate Pkcs11
	 * @return all the certificates found in the token
	 * @throws CryptokiException
	 */
    public CryptokiCertificate[] getCertificates(Context context) throws CryptokiException{
		JPkcs11 privateCryptoki = null;
        Session privateSession = null;
		try {
			privateCryptoki = Pkcs11Factory.CreateJPkcs11(context);
			privateCryptoki.initialize();
			Token token = getToken(privateCryptoki);
				// Always public; behaves like the PIN overload called with null, apart from the
				// crash reporting.
				privateSession = token.openSession(CKF_RW_SS);


			CryptokiObjects certificateObjectMethods = privateSession.getObjects();
			List<CryptokiAttribute> attributes = new ArrayList<CryptokiAttribute>();
			attributes.add( new CryptokiAttribute(CKA_CLASS, CKO_CERTIFICATE));
			List<CryptokiObject> tempCertificates = certificateObjectMethods.find(attributes,MAX_OBJECT_COUNT);

			attributes.clear();
			attributes.add( new CryptokiAttribute(CKA_CLASS, CKO_PRIVATE_KEY));
			List<CryptokiObject> tempPrivateKeys = certificateObjectMethods.find(attributes,MAX_OBJECT_COUNT);

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			CryptokiCertificate[] certificates = new CryptokiCertificate[tempCertificates.size()];

			for (int i = 0; i < tempCertificates.size(); i++){
				X509Certificate tempCertificate = (X509Certificate) tempCertificates.get(i);
				InputStream inputStream = new ByteArrayInputStream(tempCertificate.getValue());

				boolean hasKey = false;
				for (int j=0; j < tempPrivateKeys.size() && !hasKey;j++){
					PrivateKey k = (PrivateKey) tempPrivateKeys.get(j);
					if (Arrays.equals(k.getID(),tempCertificate.getID())) hasKey = true;
				}

				certificates[i] = new CryptokiCertificate(tempCertificate.getLabel(),tempCertificate.getID(),(java.security.cert.X509Certificate) certificateFactory.generateCertificate(inputStream),hasKey);
			}
			return certificates;

		} catch (CryptokiException e) {
			throw new CryptokiException(e.getErrorCode());
		} catch (Exception e2) {
            e2.printStackTrace();
			throw new CryptokiException(ErrorMessageManager.ERROR_CERT_NOT_FOUND);
		} finally {
			if (privateSession != null) privateSession.close();
			if (privateCryptoki != null) privateCryptoki.finalize(null);
		}
	}

	/**
	 * Delete the certificate and its associated certificate key with a specific modulus.
	 * @param context the context to use to instantiate Pkcs11
	 * @param pin the pin to use in the login operation
	 * @param certificateModulus the modulus of the certificate to delete.
	 * @throws CryptokiException
	 */
	public void deleteCertificate (Context context, String pin, String certificateModulus) throws CryptokiException{
		JPkcs11 privateCryptoki = null;
		Session privateSession = null;

		try {
			privateCryptoki = Pkcs11Factory.CreateJPkcs11(context);
			privateCryptoki.initialize();
			Token token = getToken(privateCryptoki);
			// Login is required, since destroying token objects needs an authenticated session.
			privateSession = openSession(token, pin);

			CryptokiObjects certificateObjectMethods = privateSession.getObjects();
			List<CryptokiAttribute> attributes = new ArrayList<CryptokiAttribute>();
			attributes.add( new CryptokiAttribute(CKA_CLASS, CKO_CERTIFICATE));
			List<CryptokiObject> certificates = certificateObjectMethods.find(attributes,MAX_OBJECT_COUNT);

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			boolean certificateFound = false;
			// The loop ends after the first certificate whose modulus matches, so at most one
			// certificate and its key are removed.
			for (Iterator<CryptokiObject> iterator = certificates.iterator(); iterator.hasNext() && !certificateFound;) {
				X509Certificate tempX509Certificate = (X509Certificate) iterator.next();
				java.security.cert.X509Certificate tempCertificate = (java.security.cert.X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(tempX509Certificate.getValue()));

				// BigInteger.toString(16) gives lowercase hex without leading zeros, so
				// certificateModulus must use that form, e.g. modulus 255 becomes "ff". A non-RSA
				// key makes the cast throw ClassCastException, which the catch below does not
				// handle.
				String modulus = ((RSAPublicKey) tempCertificate.getPublicKey()).getModulus().toString(16);
				if (modulus.equals(certificateModulus)){
					//Find the associated private key
					attributes.clear();
					attributes.add( new CryptokiAttribute(CKA_CLASS, CKO_PRIVATE_KEY));
					attributes.add( new CryptokiAttribute(CKA_ID, tempX509Certificate.getID()));
					// Single-object lookup by class and the certificate's CKA_ID; a certificate
					// without a key is still deleted.
					CryptokiObject privateKey = certificateObjectMethods.find(attributes);

					if (privateKey != null){
						// The key is destroyed before its certificate.
						certificateObjectMethods.destroy(privateKey);
					}
					certificateObjectMethods.destroy(tempX509Certificate);
					certificateFound = true;
				}
			}
			// Thrown inside the try but not caught by the CertificateException handler, so it
			// reaches the caller directly, after finally runs.
			if (!certificateFound) throw new CryptokiException (ErrorMessageManager.ERROR_CERT_NOT_FOUND);

		} catch (CertificateException  e) {
            CrashHandler.logException(e);
			throw new CryptokiException (ErrorMessageManager.ERROR_CERT_NOT_FOUND);
		} finally {
			if (privateSession != null) privateSession.close();
			if (privateCryptoki != null) privateCryptoki.finalize(null);
		}
	}


	/**
	 * Only slot 0 is used. No slots give ERROR_SLOT_UNAVAILABLE; a null slot or a slot without a
	 * token gives ERROR_TOKEN_NOT_INSERTED.
	 */
	private Token getToken(JPkcs11 privateCryptoki) throws CryptokiException{
		SlotList slotList = privateCryptoki.getSlots();

		if (slotList.size()==0) throw new CryptokiException(ErrorMessageManager.ERROR_SLOT_UNAVAILABLE);
		Slot slot = slotList.get(0);
		if ((slot == null) || !(slot.isTokenPresent())) throw new CryptokiException(ErrorMessageManager.ERROR_TOKEN_NOT_INSERTED);
		return slot.getToken();
	}

	/**
	 * Open Session on the Token
	 * @param token the token where we want to open the session
	 * @param pin the pin to use in the login operation
	 * @return an open session
	 * @throws CryptokiException
	 */
	private Session openSession(Token token, String pin) throws CryptokiException {
		Session session = token.openSession(CKF_RW_SS);
		if (session == null) throw new CryptokiException(ErrorMessageManager.ERROR_SESSION_OPEN_FAILED);

		// On a non-zero login result the session is closed here because the exception leaves
		// before the caller stores it, so the caller's finally never sees it.
		int ret = session.login(CKU_USER, pin);
		if (ret != 0) {
			session.close();
			throw new CryptokiException(ret);
		}
		return session;
	}

	/**
	 * get the object of the session (certificate, object, etc) by id
	 * @param session the session to use
	 * @param objectType either certificate or keys.
	 * @param ID the identified of the object
	 * @return the object found
	 * @throws CryptokiException
	 */
	private CryptokiObject getObject(Session session, int objectType, byte[] ID) throws CryptokiException {
		// Never returns null; a missing object throws ERROR_OBJECT_NOT_FOUND instead.
		CryptokiObjects cryptokiObjects = session.getObjects();
		List<CryptokiAttribute> attributes = new ArrayList<CryptokiAttribute>();
		attributes.add(new CryptokiAttribute(CKA_CLASS, objectType));
		attributes.add(new CryptokiAttribute(CKA_ID, ID));
		CryptokiObject object = cryptokiObjects.find(attributes);

		if (object == null) throw new CryptokiException(ErrorMessageManager.ERROR_OBJECT_NOT_FOUND);
		return object;
	}

	public void unlockPin(Context context, String soPin, String newUserPin) throws CryptokiException{
		JPkcs11 privateCryptoki = null;
		Session privateSession = null;
		try {
			privateCryptoki = Pkcs11Factory.CreateJPkcs11(context);
			privateCryptoki.initialize();
			Token token = getToken(privateCryptoki);
			// Opens a public session and then logs in as security officer, which initPIN needs in
			// order to set a new user PIN.
			privateSession = token.openSession(CKF_RW_SS);
			int ret = privateSession.login(CKU_SO, soPin);
			// A failed login throws its return code; finally still closes the session and
			// finalizes the instance.
			if (ret != 0) throw new CryptokiException(ret);
			privateSession.initPIN(newUserPin);
		} finally {
			if (privateSession != null) {
				// Logout runs only when the SO login succeeded, before the session is closed.
				if (privateSession.isLoggedIn()) privateSession.logout();
				privateSession.close();
			}
			if (privateCryptoki != null) privateCryptoki.finalize(null);
		}
	}

	/**
	 * Creates a signature with data from the smartcard.
	 * @param data the data to sign
	 * @param certificateID the ID with which we can identify the certificate and its associated key
	 * @param signAlgorithm the algorithm to use for the signature (see @SignatureAlgorithms)
	 * @return the signed data
	 * @throws CryptokiException
	 */
    public synchronized byte[] sign(byte[] data, byte[] certificateID, SignatureAlgorithms signAlgorithm) throws CryptokiException {
        Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> sign() called authSession is null: " + (authSession == null) + " " + Thread.currentThread().getName());
        byte[] sign;

        try {
            // With no shared session from openSession, this throw lands in the CryptokiException
            // catch below, so the error listener is notified.
            if (authSession == null) { //we couldn't sign since authSesssion is already null
                throw new CryptokiException(ErrorMessageManager.ERROR_AUTHENTICATION_FAILED);
            } else {
                Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ authSession is not null " + Thread.currentThread().getName());
            }

            Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ DeviceName: " + PreferencesManager.getDeviceName(Bit4Application.getAppContext()));
            Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ DeviceAddress: " + PreferencesManager.getDeviceAddress(Bit4Application.getAppContext()));
            // Signing may run on a different thread from openSession, so the shared instance is
            // attached to the current one first.
            pkcs11.AttachToCurrentThread();
            Logger.debug(getClass().getName(), "PRIMA DI LOGIN");
            // Login with the cached PIN on every call; the finally block logs out again, so the
            // session never stays logged in between calls.
            int ret = authSession.login(CKU_USER, _cachedPin);
            if (ret != 0) throw new CryptokiException(ret);
            CryptokiObject privateKey = getObject(authSession, CKO_PRIVATE_KEY, certificateID);
            if (privateKey == null) throw new CryptokiException(ErrorMessageManager.ERROR_KEY_NOT_FOUND);

            Logger.debug(getClass().getName(), "PRIMA DI SIGNINIT");
            // Only SHA256WITHRSA_PSS selects 0x43; any other value, including null, selects
            // CKM_RSA_PKCS, under which the token pads and signs the bytes as given without
            // hashing them.
            int currentSignAlgorithm = signAlgorithm == SignatureAlgorithms.SHA256WITHRSA_PSS ? CKM_SHA256_RSA_PKCS_PSS : CKM_RSA_PKCS;
            authSession.signInit(new Mechanism(currentSignAlgorithm, null), (Key) privateKey);
            Logger.debug(getClass().getName(), "PRIMA DI SIGN");

            sign = authSession.sign(data);
            Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ end authSession is not null " + Thread.currentThread().getName());
        } catch (Pkcs11Exception e1) {
            // Converted in a catch clause, so this new exception skips the sibling catch and the
            // listener is not called for PKCS#11 errors.
            throw new CryptokiException(e1.getCKR());
        } catch (CryptokiException e2) {
            if (_errorListener != null) {
                _errorListener.onError();
            }
            throw e2;
        } finally {
            // Runs on success and failure; when there is no session nothing is logged out.
            if (authSession != null) {
                authSession.logout();
            }
        }
        Logger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< sign() called: " + Thread.currentThread().getName());
        return sign;
	}

	public void setPin(String pin)
	{
		// Takes effect on the next sign call; the shared session is not touched.
		this._cachedPin = pin;
	}

	public String getPin()
	{
		return this._cachedPin;
	}

	public void setErrorListener(CryptokiProviderErrorListener cel) {
		// Replaces any earlier listener; passing null stops notifications.
		_errorListener = cel;
	}
}
