/*
 * Shows one profile's details and actions: its certificate list, PIN change and unlock,
 * certificate reload, graphic signature editing, deletion, and the find-me, locate and configure
 * actions for a paired Bluetooth device. The profile arrives as an intent extra in onCreate and is
 * reloaded from PrefUtils by name in onResume. Every action hands the current profile object on,
 * and the certificate adapter is given the new instance whenever it is replaced. Unlocking the PIN
 * either requests an OTP through a coroutine and SendOTPUseCase, or opens the PUK screen. Find-me
 * moves through a three-state status guarded by a Timer and a synchronized claim, so only one
 * melody run happens at a time.
 */
package com.belvovio.ddna.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.belvovio.ddna.Constants
import com.belvovio.ddna.CrashHandler
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.adapter.CertificateAdapter
import com.belvovio.ddna.controller.exception.DeviceException
import com.belvovio.ddna.controller.exception.ErrorMessageManager
import com.belvovio.ddna.controller.manager.BluetoothServiceManager
import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.controller.networking.EnvironmentSelector
import com.belvovio.ddna.controller.networking.models.TokenInfoModel
import com.belvovio.ddna.controller.security.BTReaderWrapper
import com.belvovio.ddna.controller.task.AsyncTaskResult
import com.belvovio.ddna.controller.task.CertificateTask
import com.belvovio.ddna.controller.task.CryptokiAsyncTask
import com.belvovio.ddna.controller.task.GetTokenInfoTask
import com.belvovio.ddna.controller.task.WaitForNFCTask
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.removeAllCookies
import com.belvovio.ddna.controller.utils.GraphicUtils
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.model.DDNAKeyBit4idProfile
import com.belvovio.ddna.model.NFCProfile
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity
import com.belvovio.ddna.view.map.MapActivity
import com.belvovio.ddna.view.resetpin.ResetPinActivity
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.repository.ResetPinRepositoryImpl
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository
import com.belvovio.ddna.view.resetpin.usecases.SendOTPUseCase
import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView

