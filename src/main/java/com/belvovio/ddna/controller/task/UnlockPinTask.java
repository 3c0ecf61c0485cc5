/*
 * Runs a PIN operation on a profile in the background. After preparing the token session and
 * passing the serial number check, it hands the two given strings to apply. It reports true on
 * success or the exception otherwise.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.android.mwlibrary.Pkcs11Exception;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.utils.SerialNumberCheckUtils;
import com.belvovio.ddna.model.Profile;

public class UnlockPinTask extends SignAsyncTask<Object, Boolean> {


  public UnlockPinTask(Activity activity, String message) {
    super(activity, message);
  }

  @Override
  protected AsyncTaskResult<Boolean> doInBackground(Object... objects) {
    AsyncTaskResult<Boolean> asyncTaskResult = null;
    Exception exception = null;

    // Expects objects[0] as the Profile and objects[1] and objects[2] as the strings for apply,
    // and fewer than three arguments give an IllegalArgumentException result.
    if (objects.length >= 3) {
      Profile profile = (Profile) objects[0];
      try {
        try {
          prepare(profile);
        } catch (CryptokiException | Pkcs11Exception e) {
          if (e instanceof CryptokiException) {
            return new AsyncTaskResult<Boolean>(e);
          } else {
            return new AsyncTaskResult<Boolean>(new CryptokiException((((Pkcs11Exception) e).getCKR())));
          }
        }
        if (SerialNumberCheckUtils.canProceed(profile, getContext())) {
          apply(profile, (String) objects[1], (String) objects[2]);
        } else {
          return new AsyncTaskResult<Boolean>(new Exception(getContext().getString(R.string.serial_number_wrong)));
        }
      } catch (Exception e) {
        e.printStackTrace();
        exception = e;
      }
      if (exception != null) {
        asyncTaskResult = new AsyncTaskResult<Boolean>(exception);
      } else {
        asyncTaskResult = new AsyncTaskResult<Boolean>(true);
      }
    } else {
      asyncTaskResult = new AsyncTaskResult<Boolean>(new IllegalArgumentException());
    }
    return asyncTaskResult;
  }

  /** The PIN operation itself: ChangePinTask changes the PIN where this task unlocks it. */
  protected void apply(Profile profile, String first, String second) throws Exception {
    profile.unlockPin(first, second);
  }
}
