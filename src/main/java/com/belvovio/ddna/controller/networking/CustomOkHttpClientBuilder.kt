package com.belvovio.ddna.controller.networking

import android.content.Context
import com.belvovio.ddna.controller.networking.interceptors.UserAgentInterceptor
import com.belvovio.ddna.controller.utils.CustomCookieJar
import com.belvovio.ddna.core.Logger
import java.io.IOException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Builds the app's OkHttpClient: cookies in CustomCookieJar, the app's User-Agent suffix and,
 * when pinCACertificate is set, trust in the named CA certificates of the assets alone.
 */
object CustomOkHttpClientBuilder {

    fun build(
        context: Context,
        environmentSelector: EnvironmentSelector?,
        pinCACertificate: Boolean,
        caCertificateName: Array<String?>
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .cookieJar(CustomCookieJar(context))
            .addInterceptor(UserAgentInterceptor())
        if (pinCACertificate) {
            val trustManager = pinnedTrustManager(context, caCertificateName)
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), null)
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        }
        Logger.debug("OkHttpClient built for env ${environmentSelector?.env}, pinned: $pinCACertificate")
        return builder.build()
    }

    /**
     * A trust manager that accepts only chains ending at one of the certificates; a name the
     * assets do not hold is skipped.
     */
    private fun pinnedTrustManager(context: Context, caCertificateName: Array<String?>): X509TrustManager {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        val factory = CertificateFactory.getInstance("X.509")
        caCertificateName.filterNotNull().forEach { name ->
            try {
                context.assets.open(name).use { input ->
                    keyStore.setCertificateEntry(name, factory.generateCertificate(input) as X509Certificate)
                }
            } catch (e: IOException) {
                Logger.error("CA certificate $name not found in assets")
            }
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        return trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