import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActionsActivity : NFCActivity() {

    /**
     * Created anew on each accepted startFindME and cancelled by doFindME. It stays uninitialized
     * until find-me is first started.
     */
    private lateinit var findMETimer: Timer
    /**
     * Reassigned in onResume and onActivityResult. Anything holding the old instance, such as
     * certificateAdapter, must be handed the new one.
     */
    lateinit var profile: Profile

    /**
     * Moves INACTIVE to ACTIVE when startFindME accepts a tap, then to SERVED once doFindME claims
     * the run, and back to INACTIVE only inside cancelFindME's UI-thread runnable.
     */
    private enum class FINDMESTATUS {
        INACTIVE, ACTIVE, SERVED
    }

    /**
     * Read on the UI thread and inside the synchronized doFindME. It is written on the UI thread,
     * in doFindME, and in cancelFindME's UI runnable.
     */
    private var findMERunningStatus = FINDMESTATUS.INACTIVE

    /**
     * Both animations are loaded near the end of onCreate and reused for every find-me run: rotate
     * while waiting, scale once the device is reached.
     */
    private lateinit var scaleAnimation: Animation
    private lateinit var rotateAnimation: Animation

    private lateinit var certificateAdapter: CertificateAdapter

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_actions)

        injectTabBar(R.id.bottom_navigation, true)

        // Setting profile title -> customized Header
        if (variant.contains("moict") || variant.contains("giuffre")) {
            setupHeader(false)
        }
        else {
            setupHeader(true)
        }

        // Requires a Profile under "SELECTED_PROFILE". A missing extras bundle or a value of
        // another type makes this line throw.
        profile = intent.extras!!["SELECTED_PROFILE"] as Profile

        // sendOTPUseCase is only ever assigned here. UnlockPin checks the same flag before
        // reaching sendOTP, so the lateinit is never read when the flag is off.
        if (ConfigurationManager.isResetPinWithOTPEnabled(this)) {
            val environmentSelector = EnvironmentSelector(profile.name)
            val env = environmentSelector.env
            // Any environment other than "loc" or "dev" falls through to production. For example,
            // env "dev" picks base_url_reset_pin_dev, and an empty or unknown env picks the prod
            // URL.
            val baseUrl = when (env) {
                "loc" -> getString(R.string.base_url_reset_pin_loc)
                "dev" -> getString(R.string.base_url_reset_pin_dev)
                else -> getString(R.string.base_url_reset_pin_prod)
            }
            val resetPinApiService = CustomHttpClient.getResetPinApiService(this, environmentSelector, baseUrl, true)
            val resetPinApiHelper = ResetPinApiHelper(resetPinApiService)
            val resetPinRepository: ResetPinRepository = ResetPinRepositoryImpl(resetPinApiHelper)
            sendOTPUseCase = SendOTPUseCase(resetPinRepository)
        }

        // There are four cases. With the toggle on, a DDNA key profile stored and this profile a
        // DDNAKeyBit4idProfile, the three device rows are shown and tinted. A stored key with
        // another profile type hides them. A stored key with a matching profile but the toggle off
        // changes nothing, so the layout's own visibility stands. No stored key hides them.
        if (PrefUtils.getToggleStatusFindMeYourSmartphone() && PrefUtils.getDDNAKeyProfile() != null && profile is DDNAKeyBit4idProfile) {
            findViewById<LinearLayout>(R.id.findMe).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.locateDevice).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ConfigureDevice).visibility = View.VISIBLE

            findViewById<ImageView>(R.id.locateDeviceImage).setColorFilter(resources.getColor(R.color.colorIconDevice))
            if(!variant.contains("giuffre"))
                // This tints the drawable itself with DST mode instead of the ImageView, and is
                // skipped for the variant whose find-me icon is swapped for on and off images
                // later.
                findViewById<ImageView>(R.id.findMeImage).drawable.setColorFilter(resources.getColor(R.color.colorIconDevice), PorterDuff.Mode.DST)
            findViewById<ImageView>(R.id.configureDeviceImage).setColorFilter(resources.getColor(R.color.colorIconDevice))

        }
        else if(PrefUtils.getDDNAKeyProfile() != null) {
            if (profile !is DDNAKeyBit4idProfile) {
                findViewById<LinearLayout>(R.id.findMe).visibility = View.GONE
                findViewById<LinearLayout>(R.id.locateDevice).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ConfigureDevice).visibility = View.GONE
            }
        }
        else {
            findViewById<LinearLayout>(R.id.findMe).visibility = View.GONE
            findViewById<LinearLayout>(R.id.locateDevice).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ConfigureDevice).visibility = View.GONE
        }

        if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(this)) {
            findViewById<LinearLayout>(R.id.createGraphicSignButton).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.graphicSignImage).setColorFilter(resources.getColor(R.color.colorIconDevice))
        }


        // startFindME ignores taps while a run is active. The locate row opens the map only if a
        // last location was stored.
        findViewById<LinearLayout>(R.id.findMe).setOnClickListener { view -> startFindME(view) }
        findViewById<LinearLayout>(R.id.locateDevice).setOnClickListener {
            if ( PrefUtils.getLastLocation() != null)
                openMapActivity()
            else
                showLastLocationNullAlertDialog()
        }
        findViewById<Button>(R.id.removeIdentity).setOnClickListener { removeProfile(profile) }

        // A NullPointerException here is swallowed. Only the "giuffre" variant reacts, putting the
        // profile text into the header. Any other exception is reported to CrashHandler and
        // logged.
        try {
            findViewById<TextView>(R.id.profile_description_textView).text = profile.toString()
            findViewById<ImageView>(R.id.profile_image).setImageDrawable(profile.icon)
        } catch (e: NullPointerException) {
            if (variant.contains("giuffre")) {

                setupHeaderTitle(profile.toString())
            }
        } catch (e: Exception) {
            CrashHandler.logException(e)
            Logger.error("ActionsProfileJSON", e.message!!)
        }

        certificateAdapter = CertificateAdapter(this, profile)
        val list = findViewById<ListView>(R.id.certificatesList)
        list.adapter = certificateAdapter

        // The position indexes into the activity's current profile.certificates, so this list must
        // hold the same certificates the adapter is showing.
        findViewById<ListView>(R.id.certificatesList).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, ShowDetailsActivity::class.java)
            intent.putExtra("certificate", profile.certificates[position] as Serializable?)
            startActivity(intent)
        }

        // The list height is recomputed from its children. showCertificateList repeats this after
        // every reload, because the item count can change.
        GraphicUtils.setListViewHeightBasedOnChildren(findViewById(R.id.certificatesList))

        findViewById<StickyScrollView>(R.id.contentScrollView).smoothScrollTo(0, 0)

        findViewById<ImageView>(R.id.changePinImage).setColorFilter(resources.getColor(R.color.colorIconDevice))
        findViewById<ImageView>(R.id.unlockPinImage).setColorFilter(resources.getColor(R.color.colorIconDevice))
        findViewById<ImageView>(R.id.refreshCertImage).setColorFilter(resources.getColor(R.color.colorIconDevice))

        // An empty certificate list hides the list container and shows the "no certificate" label
        // instead. updateUiList applies the same rule after reloads.
        val isCertificateListNotEmpty = profile.certificates.size > 0
        findViewById<LinearLayout>(R.id.certificate_list_layout).visibility = if (isCertificateListNotEmpty) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.noCertificateLabel).visibility = if (isCertificateListNotEmpty) View.GONE else View.VISIBLE

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.findme_rotate)
        scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.findme_scale)

        // The Unlock PIN row is hidden entirely when the configuration says not to show it.
        // UnlockPin can then only be reached from elsewhere.
        if (!ConfigurationManager.mustShowUnlockPin(this)) {
            findViewById<LinearLayout>(R.id.UnlockPIN).visibility = View.GONE
        }

        initializeProgressDialog()
        // The progress dialog is created first, so pd is initialized before any OTP request can
        // show it.
        checkWebUnlockAndPinLocked()


    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {

        super.onResume()

        // The profile is reloaded by name so that changes saved by other screens show here. The
        // adapter receives the fresh instance, because the old one is no longer updated.
        profile = PrefUtils.getProfile(profile.name)
        certificateAdapter.profile = profile
    }

    /**
     * A RemoteProfile with both flags known needs nothing. A RemoteProfile with either flag null
     * fetches them asynchronously. Any other profile gets webUnlock false and pinLocked defaulted,
     * then is saved.
     */
    private fun checkWebUnlockAndPinLocked(){
        if(profile is RemoteProfile && profile.webUnlock != null && profile.pinLocked != null)
            return
        else if( profile is RemoteProfile) {
            getTokenInfo()
        }
        else{
            profile.webUnlock = false
            // An existing value is kept: null becomes false, and true stays true.
            profile.pinLocked = if(profile.pinLocked != null) profile.pinLocked else false
            PrefUtils.saveProfile(profile)
        }

    }

    /**
     * On success the result is stored on the profile and persisted. For example, pin_counter 0
     * gives pinLocked true, and pin_counter 3 gives false. On error only a message is shown and
     * nothing is saved, so the flags stay null and the next onCreate asks again.
     */
    private fun getTokenInfo() {
        val getTokenInfoTask = GetTokenInfoTask(this, getString(R.string.waiting))
        getTokenInfoTask.setTaskCompletedListener(object : CryptokiAsyncTask.OnTaskCompletedListener<TokenInfoModel>{
            override fun taskCompleted(result: AsyncTaskResult<TokenInfoModel>){
                if (result.exception != null) {
                    showMessage(result.exception.message, true)
                } else {
                    profile.webUnlock = result.value.webunlock
                    profile.pinLocked = result.value.pin_counter == 0
                    PrefUtils.saveProfile(profile)
                }
            }
        })
        getTokenInfoTask.execute(profile)
    }

    /**
     * The adapter is synced in onStart as well as onResume, so it holds the current profile
     * whichever callback runs first.
     */
    override fun onStart() {

        super.onStart()

        certificateAdapter.profile = profile
    }

    /**
     * Deletion happens only on confirm. The stored PIN is removed under the key
     * profile.toString(), and when no profiles remain the app is flagged to run configuration
     * again. If PrefUtils.removeProfile returns false, the screen stays open with an error
     * message.
     */
    private fun removeProfile(profile: Profile) {

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.warning))
        builder.setMessage(getString(R.string.confirm_profile_deletion))
        builder.setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
            if (PrefUtils.removeProfile(profile)) {
                PrefUtils.removeStoredPin(profile.toString(), this)
                if (!PrefUtils.hasProfiles())
                    PrefUtils.setShouldConfigure(true)

                // go back to login page
                if (variant.contains("moict")) {
                    // For this variant, cookies are cleared, the login activity is opened and the
                    // whole task is finished. Other variants only close this screen.
                    removeAllCookies()
                    goToLoginActivity(10003)
                    finishAffinity()
                } else {
                    showMessage(getString(R.string.profile_deleted), false)
                    finish()
                }
            } else
                showMessage(getString(R.string.profile_deleting_error), true)
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.cancel_button)) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    fun goToCreateGraphicSign(v: View) {
        val intent = Intent(this, CreatePDFGraphicSignatureActivity::class.java)
        intent.putExtra("SELECTED_PROFILE", profile as Serializable)
        // Request code CUSTOMIZE_GRAPHIC_SIGN ties this launch to onActivityResult, which expects the result to
        // carry a Profile under "profile".
        startActivityForResult(intent, Constants.CUSTOMIZE_GRAPHIC_SIGN)
    }

    /**
     * The profile is only replaced for a successful CUSTOMIZE_GRAPHIC_SIGN result, and an OK
     * result must carry an intent with extras. Android delivers this before onResume, which then
     * reloads the profile by name from PrefUtils.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.CUSTOMIZE_GRAPHIC_SIGN && resultCode == RESULT_OK) {
            profile = data!!.extras!!["profile"] as Profile
        }
    }


    /**
     * Takes a View so it can be bound as an onClick handler from the layout, like the other public
     * actions here.
     */
    fun ChangePin(v: View) {
        val intent = Intent(this, ProfileChangePINActivity::class.java)
        intent.putExtra("SELECTED_PROFILE", profile as Serializable)
        startActivity(intent)
    }

    /**
     * The OTP path needs three things: the OTP reset configuration, a RemoteProfile and webUnlock
     * exactly true. A null or false webUnlock, or any other profile type, goes to the PUK screen.
     */
    fun UnlockPin(v: View) {

        if(ConfigurationManager.isResetPinWithOTPEnabled(this)) {
            if(profile is RemoteProfile && (profile as RemoteProfile).webUnlock == true) {
                sendOTP()
                return
            }
        }
        goToUnlockPinWithPUK()
    }

    private lateinit var sendOTPUseCase: SendOTPUseCase


    private lateinit var pd: CustomProgressDialog;

    /**
     * The dialog cannot be cancelled by touch or back, so it stays up until sendOTP calls
     * hideProgressDialog.
     */
    private fun initializeProgressDialog() {
        pd = CustomProgressDialog(this)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage(getString(R.string.requesting_otp))
        pd.setCancelable(false)
    }

    /**
     * Posts to the UI thread so that sendOTP can call it from its IO coroutine.
     */
    private fun showProgressDialog() {
        runOnUiThread {
            pd.show()
        }
    }

    public fun hideProgressDialog() {
        runOnUiThread {
            pd.dismiss()
        }
    }

    /**
     * Each call builds its own Job and scope, and the request runs on Dispatchers.IO. The dialog
     * is hidden before the result is examined. A status of "success" or HTTP 429 (too many
     * requests) opens the reset screen, and anything else shows an error message.
     */
    private fun sendOTP(){

        showProgressDialog()
        val job = Job()
        val coroutineScope = CoroutineScope(job)
        coroutineScope.launch{
            withContext(Dispatchers.IO + job){
                // Only the first "loc:" prefix and then the first "dev:" prefix are removed. For
                // example, "dev:abc" becomes "abc", and "abc" is unchanged.
                var cn = (profile as RemoteProfile).name.replaceFirst("loc:","").replaceFirst("dev:","")
                val sendOTPResult = sendOTPUseCase.invoke(requestBody = SendOTPBodyRequest(
                    cn,
                    (profile as RemoteProfile).password
                )
                )
                hideProgressDialog()
                if (sendOTPResult.status == "success") {
                    goToResetPinWithOTP()
                }else if (sendOTPResult.code == 429 ){
                    goToResetPinWithOTP()
                    return@withContext
                }else{
                    // A null or blank server message falls back to the generic unknown-error text.
                    showMessage(sendOTPResult.message?.let {
                        if (it.isNotBlank())
                            it
                        else
                            getString(R.string.cryptoki_unknown_error)
                    } ?: getString(R.string.cryptoki_unknown_error), true)
                }
            }
        }
    }

    /**
     * Public and started from sendOTP's IO coroutine. It passes the current profile to
     * ResetPinActivity.
     */
    fun goToResetPinWithOTP(){
        val intent = Intent(this, ResetPinActivity::class.java)
        intent.putExtra("SELECTED_PROFILE", profile as Serializable)
        startActivity(intent)
    }

    private fun goToUnlockPinWithPUK(){

        val intent = Intent(this, ProfileUnlockPINActivity::class.java)
        intent.putExtra("SELECTED_PROFILE", profile as Serializable)
        startActivity(intent)
    }


    /**
     * The listener saves and redraws the same profile object that was passed to execute, so
     * whatever the task changed on it is what gets persisted. A JSONParserException shows a coded
     * error and saves nothing. Any other error still saves, refreshes and clears shouldConfigure
     * before showing its message.
     */
    fun performReloadCertificates(loadingMessage: String) {

        val certificateTask = CertificateTask(this, loadingMessage)
        certificateTask.setTaskCompletedListener(object : CryptokiAsyncTask.OnTaskCompletedListener<Boolean>{
            override fun taskCompleted(result: AsyncTaskResult<Boolean>) {

                // For an NFC profile the NFC session is torn down first, whether the task
                // succeeded or failed.
                if (profile is NFCProfile)
                    tearDown()
                hideNavigationBar()

                if (result.exception != null) {
                    val exception = result.exception
                    if (exception is JSONParser.JSONParserException)
                        ErrorMessageManager.showError(this@ProfileActionsActivity, exception.code)
                    else {
                        PrefUtils.saveProfile(profile)
                        certificateAdapter.notifyDataSetChanged()
                        updateUiList()
                        PrefUtils.setShouldConfigure(false)
                        showMessage(exception.message, true)
                    }
                } else {
                    PrefUtils.saveProfile(profile)
                    certificateAdapter.notifyDataSetChanged()
                    updateUiList()
                }
            }
        })
        certificateTask.execute(profile)


    }

    /**
     * An NFC profile must first have a card detected. If none is detected, nothing is reloaded.
     * Other profiles reload straight away with the generic waiting message.
     */
    fun ReloadCertificates(v: View) {
        if (profile is NFCProfile) {
            val waitForNFCTask = WaitForNFCTask(this)
            waitForNFCTask.setSmartcardDetectedListener(object : WaitForNFCTask.OnSmartcardDetectedListener(){
                override fun onSmartcardDetected(cardDetected: Boolean) {
                    if (cardDetected) {
                        performReloadCertificates(getString(R.string.nfc_operation_loading))
                    }
                }
            })
            waitForNFCTask.execute()
        }
        else {
            performReloadCertificates(getString(R.string.waiting))
        }
    }

    /**
     * Applies the same empty or non-empty rule as onCreate after each reload.
     */
    private fun updateUiList() {
        val haveAnyCertificate = profile.certificates.size > 0
         if(haveAnyCertificate)
             showCertificateList()
         else
             showCertificateEmptyList()
    }

    /**
     * The list height is recomputed because the certificate count may have changed since onCreate.
     */
    private fun showCertificateList(){
        findViewById<LinearLayout>(R.id.certificate_list_layout).visibility = View.VISIBLE
        GraphicUtils.setListViewHeightBasedOnChildren(findViewById(R.id.certificatesList))
        findViewById<TextView>(R.id.noCertificateLabel).visibility = View.GONE
    }

    private fun showCertificateEmptyList(){
        findViewById<LinearLayout>(R.id.certificate_list_layout).visibility = View.GONE
        findViewById<TextView>(R.id.noCertificateLabel).visibility = View.VISIBLE
    }


    fun ConfigureDevice(v: View) {
        startActivity(Intent(this, DeviceConfigurationActivity::class.java))
    }


    /**
     * Scans only while a current profile exists, and otherwise makes sure scanning is stopped.
     * doFindME calls it in its finally block on devices below API 26.
     */
    private fun startBluetoothScan() {
        if (PrefUtils.getCurrentProfile() != null) {
            BluetoothServiceManager.getInstance().startScan(this)
            runOnUiThread {  }
        } else {
            BluetoothServiceManager.getInstance().stopScan(this)
        }
    }

    /**
     * Stops scanning while doFindME talks to the device on devices below API 26.
     */
    private fun stopBluetoothScan() {
        BluetoothServiceManager.getInstance().stopScan(this)
        if (findMERunningStatus == FINDMESTATUS.INACTIVE)
            runOnUiThread {  }
    }

    /**
     * A tap is accepted only when the status is INACTIVE. With a bonded device the run starts at
     * once. With none, the timer only restores the idle state after Constants.FINDME_TIMEOUT
     * milliseconds, and no melody is played.
     */
    private fun startFindME(view: View) {
        if (FINDMESTATUS.INACTIVE != findMERunningStatus)
            return

        if(!variant.contains("giuffre")){
            findViewById<ImageView>(R.id.findMeImage).startAnimation(rotateAnimation)
        }else{
            val resName  = "progressBarFindMe"
            // The progress bar is looked up by resource name at runtime, not through R.id. The
            // same lookup is repeated in doFindME and cancelFindME.
            val resID = resources.getIdentifier(resName, "id", packageName)
            findViewById<ProgressBar>(resID).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.findMeImage).visibility = View.GONE
        }
        findMERunningStatus = FINDMESTATUS.ACTIVE
        findMETimer = Timer()
        if (BluetoothServiceManager.getInstance().bondedDevice != null) {
            doFindME()
        } else {
            // no bonded device: give up after a timeout
            findMETimer.schedule(object : TimerTask() {
                override fun run() {
                    cancelFindME()
                }
            }, Constants.FINDME_TIMEOUT.toLong())
        }
    }

    /**
     * The status check and the switch to SERVED run under the activity's lock, so only one caller
     * claims a run. Cancelling the timer keeps a pending timeout from resetting the UI in the
     * middle of the melody.
     */
    @Synchronized
    private fun doFindME() {
        if (findMERunningStatus != FINDMESTATUS.ACTIVE)
            return

        findMERunningStatus = FINDMESTATUS.SERVED
        findMETimer.cancel()

        // The device work runs on a separate thread, and UI changes are posted back with
        // runOnUiThread. The finally block always ends the run through cancelFindME, even after a
        // DeviceException or when no bonded device is found any more.
        Thread {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                stopBluetoothScan()
            try {
                val bondedDevice = BluetoothServiceManager.getInstance().bondedDevice
                if (bondedDevice != null) {
                    val findMeMelody = PrefUtils.getFindMeMelody()
                    val wrapper = BTReaderWrapper(bondedDevice)
                    wrapper.connect()
                    runOnUiThread {
                        if(!variant.contains("giuffre")){
                            findViewById<ImageView>(R.id.findMeImage).clearAnimation()
                            findViewById<ImageView>(R.id.findMeImage).setImageResource(R.drawable.drawable_circle_findme)
                            findViewById<ImageView>(R.id.findMeImage).startAnimation(scaleAnimation)
                        }else{
                            val resName  = "progressBarFindMe"
                            val resID = resources.getIdentifier(resName, "id", packageName)
                            findViewById<ProgressBar>(resID).visibility = View.GONE

                            findViewById<ImageView>(R.id.findMeImage).setImageResource(R.drawable.ic_find_me_giuffre_on)
                            findViewById<ImageView>(R.id.findMeImage).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.findMeImage).startAnimation(scaleAnimation)
                        }
                    }
                    wrapper.setMelody(findMeMelody.deviceMelody, true, true, true)
                }
            }
            catch (e: DeviceException) {
                e.printStackTrace()
            }
            finally {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    startBluetoothScan()
                cancelFindME()
            }
        }.start()
    }

    /**
     * Status returns to INACTIVE inside the UI runnable, so a new startFindME is accepted only
     * after the icon has been restored. The vibrate(long[], -1) pattern plays once: wait 200 ms,
     * vibrate 100, pause 500, vibrate 200, pause 100.
     */
    private fun cancelFindME() {

        runOnUiThread {
            if(!variant.contains("giuffre")){
                findViewById<ImageView>(R.id.findMeImage).clearAnimation()
                findViewById<ImageView>(R.id.findMeImage).setImageResource(R.drawable.ic_findme)
            }else{
                findViewById<ImageView>(R.id.findMeImage).clearAnimation()

                val resName  = "progressBarFindMe"
                val resID = resources.getIdentifier(resName, "id", packageName)
                findViewById<ProgressBar>(resID).visibility = View.GONE

                findViewById<ImageView>(R.id.findMeImage).setImageResource(R.drawable.ic_find_me_giuffre_off)
                findViewById<ImageView>(R.id.findMeImage).visibility = View.VISIBLE
            }
            findMERunningStatus = FINDMESTATUS.INACTIVE
            val vibratorService = getSystemService(VIBRATOR_SERVICE) as Vibrator
            val milliSeconds = longArrayOf(200L, 100L, 500L, 200L, 100L)
            vibratorService.vibrate(milliSeconds, -1)
        }
    }

    /**
     * Shown by the locate row when PrefUtils has no last location, in place of opening the map.
     */
    private fun showLastLocationNullAlertDialog(){

        val alertDialog = AlertDialog.Builder(this@ProfileActionsActivity)
        alertDialog.setTitle(R.string.info)
            .setMessage(R.string.no_last_position_available_message)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Opens MapActivity without extras, and only after the locate row has found a stored last
     * location.
     */
    private fun openMapActivity(){
        val mapActivityIntent = Intent(this, MapActivity::class.java)
        startActivity(mapActivityIntent)
    }


}
