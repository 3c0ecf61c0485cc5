/*
 * Runs a persisted background job that reloads stored profiles when automatic certificate updates
 * are enabled, but only profiles holding a certificate close to expiry, and then saves them again.
 * The companion's schedule and cancel share one job id, so scheduling again replaces the pending
 * job and cancel removes it. onStartJob launches the work in a coroutine and reports the job
 * finished from that coroutine's completion handler, while onStopJob cancels the shared Job. A
 * failure on one profile becomes a user notification through createAndShowNotification, and the
 * loop goes on with the next profile.
 */
package com.belvovio.ddna.controller.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import androidx.core.app.NotificationCompat

import com.belvovio.ddna.R
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.exception.ErrorMessageManager
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.SignCloudServerUtils
import com.belvovio.ddna.model.MinilectorBlueProfile
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile

import java.util.ConcurrentModificationException
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UpdateCertificatesService() : JobService(), CoroutineScope {

    companion object Scheduler {
        private const val NOTIFICATION_CHANNEL_ID = "AUTO UPDATE CERTIFICATES"
        private const val NOTIFICATION_CHANNEL_NAME = "Auto Update Certificates"
        /**
         * JobScheduler identifies the job by this id, so schedule replaces any pending job rather
         * than adding a second one, and cancel can find it.
         */
        private var serviceId = 8989

        fun schedule(context: Context) {
            val scheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

            val serviceComponent = ComponentName(context, UpdateCertificatesService::class.java)

            val builder = JobInfo.Builder(serviceId, serviceComponent);

            // A zero override deadline lets the job run as soon as possible whatever the other
            // constraints say. setPersisted keeps it across reboots, which needs the app to hold
            // the boot-completed permission.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setOverrideDeadline(0)
                .setRequiresDeviceIdle(false)
                .setPersisted(true)

            scheduler.schedule(builder.build())
        }

        fun cancel(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

            scheduler.cancel(serviceId)
        }

    }

    /**
     * This is the parent of the coroutine started in onStartJob, so cancelling it in onStopJob
     * cancels that work.
     */
    private var coroutineJob = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + coroutineJob


    private val coroutineScope: CoroutineScope = CoroutineScope(coroutineJob)

    override fun onStopJob(params: JobParameters?): Boolean {
        coroutineJob.cancel()
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // invokeOnCompletion fires on success, failure or cancellation alike, so jobFinished is
        // reported in every case, without asking for a reschedule.
        coroutineScope.launch {
            val profiles = PrefUtils.loadProfiles()
            if (ConfigurationManager.isAutoUpdateCertificatesEnabled(applicationContext) && profiles.size > 0) {
                try {
                    profiles.forEach { profile ->
                        if (profile.certificates.any { certificate ->
                            val todayDate = Date()
                            val expDate = certificate.x509Certificate.notAfter
                            // Refresh the profile when a certificate expires within 90 days
                            val days =
                                TimeUnit.DAYS.convert(expDate.time - todayDate.time, TimeUnit.MILLISECONDS)
                            // TimeUnit.convert truncates toward zero. An expiry 89.9 days away
                            // gives 89 and triggers a refresh, while 90.5 days gives 90 and does
                            // not. An already expired certificate gives a negative count and is
                            // refreshed too.
                            days < 90
                        }) {
                                try {
                                    reloadCertificates(profile)
                                    // This is also reached when reloadCertificates swallowed a
                                    // MinilectorBlue Cryptoki error, so the profile is saved in
                                    // that case as well.
                                    PrefUtils.saveProfile(profile)
                                } catch (e: Exception) {
                                    // Parser errors are mapped through their code to a message.
                                    // Any other exception uses its own message, which becomes the
                                    // text "null" when the message is null.
                                    val msgError =
                                        if (e is JSONParser.JSONParserException)
                                            ErrorMessageManager.getErrorMessage(e.code)
                                        else e.message.toString()
                                    createAndShowNotification(profile, msgError)
                                }
                        }
                    }
                } catch (concurrentError: ConcurrentModificationException) {
                    concurrentError.printStackTrace()
                }
            }
        }.invokeOnCompletion { jobFinished(params, false) }
        // Returning true keeps the job running until the coroutine reports it finished.
        return true
    }

    /**
     * Builds an auto-cancelling notification that names the profile and the error. Every call uses
     * the same notification id, so a later failure replaces the earlier notification instead of
     * stacking.
     */
    private fun createAndShowNotification(profile: Profile, errorMsg: String) {
        val mNotifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                importance
            )
            mNotifManager.createNotificationChannel(mChannel)
        }
        val notificationMsgTitle =
            applicationContext.getString(R.string.title_alert_update_certificates)
        val notificationMsgBody = String.format(
            applicationContext.getString(R.string.message_alert_update_certificates),
            profile.toString(),
            errorMsg
        )
        val mNotifBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(notificationMsgTitle)
            .setContentText(notificationMsgBody)
            .setWhen(0)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(notificationMsgBody)
            )
            .setAutoCancel(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setDefaults(Notification.DEFAULT_ALL)
        val notif = mNotifBuilder.build()
        mNotifManager.notify(10, notif)
    }

    /**
     * Refreshes the profile's certificates. For a remote profile, when OTP or OTP-based PIN reset
     * is enabled, it also copies the server's token flags onto the profile. A null token info
     * leaves those flags unchanged.
     */
    private fun reloadCertificates(profile: Profile) {
        try {
            profile.reloadCertificates()
            if ((ConfigurationManager.isOtpEnabled(applicationContext) ||
                        ConfigurationManager.isResetPinWithOTPEnabled(
                            applicationContext
                        )) && profile is RemoteProfile
            ) {
                val tokenInfo = SignCloudServerUtils.getTokenInfo(
                    applicationContext,
                    profile.name,
                    profile.password,
                    null,
                    null
                )
                tokenInfo?.let {
                    profile.hasOtpEnabled = it.qualified
                    profile.webUnlock = it.webunlock
                    // The PIN counts as locked when its remaining counter is zero.
                    profile.pinLocked = it.pin_counter == 0
                }
            }
        } catch (e: Exception) {
            // A CryptokiException from a MinilectorBlue profile is not rethrown, so no
            // notification is shown for it, and with the token-not-inserted code the profile is
            // saved as it stands. Every other failure goes on to the caller's notification path.
            if (profile is MinilectorBlueProfile && e is CryptokiException) {
                if (e.errorCode == ErrorMessageManager.ERROR_TOKEN_NOT_INSERTED) {
                    PrefUtils.saveProfile(profile)
                }
            } else {
                e.printStackTrace()
                throw e
            }
        }
    }
}
