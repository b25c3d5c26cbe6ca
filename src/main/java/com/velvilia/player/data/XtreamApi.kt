package com.velvilia.player.data

import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The provider's Xtream Codes API. Every call goes to player_api.php with the account pair; the
 * catalog replies are kept as raw JSON because providers differ in their field types.
 */
interface XtreamApi {
    /**
     * Without an action, player_api.php answers with the account and server info instead of a
     * catalog.
     */
    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String,
    ): XtreamAuthResponse

    /**
     * The reply may not be an array for an empty catalog; asArrayOrEmpty handles that.
     */
    @GET("player_api.php")
    suspend fun catalog(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
    ): JsonElement

    /**
     * The action is fixed in the path, and Retrofit adds the query parameters after it.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String,
    ): JsonElement

    @GET("player_api.php?action=get_vod_info")
    suspend fun vodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: String,
    ): JsonElement
}
