/*
 * Declares the Retrofit endpoints under the api/app path. Login posts credentials with no header,
 * while each other call takes the full Authorization value as its first argument. Catalog and item
 * lookups are GETs whose kind or id goes in the query string; history, favorite and report are
 * POSTs with JSON bodies that return an untyped map.
 */
package com.velvilia.player.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface UrbeApi {
    @POST("api/app/login")
    suspend fun login(@Body request: UrbeLoginRequest): UrbeLoginResponse

    @GET("api/app/session")
    suspend fun session(@Header("Authorization") authorization: String): UrbeSessionResponse

    @GET("api/app/live-catalog")
    suspend fun liveCatalog(@Header("Authorization") authorization: String): CuratedLiveExport

    @GET("api/app/vod/catalog")
    suspend fun vodCatalog(
        @Header("Authorization") authorization: String,
        @Query("kind") kind: String,
    ): CuratedVodExport

    @GET("api/app/vod/item")
    suspend fun vodItem(
        @Header("Authorization") authorization: String,
        @Query("id") id: String,
    ): CuratedVodItem

    @POST("api/app/vod/history")
    suspend fun saveVodHistory(
        @Header("Authorization") authorization: String,
        @Body request: VodHistoryRequest,
    ): Map<String, @JvmSuppressWildcards Any>

    @POST("api/app/vod/favorite")
    suspend fun favorite(
        @Header("Authorization") authorization: String,
        @Body request: VodFavoriteRequest,
    ): Map<String, @JvmSuppressWildcards Any>

    @POST("api/app/vod/report")
    suspend fun report(
        @Header("Authorization") authorization: String,
        @Body request: VodReportRequest,
    ): Map<String, @JvmSuppressWildcards Any>
}
