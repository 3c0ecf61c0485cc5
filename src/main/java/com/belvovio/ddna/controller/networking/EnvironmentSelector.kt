/*
 * Resolves the server base URL and endpoint URLs for one user from a username that may carry an
 * environment prefix. The constructor reads configuration through the application context, strips
 * a case-insensitive loc: or dev: prefix, records the environment in env, and fills the urls map;
 * get then looks up a finished URL by one of the public key names. Usernames containing @ count as
 * crypto-wallet accounts and, when the alternative server is enabled, use the alternative host for
 * the chosen environment.
 */
package com.belvovio.ddna.controller.networking

import com.belvovio.ddna.Bit4Application
import com.belvovio.ddna.controller.utils.ConfigurationManager

import java.util.HashMap

class EnvironmentSelector(username: String) {
    /**
     * Holds the username without its environment prefix once init has run.
     */
    var username: String = username
        private set

    /**
     * Starts at the production value and is replaced for loc or dev usernames.
     */
    var isamServerUrl: String


    /**
     * These public names are the keys into urls that callers pass to get; the private path
     * constants below are never used as keys.
     */
    val verifyPIN = "verifyPIN"
    val changePIN = "changePIN"
    val unlockPIN = "unlockPIN"
    val signRSA = "signRSA"
    val decryptRSA = "decryptRSA"
    val getObjectsRSA = "getObjectsRSA"
    val getTokenInfo = "getTokenInfo"
    val generateOtp = "generateOtp"
    private val VerifyPINURL =  "/verify_pin"
    private val ChangePINURL = "/change_pin"
    private val UnlockPINURL = "/unlock_pin"
    private val SignRSAURL = "/sign_rsa"
    private val DecryptRSAURL = "/decrypt_rsa"
    private val GetObjectsRSAURL = "/get_objects"
    private val GetTokenInfo = "/token_info"
    private val GenerateOtp = "/generate_otp"

    private val GetCertificatesForECC = "/certificates"
    private val ChangePinForECC = "/changepin"
    private val UnlockPinForECC = "/unlockpin"

    private var server_url: String

    private val urls = HashMap<String, String>()
    /**
     * Null means production; otherwise "loc" or "dev", which CustomHttpClient reads when choosing
     * certificates.
     */
    var env: String? = null

    init {

        // isCryptoWalletAccount runs before the prefix is stripped, which does not change its
        // answer because it only looks for @.
        server_url = if (ConfigurationManager.isAlternativeServerEnabled(Bit4Application.getAppContext()) && isCryptoWalletAccount()) {
            ConfigurationManager.getAlternativeUanatacaProdServer(Bit4Application.getAppContext())
        } else {
            ConfigurationManager.getProdServer(Bit4Application.getAppContext())
        }
        isamServerUrl = ConfigurationManager.getIsamProdServer(Bit4Application.getAppContext())

        // Example: "DEV:user@host" gives username "user@host", env "dev" and the dev server; (?i)
        // matches the prefix in any case and replaceFirst removes only that first occurrence.
        if (username.lowercase().startsWith("loc:")) {
            this.username = username.replaceFirst("(?i)loc:".toRegex(), "")
            server_url = if (ConfigurationManager.isAlternativeServerEnabled(Bit4Application.getAppContext()) && isCryptoWalletAccount()) {
                ConfigurationManager.getAlternativeUanatacaLocServer(Bit4Application.getAppContext())
            } else {
                ConfigurationManager.getLocServer(Bit4Application.getAppContext())
            }

            isamServerUrl = ConfigurationManager.getIsamLocServer(Bit4Application.getAppContext())
            env = "loc"
        } else if (username.lowercase().startsWith("dev:")) {
            this.username = username.replaceFirst("(?i)dev:".toRegex(), "")
            server_url = if (ConfigurationManager.isAlternativeServerEnabled(Bit4Application.getAppContext()) && isCryptoWalletAccount()) {
                ConfigurationManager.getAlternativeUanatacaDevServer(Bit4Application.getAppContext())
            } else {
                ConfigurationManager.getDevServer(Bit4Application.getAppContext())
            }

            isamServerUrl = ConfigurationManager.getIsamDevServer(Bit4Application.getAppContext())
            env = "dev"
        } else {
            env = null
        }

        // With ECC signing configured, three keys point to ECC paths instead of the RSA ones, so
        // callers use the same key either way.
        if (ConfigurationManager.isECCSignSupported(Bit4Application.getAppContext())) {
            urls[getObjectsRSA] = server_url + GetCertificatesForECC
            urls[changePIN] = server_url + ChangePinForECC
            urls[unlockPIN] = server_url + UnlockPinForECC
        } else {
            urls[getObjectsRSA] = server_url + GetObjectsRSAURL
            urls[changePIN] = server_url + ChangePINURL
            urls[unlockPIN] = server_url + UnlockPINURL
        }

        urls[verifyPIN] = server_url + VerifyPINURL
        urls[signRSA] = server_url + SignRSAURL
        urls[decryptRSA] = server_url + DecryptRSAURL
        urls[getTokenInfo] = server_url + GetTokenInfo
        urls[generateOtp] = server_url + GenerateOtp
    }

    fun isCryptoWalletAccount(): Boolean {
        return username.contains("@")
    }

    /**
     * Returns null for any key that init did not fill.
     */
    operator fun get(key: String): String? {
        return urls[key]
    }
}
