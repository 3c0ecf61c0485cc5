/*
 * OkHttp interceptor that gives each outgoing request a User-Agent ending with the app suffix,
 * then forwards it.
 */
package com.belvovio.ddna.controller.networking.interceptors

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request()
        // A header that already contains the suffix is kept, so repeated passes never double it;
        // any other value gets the suffix appended, e.g. Foo becomes Foo - DigitalDNA-App; a
        // missing header becomes the Android default.
        val userAgent = newRequest.header("User-Agent")?.let { userAgentValue ->
            userAgentValue.takeIf {
                    agentValue ->  agentValue.contains(" - DigitalDNA-App")
            }?.let {
                newRequest.header("User-Agent")
            } ?: (newRequest.header("User-Agent") + " - DigitalDNA-App")
        } ?: "Android - DigitalDNA-App"
        val request = newRequest.newBuilder().header("User-Agent", userAgent)
        return chain.proceed(request.build())
    }

}
