/*
 * Retrofit interface whose endpoints take a caller-supplied URL through @Url instead of fixed
 * paths.
 */
package com.belvovio.ddna.controller.networking.api

import com.belvovio.ddna.controller.networking.responses.RemoteSitesListResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Url

interface DownloadSitesApiService {
    /**
     * HEAD fetches headers only, so there is no body and the type is Void.
     */
    @HEAD
    suspend fun getLastModified(@Url url: String): Response<Void>

    @GET
    suspend fun getRemoteSitesList(@Url url: String): Response<RemoteSitesListResponse>
}
