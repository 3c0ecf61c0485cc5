package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.android.mwlibrary.Pkcs11Exception;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.controller.utils.SerialNumberCheckUtils;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;

/**
 * Reads the certificates of objects[0], a Profile, from its card, device or cloud account. For a
 * card or reader it also records the token's serial number in the profile, which is what the later
 * serial checks compare with. The value is true when the profile holds at least one certificate.
 */
public class CertificateTask extends SignAsyncTask<Object, Boolean> {

  public CertificateTask(Activity activity, String message) {
    super(activity, message);
  }

  @Override
  protected AsyncTaskResult<Boolean> doInBackground(Object... objects) {
    if (objects.length < 1) {
      return new AsyncTaskResult<Boolean>(new IllegalArgumentException());
    }
    Profile profile = (Profile) objects[0];
    try {
      try {
        prepare(profile);
      } catch (CryptokiException | Pkcs11Exception e) {
        if (e instanceof CryptokiException) {
          return new AsyncTaskResult<Boolean>(e);
        } else {
          return new AsyncTaskResult<Boolean>(new CryptokiException(((Pkcs11Exception) e).getCKR()));
        }
      }
      if (SerialNumberCheckUtils.needToCheckSerialNumber(profile)) {
        String actualSerialNumber = SerialNumberCheckUtils.getActualSerialNumber(getContext());
        if (!SerialNumberCheckUtils.canProceed(profile, getContext(), actualSerialNumber)) {
          return new AsyncTaskResult<Boolean>(new Exception(getContext().getString(R.string.serial_number_wrong)));
        }
        profile.setSerialNumber(actualSerialNumber);
      }
      profile.reloadCertificates();
    } catch (Exception e) {
      e.printStackTrace();
      return new AsyncTaskResult<Boolean>(e);
    } finally {
      if (profile instanceof DeviceProfile) {
        try {
          CryptokiProvider.getInstance().closeSession(getContext());
        } catch (Exception ignore) { }
      }
    }
    return new AsyncTaskResult<Boolean>(!profile.getCertificates().isEmpty());
  }
}
