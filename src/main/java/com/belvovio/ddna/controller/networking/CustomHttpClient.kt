/*
 * Builds and caches the Retrofit services for reset-PIN, ECC signing and download sites, all on
 * OkHttp clients that pin a list of CA certificate files. The reset-PIN path, the ECC path and the
 * public build method share one lazily created httpClient, so whichever of them runs first fixes
 * the EnvironmentSelector used for pinning for as long as the object lives. Each service getter
 * returns its cached instance unless none exists yet or the caller forces recreation, which
 * rebuilds only the Retrofit layer with the new base URL. Certificate setup failures are logged
 * and rethrown as a JSONParserException carrying a connection-setup error code.
 */
package com.belvovio.ddna.controller.networking

import android.content.Context

import com.belvovio.ddna.controller.exception.ErrorMessageManager
import com.belvovio.ddna.controller.networking.api.DownloadSitesApiService
import com.belvovio.ddna.controller.networking.api.ECCSignApiService
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiService
import com.google.gson.GsonBuilder

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object CustomHttpClient {

    /**
     * Shared by build, the reset-PIN path and the ECC path; it is set on first use and never
     * cleared in this object, so a later selector or environment does not rebuild it.
     */
    private var httpClient: OkHttpClient? = null

    /**
     * Each service field is null until its getter first runs, and then holds that getter's result.
     */
    private var resetPinApiService: ResetPinApiService? = null
    private var eccSignApiService: ECCSignApiService? = null
    private var downloadSitesApiService: DownloadSitesApiService? = null

    /**
     * Creates the service once and returns the cached one afterwards, ignoring the context on
     * later calls; its Retrofit gets its own client built with a null selector instead of the
     * shared httpClient.
     */
    fun getDownloadSitesApiService(context: Context): DownloadSitesApiService {
        return downloadSitesApiService ?: createRetrofitForDownloadSitesApi(context)
            .create(DownloadSitesApiService::class.java).also { downloadSitesApiService = it }
    }

    /**
     * A changed baseUrl takes effect only when forceRecreateApiService is true or nothing is
     * cached yet, and a null flag counts as false. Recreation still reuses the shared httpClient,
     * so pinning keeps the selector from the first client build.
     */
    fun getResetPinApiService(
        context: Context,
        environmentSelector: EnvironmentSelector,
        baseUrl: String,
        forceRecreateApiService: Boolean? = false
    ): ResetPinApiService {

        // recreate the API service if it is null or forced
        if (forceRecreateApiService == true || resetPinApiService == null) {
            // Create a new ResetPinApiService instance
            resetPinApiService = createRetrofitForResetPinApi(context, environmentSelector, baseUrl)
                .create(ResetPinApiService::class.java)
        }

        // Not null here, because the branch above assigns the field whenever it was null.
        return resetPinApiService!!
    }

    /**
     * Follows the same caching rules as getResetPinApiService; the declared exceptions come from
     * building the pinned client on first use.
     */
    @Throws(JSONParser.JSONParserException::class, IOException::class)
    fun getECCSignApiService(
        context: Context,
        environmentSelector: EnvironmentSelector,
        baseUrl: String,
        forceRecreateApiService: Boolean? = false
    ): ECCSignApiService {

        // recreate the API service if it is null or forced
        if (forceRecreateApiService == true || eccSignApiService == null) {
            // Create a new ECCSignApiService instance
            eccSignApiService = createRetrofitForECCSignApi(context, environmentSelector, baseUrl)
                .create(ECCSignApiService::class.java)
        }

        return eccSignApiService!!
    }

    /**
     * Uses Gson as the only converter, so response types must be JSON-mapped classes; each call
     * builds a fresh pinned client.
     */
    private fun createRetrofitForDownloadSitesApi(context: Context): Retrofit {
        // download sites api, use the uanataca pin certificate
        return Retrofit.Builder()
            .baseUrl("https://run.mocky.io/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                initializeHttpClient(context, null)
            )
            .build()
    }

    /**
     * Reuses the shared client, creating it first if needed, so the environmentSelector passed
     * here matters only when no client exists yet.
     */
    private fun createRetrofitForResetPinApi(
        context: Context,
        environmentSelector: EnvironmentSelector,
        baseUrl: String
    ): Retrofit {

        // Reuse the cached httpClient if it already exists
        httpClient = httpClient ?: initializeHttpClient(context, environmentSelector)

        // Lenient parsing accepts loosely formed JSON bodies that strict Gson would reject.
        var gson = GsonBuilder()
            .setLenient()
            .create()

        // Scalars is registered before Gson and Retrofit uses the first factory that handles a
        // type, so String and primitive bodies are converted as plain text and everything else
        // goes through the lenient Gson.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(
                // Reuse the cached httpClient
                httpClient!!
            )
            .build()
    }

    /**
     * Same converter setup and same shared client as the reset-PIN Retrofit; only the base URL and
     * the service interface created from it differ.
     */
    @Throws(JSONParser.JSONParserException::class, IOException::class)
    private fun createRetrofitForECCSignApi(context: Context, environmentSelector: EnvironmentSelector, baseUrl: String): Retrofit {

        // Reuse the cached httpClient if it already exists
        httpClient = httpClient ?: initializeHttpClient(context, environmentSelector)

        var gson = GsonBuilder()
            .setLenient()
            .create()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(
                httpClient!!
            )
            .build()
    }


    /**
     * Builds and returns an instance of [OkHttpClient] using provided configuration.
     *
     * @param context used to access SharedPreferences and application resources.
     *
     * @return OkHttpClient
     */
    @JvmStatic
    fun build(context: Context, environmentSelector: EnvironmentSelector?): OkHttpClient {

        // Cache the client in memory and reuse it across calls.
        httpClient = httpClient ?: initializeHttpClient(context, environmentSelector)

        // Returns the very instance the API services use, so callers share its connection pool and
        // certificate pinning.
        return httpClient!!
    }

    /**
     * Picks certificate file names by flavour; when a download-sites URL is configured each list
     * gains a links root certificate so that host can also be validated.
     */
    private fun getCACertificateName(
        flavour: String,
        environmentSelector: EnvironmentSelector?,
        context: Context,
        isAlternativeServerEnabled: Boolean
    ): Array<String?> {
        // Example: with a non-empty download-sites URL an unmatched flavour gets the five-entry
        // default list; with an empty one the same flavour gets four entries.
        if (ConfigurationManager.getDownloadSitesUrl(context).isNotEmpty()) {
            return when (flavour) {
                "firmafacil" -> arrayOf(
                    "cj_new_root.cer",
                    "cj_root.cer",
                    "cj_sub.cer",
                    "cj_loc.cer",
                    "new_uanataca_root.der",
                    "uanataca_links_root.cer"
                )
                "animsa" -> arrayOf("root.cer", "sub.cer", "uanataca_links_root.cer")
                "cdti" -> arrayOf("cdti_root.cer", "uanataca_links_root.cer")
                "gcaba" -> arrayOf("gcaba_root.cer", "uanataca_links_root.cer")
                "moict" -> if (environmentSelector?.env == "loc") {
                    // For this flavour, env "loc" and "dev" choose their own server certificates,
                    // and any other value, including the null production env, falls to the last
                    // branch.
                    arrayOf("jordan_gov_jo_loc.crt", "uanataca_links_root.cer")
                } else if (environmentSelector?.env == "dev") {
                    arrayOf("jordan_gov_jo_dev.cer", "new_uanataca_root.der", "uanataca_links_root.cer")
                } else {
                    arrayOf("jordan_gov_jo_prod.cer", "uanataca_links_root.cer")
                }
                "caymansegov" -> arrayOf("caymansegov_links_root.cer")
                "notartel" -> arrayOf("notartel_prod_root.cer", "notartel_prod_sub.cer", "new_uanataca_root.der", "uanataca_links_root.cer")
                else -> arrayOf(
                    "new_uanataca_root.der",
                    "uanataca_reset_pin_root.cer",
                    "uanataca_reset_pin_sub.cer",
                    "uanataca_reset_pin_loc.cer",
                    "uanataca_links_root.cer"
                )
            }
        }

        // Same flavours without the links root certificate; one flavour yields an empty array on
        // this path.
        return when (flavour) {
            "firmafacil" -> arrayOf(
                "cj_new_root.cer",
                "cj_root.cer",
                "cj_sub.cer",
                "cj_loc.cer",
                "new_uanataca_root.der"
            )
            "animsa" -> arrayOf("root.cer", "sub.cer")
            "gcaba" -> arrayOf("gcaba_root.cer")
            "moict" -> if (environmentSelector?.env == "loc") {                                       // Call to Jordan server
                arrayOf("jordan_gov_jo_loc.crt")
            } else if (environmentSelector?.env == "dev") {
                arrayOf("jordan_gov_jo_dev.cer", "new_uanataca_root.der")
            } else {
                arrayOf("jordan_gov_jo_prod.cer")
            }
            "caymansegov" -> arrayOf()
            "notartel" -> arrayOf("notartel_prod_root.cer", "notartel_prod_sub.cer", "new_uanataca_root.der")
            else -> arrayOf(
                "new_uanataca_root.der",
                "uanataca_reset_pin_root.cer",
                "uanataca_reset_pin_sub.cer",
                "uanataca_reset_pin_loc.cer"
            )
        }
    }

    /**
     * Initializes and configures an [OkHttpClient] instance with certificate pinning.
     */
    @Throws(JSONParser.JSONParserException::class, IOException::class)
    private fun initializeHttpClient(context: Context, environmentSelector: EnvironmentSelector?, pinCACertificate: Boolean = true): OkHttpClient {
        Logger.debug("----- call initializeHttpClient()")
        Logger.debug("----- pinCACertificate: $pinCACertificate")

        try {
            // The flavour string is fixed, so the default list is what gets pinned, and it varies
            // only with whether a download-sites URL is configured.
            val caCertificateName =
                getCACertificateName(
                    "uanataca",
                    environmentSelector,
                    context,
                    isAlternativeServerEnabled = ConfigurationManager.isAlternativeServerEnabled(context)
                )
            // pinCACertificate defaults to true, and no call in this object passes another value.
            return CustomOkHttpClientBuilder
                .build(
                    context,
                    environmentSelector,
                    pinCACertificate,
                    caCertificateName = caCertificateName
                )
        } catch (e: CertificateException) {
            Logger.error(e)
            e.printStackTrace()
            // All four security exception types map to the same error code, so callers see one
            // connection-setup failure whatever the cause; the original exception is kept only in
            // the log output.
            throw JSONParser.JSONParserException(ErrorMessageManager.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        } catch (e: NoSuchAlgorithmException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessageManager.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        } catch (e: java.security.KeyStoreException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessageManager.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        } catch (e: java.security.KeyManagementException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessageManager.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        }
    }
}
