/*
 * Refreshes the cached remote country links and the privacy URL from the configured sites URL as a
 * JobScheduler job. onStartJob launches a coroutine that fetches the remote last-modified value.
 * The coroutine stops when that value is null, or when both it and the app version code match what
 * PrefUtils stored. Otherwise it broadcasts a started status locally, downloads the list, and
 * stores the results before broadcasting finished. The companion schedules or cancels the job
 * under one fixed id.
 */
package com.belvovio.ddna.controller.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.belvovio.ddna.BuildConfig
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.usecases.DownloadSitesListUseCase
import com.belvovio.ddna.usecases.GetLastModifiedUseCase
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@AndroidEntryPoint(JobService::class)
class SitesListService : Hilt_SitesListService(), CoroutineScope {

    /**
     * Parent of the work launched in onStartJob; onStopJob cancels it. The scope built from it
     * adds no dispatcher, so its coroutines run on Dispatchers.Default.
     */
    private var coroutineJob: Job = Job()
    private val coroutineScope = CoroutineScope(coroutineJob)

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + coroutineJob

    @Inject
    lateinit var getLastModifiedUseCase: GetLastModifiedUseCase

    @Inject
    lateinit var downloadSitesListUseCase: DownloadSitesListUseCase

    /**
     * Cancelling ends the running coroutine, whose completion handler then calls jobFinished.
     * Returning false asks the scheduler not to reschedule this run.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        coroutineJob.cancel()
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {

        try {

            // launch returns at once, so the try covers only starting the coroutine. The
            // completion handler calls jobFinished, with no reschedule request, on a normal end,
            // an early return, a failure or a cancellation.
            coroutineScope.launch {

                val url = ConfigurationManager.getDownloadSitesUrl(applicationContext)
                val lastModified = getLastModifiedUseCase.invoke(url)

                Logger.debug("--- lastModified: $lastModified")
                Logger.debug("--- PrefUtils.getLastModified(): ${PrefUtils.getLastModified()}")
                // With no last-modified value, the run ends without downloading or changing stored
                // preferences.
                if (lastModified == null) return@launch

                // Both must match to skip. After an app update the stored version code differs, so
                // the list is downloaded again even when the remote value is unchanged.
                if (lastModified == PrefUtils.getLastModified() && BuildConfig.VERSION_CODE == PrefUtils.getLastVersionCode()) {
                    return@launch
                }

                Logger.debug("--- sending broadcast (download started)")

                val intent = Intent("BROADCAST_ACTION_DOWNLOAD_LINKS")
                intent.putExtra(
                    "DOWNLOAD_LINKS_TAG_STATUS",
                    "DOWNLOAD_LINKS_STARTED"
                )

                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

                val sitesListData = downloadSitesListUseCase.invoke(
                    ConfigurationManager.getDownloadSitesUrl(
                        applicationContext
                    )
                )

                sitesListData.privacyUrl?.let {
                    PrefUtils.setPrivacyUrl(it)
                }
                // The last-modified value and version code are saved only when countries came
                // back. A response without them therefore sends no finished broadcast and leads to
                // a new download on the next run.
                val dynamicLinks = sitesListData.remoteCountries
                dynamicLinks?.let { list ->
                    PrefUtils.saveCachedDynamicLinks(list)
                    PrefUtils.setLastModified(lastModified)
                    PrefUtils.setLastVersionCode(BuildConfig.VERSION_CODE)
                    Logger.debug("--- sending broadcast (links updated)")
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("BROADCAST_ACTION_DOWNLOAD_LINKS").putExtra("DOWNLOAD_LINKS_TAG_STATUS", "DOWNLOAD_LINKS_FINISHED"))
                }

            }.invokeOnCompletion { jobFinished(params, false) }

        } catch (e: Exception){
        }

        // Returning true keeps the job running until the launched coroutine reports it finished.
        return true
    }

    companion object Scheduler {
        /**
         * Fixed id: scheduling again replaces any pending job with this id, and cancel removes it.
         */
        private var serviceId = 9898

        @JvmStatic
        fun schedule(context: Context) {
            Logger.debug("------------- scheduling ::SitesListService()")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val serviceComponent = ComponentName(context, SitesListService::class.java)
            val builder = JobInfo.Builder(serviceId, serviceComponent)
            // No period is set, so the job runs once when any network is available. setPersisted
            // keeps it across reboots, which needs the RECEIVE_BOOT_COMPLETED permission.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresDeviceIdle(false)
                .setPersisted(true)
            scheduler.schedule(builder.build())
        }

        fun cancel(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(serviceId)
        }

    }
}
