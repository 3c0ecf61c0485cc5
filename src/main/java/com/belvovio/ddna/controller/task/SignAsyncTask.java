/*
 * Base for tasks that run a smart-card operation in the background, whose subclasses call prepare
 * with the chosen profile before touching the token. For device and NFC profiles, prepare applies
 * the profile's reader configuration and opens a Cryptoki session, and any other profile type is
 * left untouched with no session opened.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.android.mwlibrary.Pkcs11Exception;
import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.security.CryptokiProvider;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;

public abstract class SignAsyncTask<P, T> extends CryptokiAsyncTask<P, T> {

  public SignAsyncTask(Activity activity, String message) {
    super(activity, message);
  }

  /**
   * Errors from applying the configuration or opening the session propagate, so each subclass
   * decides how to turn them into a task result.
   */
  protected void prepare(Profile profile) throws CryptokiException, Pkcs11Exception {
    Logger.debug(">>>>>> NAME: " + PreferencesManager.getDeviceName(getContext()));
    if (profile instanceof DeviceProfile) {
      DeviceProfile deviceProfile = (DeviceProfile) profile;
      deviceProfile.setDeviceConfiguration();
      try {
            Logger.debug("###### NAME: " + PreferencesManager.getDeviceName(getContext()));

        CryptokiProvider.getInstance().openSession(getContext());
      } catch (Exception e) {
        throw e;
      }
    } else if (profile instanceof NFCProfile) {
      NFCProfile nfcProfile = (NFCProfile) profile;
      // NFC profiles clear the stored reader configuration before applying their own, while device
      // profiles skip this reset.
      PreferencesManager.resetConfiguration(getContext());
      nfcProfile.setDeviceConfiguration();
      try {
        Logger.debug("@@@@@@ NAME: " + PreferencesManager.getDeviceName(getContext()));
        CryptokiProvider.getInstance().openSession(getContext());
      } catch (Exception e) {
        throw e;
      }
    }
  }
}
