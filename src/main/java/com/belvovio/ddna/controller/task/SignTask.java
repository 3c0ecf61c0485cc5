/*
 * Signs a digest in the background with the profile currently stored in PrefUtils. It returns the
 * signed bytes, or an exception holding the library's response text when the signing call reports
 * a nonzero error code.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.android.mwlibrary.Pkcs11Exception;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.security.SignatureAlgorithms;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;
import com.belvovio.digitsign.Utils;

public class SignTask extends SignAsyncTask<Object, byte[]> {


  public SignTask(Activity activity, String message) {
    super(activity, message);
  }

  @Override
  protected AsyncTaskResult<byte[]> doInBackground(Object... objects) {
    AsyncTaskResult<byte[]> asyncTaskResult = null;
    Exception exception = null;
    byte[] resultBuffer = null;

    // Expects objects[0] as the digest bytes, objects[1] as the certificate bytes and objects[2]
    // as a SignatureAlgorithms value, and fewer than three arguments give an
    // IllegalArgumentException result.
    if (objects.length >= 3) {
    byte[] digest = (byte[]) objects[0];
    byte[] pksCert = (byte[]) objects[1];

      Profile profile = PrefUtils.getCurrentProfile();
      try {
        prepare(profile);
      } catch (CryptokiException | Pkcs11Exception e) {
        if (e instanceof CryptokiException) {
          return new AsyncTaskResult<byte[]>(e);
        } else {
          return new AsyncTaskResult<byte[]>(new CryptokiException((((Pkcs11Exception) e).getCKR())));
        }
      }

      Utils.SignCallbackResult signCallbackResult = profile.signBuffer(digest,pksCert,(SignatureAlgorithms) objects[2]);
      // An errorCode of 0 means success, and any other code is a failure, with the
      // cloud-token-locked code and 0xA4 also marking the PIN locked and saving the profile.
      if (signCallbackResult.errorCode==0) {
        resultBuffer = signCallbackResult.signedBuffer;
      } else {
        if (signCallbackResult.errorCode== ErrorMessageManager.CLOUD_TOKEN_LOCKED || signCallbackResult.errorCode == 0xA4) {
          profile.setPinLocked(true);
          PrefUtils.saveProfile(profile);
        }
        exception = new Exception(signCallbackResult.response);
      }

    } else {
      exception = new IllegalArgumentException();
      resultBuffer = null;
    }
    // Only one of exception and resultBuffer is set on each path, so success yields the buffer and
    // any failure yields the exception.
    if (exception != null) {
      asyncTaskResult = new AsyncTaskResult<byte[]>(exception);
    } else {
      asyncTaskResult = new AsyncTaskResult<byte[]>(resultBuffer);
    }
    return asyncTaskResult;
  }

}
