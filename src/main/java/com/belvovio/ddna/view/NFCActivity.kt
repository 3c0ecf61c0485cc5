/*
 * Base activity that lets a subclass wait for one NFC tag. waitForTag stores a single listener and
 * checks that the NFC adapter is on. It then sets up the PKCS#11 middleware for the current
 * profile and shows a modal wait dialog. The activity is itself the NfcDiscoverListener: it passes
 * the first discovered tag to the stored listener, dismisses the dialog and clears the listener.
 * Refusal, cancel and a disabled adapter are reported by calling onTagDiscovered with null.
 * tearDown releases the middleware and clears the initialized flag; it runs on every resume and on
 * a finishing pause.
 */
package com.belvovio.ddna.view

import android.content.DialogInterface
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.belvovio.android.mwlibrary.JPkcs11
import com.belvovio.android.mwlibrary.Pkcs11Factory
import com.belvovio.android.scardlibrary.NfcDiscoverListener
import com.belvovio.android.scardlibrary.manager.NfcDeviceManager
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.model.NFCProfile
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

abstract class NFCActivity: TaskActivity(), NfcDiscoverListener {

    /**
     * Created anew by each initializeJpkcs11, and tearDown acts on whichever instance is current.
     */
    private var jPkcs11: JPkcs11? = null

    protected var _pd: CustomProgressDialog? = null

    protected var lock: Lock = ReentrantLock()
    protected var ready = lock.newCondition()
    /**
     * Set once the middleware is initialized for a wait and cleared by tearDown; while it is true,
     * further waitForTag calls are refused.
     */
    private var pkcs11Initialized = false
    private var nfcDialog: AlertDialog? = null
    @get:JvmName("isCardPresent")
    var cardPresent : Boolean = false

    /**
     * The single pending caller; null means no wait is in progress, and each path that answers it
     * resets it to null.
     */
    private var nfcTagListener: NfcDiscoverListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the configuration enables NFC profiles, any session left in NfcDeviceManager is
        // torn down before the activity is used.
        if(ConfigurationManager.getNFCProfileSupport(this@NFCActivity)) {
            NfcDeviceManager.tearDown()
        }

    }

    fun waitForTag(listener: NfcDiscoverListener) {

        nfcTagListener = listener

        // With the adapter off, the caller gets null on the UI thread at once, then a dialog
        // offers the system NFC settings; the wait does not resume after the user returns.
        if (!NfcAdapter.getDefaultAdapter(this).isEnabled) {

            runOnUiThread {

                nfcTagListener?.onTagDiscovered(null)
                nfcTagListener = null

                val alertDialog = AlertDialog.Builder(this@NFCActivity).apply{
                    setTitle(R.string.warning)
                    setMessage(getString(R.string.nfc_request_turnon))
                    setPositiveButton(R.string.enable) { _, _ ->
                        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                    }
                    setNegativeButton(R.string.cancel) { _, _ ->

                    }
                }
                alertDialog.show()
            }

        } else {
            startWaitingForNFC()
        }
    }

    private fun startWaitingForNFC() {
        // The condition reduces to "the wait dialog exists and is showing, or the middleware is
        // already initialized"; either way a wait is under way, so the new caller gets null.
        if (nfcDialog != null && !(nfcDialog != null && !nfcDialog!!.isShowing) || pkcs11Initialized) {

            nfcTagListener?.onTagDiscovered(null)
            nfcTagListener = null
        }
        else {
            // Runs on the calling thread before the UI work is posted; the flag is set even if
            // initialize threw, because that exception is caught inside.
            initializeJpkcs11()
            pkcs11Initialized = true
            runOnUiThread {
                // The dialog is built once and reused for later waits.
                if (nfcDialog == null){
                    createNfcDialog()
                }
                nfcDialog?.setCanceledOnTouchOutside(false)
                nfcDialog?.show()
            }

        }
    }

    /**
     * Tags that arrive with no pending listener are ignored; the dialog is dismissed only after
     * the listener has handled the tag.
     */
    override fun onTagDiscovered(tag: Tag) {
        nfcTagListener?.let {
            it.onTagDiscovered(tag)
            nfcDialog?.dismiss()
            nfcTagListener = null
        }
    }

    /**
     * Removal is forwarded without clearing the listener, so it can follow a discovery.
     */
    override fun onTagRemoved(tag: Tag) {
        cardPresent = false
        nfcTagListener?.onTagRemoved(tag)
    }

    private fun createNfcDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.wait_for_nfc_dialog, null))
        // Cancel reports null to the pending caller; the negative button closes the dialog itself.
        builder.setMessage(getString(R.string.put_back_card_nfc)).setNegativeButton(getString(R.string.cancel)) { _: DialogInterface, _: Int ->
            nfcTagListener?.let{
                it.onTagDiscovered(null)
                nfcTagListener = null
            }
        }

        nfcDialog = builder.create()
    }

    override fun onResume() {
        super.onResume()
        // Releases the middleware on every resume, so the next waitForTag starts uninitialized.
        tearDown()
    }

    private fun configureEmptyNFCProfileConfiguration() {
        val nfcProfile = NFCProfile("NFC", "")
        nfcProfile.setDeviceConfiguration()
    }

    /**
     * Takes the device configuration from the current profile when it is an NFCProfile, otherwise
     * from a fallback NFCProfile; this must happen before the factory creates the instance.
     */
    private fun initializeJpkcs11() {
        val currentProfile = PrefUtils.getCurrentProfile()

        if(currentProfile is NFCProfile) {
            currentProfile.setDeviceConfiguration()
        }
        else {
            configureEmptyNFCProfileConfiguration()
        }
        //START JPkcs11
        jPkcs11 = Pkcs11Factory.CreateJPkcs11(this)
        try {
            // The thread is attached before initialize; exceptions are printed and swallowed, and
            // jPkcs11 stays set.
            jPkcs11?.AttachToCurrentThread()
            jPkcs11?.initialize()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only a finishing activity releases resources on pause; an activity that is merely paused
        // keeps them until the next resume.
        if(isFinishing) {
            tearDown()
        }
    }

    fun tearDown() {
        // Does nothing when no instance was created; pkcs11Initialized is cleared even if the
        // release threw.
        jPkcs11?.let { jPkcs11 ->
            try {
                jPkcs11.AttachToCurrentThread()
                jPkcs11.tearDown()
                if(ConfigurationManager.getNFCProfileSupport(this)) {
                    NfcDeviceManager.tearDown()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            pkcs11Initialized = false
        }
    }

}
