/*
 * Signs a file in the background. The task prepares the token session, points output at app
 * storage and sets the global DigitSign service options, then builds a signer from the profile's
 * certificate selector and signs. Success gives an empty result and any failure gives an exception
 * result. Lock error codes mark the profile's PIN as locked and save it. Device profiles also get
 * their session closed and the Bluetooth reader told the signature succeeded.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.android.mwlibrary.Pkcs11Exception;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.sign.models.SignatureConfigurationModel;
import com.belvovio.bit4signtool.sign.signer.FileSigner;
import com.belvovio.bit4signtool.sign.signer.FileSignerFactory;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.extensions.ProfilesUtils;
import com.belvovio.ddna.controller.security.BTReaderWrapper;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SerialNumberCheckUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.qdigitsign.DigitSign;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class SignFileTask extends SignAsyncTask<Object, Object> {


  public SignFileTask(Activity activity, String message) {
    super(activity, message);
  }

  @Override
  protected AsyncTaskResult<Object> doInBackground(Object... objects) {
    Exception exception = null;
    // Expects objects[0] as a SignatureConfiguration and objects[1] as a Profile, and fewer than
    // two arguments yield an IllegalArgumentException result.
    if (objects.length >= 2) {
      SignatureConfiguration signatureConfiguration = (SignatureConfiguration) objects[0];
      Profile profile = (Profile) objects[1];
      try {
        prepare(profile);
      } catch (CryptokiException | Pkcs11Exception e) {
        if (e instanceof CryptokiException) {
          return new AsyncTaskResult<Object>(e);
        } else {
          // A Pkcs11Exception is wrapped in the app's CryptokiException built from its CKR code,
          // so the result always carries the app's exception type.
          return new AsyncTaskResult<Object>(new CryptokiException((((Pkcs11Exception) e).getCKR())));
        }
      }

      signatureConfiguration.setOutputBasePath(FileUtils.getStorageDir(Bit4Application.getAppContext()).getAbsolutePath());
      // VOL service URL, username and password options
      DigitSign.setOption(DigitSign.DIGITSIGN_OPT_VOL_URL, BuildConfig.VOL_URL);
      DigitSign.setOption(DigitSign.DIGITSIGN_OPT_VOL_USERNAME, BuildConfig.VOL_USERNAME);
      DigitSign.setOption(DigitSign.DIGITSIGN_OPT_VOL_PASSWORD, BuildConfig.VOL_PASSWORD);


      // Stored as the current profile before the signer is built, and SignTask reads its profile
      // back from PrefUtils rather than from its arguments.
      PrefUtils.setCurrentProfile(profile);
      FileSigner signer = FileSignerFactory.getSigner(getContext(), signatureConfiguration, PreferencesManager.getBit4SignToolPreferences(), ProfilesUtils.getCertificateSelector(profile));
      try {
        // Signing proceeds only if the serial number check passes, and otherwise the result
        // carries the localized serial_number_wrong message.
        if (SerialNumberCheckUtils.canProceed(profile,getContext()) ) {
          signer.sign(new SignatureConfigurationModel.Builder(profile instanceof RemoteProfile).build());
        } else {
          return new AsyncTaskResult<Object>(new Exception(getContext().getString(R.string.serial_number_wrong)));
        }
      } catch (Exception e) {
        Logger.error(e);
        if (e instanceof com.belvovio.bit4signtool.exceptions.CryptokiException) {
          e.printStackTrace();
          com.belvovio.bit4signtool.exceptions.CryptokiException cryptokiException = (com.belvovio.bit4signtool.exceptions.CryptokiException) e;
          String error = ErrorMessageManager.getErrorMessage(cryptokiException.getErrorCode());
          // Both the cloud-token-locked code and 0xA4 set the PIN-locked flag and save the profile
          // so the lock persists, and other codes only become the error message.
          if (cryptokiException.getErrorCode() == ErrorMessageManager.CLOUD_TOKEN_LOCKED || cryptokiException.getErrorCode() == 0xA4) {
            profile.setPinLocked(true);
            PrefUtils.saveProfile(profile);
          }
          Logger.error(error);

          exception = new Exception(error);
        } else {
          e.printStackTrace();
          exception = e;
        }
        return new AsyncTaskResult<Object>(exception);
      }
      finally {
        if (profile instanceof DeviceProfile) {
          try {
            CryptokiProvider.getInstance().closeSession(getContext());
          } catch (Exception ignore) { }
        }
      }
      // Reached only after a successful sign, and a failed notification is just printed while the
      // task still reports success.
      if (profile instanceof DeviceProfile) {
        try {
          BTReaderWrapper.notifySignatureOk();
        } catch (IOException | TimeoutException | InterruptedException e) {
          e.printStackTrace();
        }
      }
      return new AsyncTaskResult<Object>();
    }
    return new AsyncTaskResult<Object>(new IllegalArgumentException());

  }


}
