package com.belvovio.ddna.controller.task;

import android.app.Activity;

import com.belvovio.ddna.model.Profile;

/**
 * Changes the PIN the way UnlockPinTask unlocks it: objects[0] is the Profile, objects[1] and
 * objects[2] the old and the new PIN, after the same preparation and serial number check.
 */
public class ChangePinTask extends UnlockPinTask {

  public ChangePinTask(Activity activity, String message) {
    super(activity, message);
  }

  @Override
  protected void apply(Profile profile, String oldPin, String newPin) throws Exception {
    profile.changePin(oldPin, newPin);
  }
}
