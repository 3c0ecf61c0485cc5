/*
 * Implements Profile for an NFC token, passing PIN changes, unlocking, certificate loading and
 * signing to the CryptokiProvider singleton. Profiles compare and hash by name alone. toString
 * also returns the name, which is handed to PrefUtils.storePin. The PIN rules and their
 * description depend on the build flavor. signBuffer pushes the stored pin into the provider
 * before signing, and on a Cryptoki or PKCS#11 failure it restores oldAuthMethod and saves the
 * profile.
 */
package com.belvovio.ddna.model

import android.content.Intent
import android.graphics.drawable.Drawable
import com.belvovio.android.mwlibrary.Pkcs11Exception
import com.belvovio.android.scardlibrary.manager.PreferencesManager
import com.belvovio.bit4signtool.models.CryptokiCertificate
import com.belvovio.ddna.Bit4Application
import com.belvovio.ddna.BuildConfig
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.security.CryptokiProvider
import com.belvovio.ddna.controller.security.SignatureAlgorithms
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.digitsign.Utils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.LinkedList

class NFCProfile : Profile {

    constructor(name: String, pin: String) : super(name) {
        this.pin = pin
    }
    @Throws(JSONException::class, IOException::class, ClassNotFoundException::class)
    constructor(json: JSONObject) : super(json)

    /**
     * Only name counts, so two profiles with the same name but different PINs are equal, and
     * hashCode agrees with this.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is NFCProfile) {
            other.name == this.name
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return name
    }

    override fun getIcon(): Drawable {
        return Bit4Application.getAppContext().getDrawable(R.drawable.nfc_icon)!!
    }

    /**
     * Stores this profile's device choice through PreferencesManager as an Intent whose extras
     * carry the device type and name.
     */
    fun setDeviceConfiguration() {
        val config = Intent()
        config.putExtra("device_type", 2)
        config.putExtra("device_name", "NFC")
        PreferencesManager.saveConfiguration(Bit4Application.getAppContext(), config)
    }

    override fun validatePin(pin: String?): Boolean {
        // Applies to any flavor whose name contains caymansegov: the PIN must be digits only with
        // length 4 to 16, so "1234" passes while "12a4" and a 17-digit PIN fail. Other flavors
        // accept any PIN of at least 4 characters. In both branches a null PIN throws
        // NullPointerException because of !!.
        return if (BuildConfig.FLAVOR.contains("caymansegov")) { // 4 <= x < 17 integers
            var isOnlyDigits = true

            for (i in 0 until pin!!.length) {
                val currChar = pin.substring(i, i + 1)
                if (!"0123456789".contains(currChar.lowercase())) {
                    isOnlyDigits = false
                }
            }

            if ( (4 <= pin.length && pin.length < 17) && isOnlyDigits) {
                true
            } else {
                false
            }
        }else {
            if (pin!!.length < 4) {
                false
            } else {
                true
            }
        }
    }

    override fun pinConstraintsDescription(): String {
        // Matches only a flavor equal to caymansegov, ignoring case, and looks up the string
        // resource by name at runtime.
        return if (BuildConfig.FLAVOR.equals("caymansegov", true)) { // 4 <= x < 17 integers
            val id = Bit4Application.getAppContext().resources.getIdentifier(
                    "pinConstraintsCaymansEGov", "string", Bit4Application.getAppContext().packageName)
             Bit4Application.getAppContext().getString(id)
        }else {
            Bit4Application.getAppContext().getString(R.string.bluetooth_pin_constraints)
        }
    }

    override fun changePin(oldValue: String?, newValue: String?): Boolean {
        // Returns true whenever the provider call returns without throwing.
        CryptokiProvider.getInstance().changePin(Bit4Application.getAppContext(), oldValue, newValue)
        return true
    }

    override fun unlockPin(puk: String?, pin: String?): Boolean {
        CryptokiProvider.getInstance().unlockPin(Bit4Application.getAppContext(), puk, pin)
        return true
    }

    override fun signBuffer(bufferToSign: ByteArray?, ckaId: ByteArray?, algorithm: SignatureAlgorithms): Utils.SignCallbackResult {
        return try {
            val provider = CryptokiProvider.getInstance()
            provider.setPin(pin)
            val signature = provider.sign(bufferToSign, ckaId, algorithm)
            // The PIN is saved for later operations only when authMethod is "touch".
            if (authMethod == "touch") { //Saving Pin for further operations
                PrefUtils.storePin(toString(), pin, Bit4Application.getAppContext())
            }

            // On success the message is empty, the code is 0 and the length is the signature's
            // size.
            Utils.SignCallbackResult("", 0, signature, signature.size)
        } catch (ex: CryptokiException) {
            // Rolls authMethod back to oldAuthMethod and saves the profile, then reports the
            // exception message and error code.
            authMethod = oldAuthMethod
            PrefUtils.saveProfile(this)
            Utils.SignCallbackResult(ex.message, ex.errorCode.toInt())
        }catch (ex: Pkcs11Exception) {
            authMethod = oldAuthMethod
            PrefUtils.saveProfile(this)
            // Converts the PKCS#11 ckr through CryptokiException to get the same error code form.
            Utils.SignCallbackResult(ex.message, CryptokiException(ex.ckr).errorCode.toInt())
        }
    }

    @Throws(CryptokiException::class)
    override fun reloadCertificates() {
        // Empties the old list in place, so anything still holding it sees it cleared. It is then
        // replaced by a new LinkedList of the provider's certificates for the current pin.
        certificates?.clear()
        val certificates = CryptokiProvider.getInstance().
                getCertificates(Bit4Application.getAppContext(), pin)
        this.certificates = LinkedList(certificates.toList())
    }

    @Throws(CryptokiException::class)
    public override fun getAuthCertificate(): CryptokiCertificate? {
        return super.getAuthCertificate()
    }

    @Throws(CryptokiException::class)
    public override fun getSignCertificate(): CryptokiCertificate? {
        return super.getSignCertificate()
    }

}
