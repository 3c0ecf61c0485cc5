@file:JvmName("SerialNumberCheckUtils")

package com.belvovio.ddna.controller.utils

import android.content.Context

import com.belvovio.android.mwlibrary.Pkcs11Exception
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.security.CryptokiProvider
import com.belvovio.ddna.model.DDNAKeyBit4idProfile
import com.belvovio.ddna.model.DDNAKeyProfile
import com.belvovio.ddna.model.NFCProfile
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile

/**
 * Remote and DDNAKey profiles skip the serial check; every other profile type is checked.
 */
fun Profile.needToCheckSerialNumber(): Boolean {
    return when {
        this is RemoteProfile -> false

        this is DDNAKeyBit4idProfile -> false
        this is DDNAKeyProfile -> false
        else -> true
    }
}

@Throws(Pkcs11Exception::class, CryptokiException::class)
fun getActualSerialNumber(context: Context): String? {
    return CryptokiProvider.getInstance().getSerialNumber(context)
}


/**
 * @fun canProceed(profile: Profile, context: Context): Boolean
 * Use this method when you need to check if a profile can be used.
 * */
@Throws(CryptokiException::class)
fun canProceed(profile: Profile, context: Context): Boolean {
    if (!profile.needToCheckSerialNumber()) {
        return true
    }

    val actualSerialNumber = getActualSerialNumber(context)

    // A null serial on both sides counts as a match.
    return profile.getSerialNumber() == actualSerialNumber
}


/**
 * @fun canProceed(profile: Profile, context: Context, actualSerialNumber: String?): Boolean
 * Use this method **ONLY IF** you already have the actual serial number
 * */
fun canProceed(
    profile: Profile,
    context: Context,
    actualSerialNumber: String?
): Boolean {
    if (!profile.needToCheckSerialNumber()) {
        return true
    }
    // Non-NFC profiles without a serial always proceed.
    if(profile.getSerialNumber() == null) {
        // an NFC profile without serial cannot proceed if another NFC profile already owns this serial
        val matchingProfile =
            if (profile is NFCProfile) PrefUtils.loadProfiles()
                .find { it.getSerialNumber() != null && it.getSerialNumber() == actualSerialNumber && it is NFCProfile }
            else null
        return matchingProfile == null
    } else {
        // NFC profiles must match exactly. Other profiles always proceed, but on a mismatch they
        // take the new serial, lose the stored PIN, fall back to pin auth and are saved.
        return if(profile is NFCProfile) {
            profile.getSerialNumber() == actualSerialNumber
        } else{
            if (profile.getSerialNumber() != actualSerialNumber) {
                PrefUtils.removeStoredPin(profile.toString(), context)
                profile.setAuthMethod("pin")
                profile.setSerialNumber(actualSerialNumber)
                PrefUtils.saveProfile(profile)
            }

            true
        }
    }
}
