/*
 * One curated VOD entry read by Gson, which maps snake_case keys such as "provider_item_id" to
 * camelCase fields. Poster, backdrop, metadata and playback URL are nullable, and favorite
 * defaults to false in Kotlin constructor calls.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class CuratedVodItem(
    val id: String,
    @SerializedName("provider_item_id") val providerItemId: String,
    @SerializedName("source_id") val sourceId: Int,
    val kind: String,
    val name: String,
    val category: String,
    @SerializedName("poster_url") val posterUrl: String?,
    @SerializedName("backdrop_url") val backdropUrl: String?,
    val year: String?,
    val rating: String?,
    val genre: String?,
    val overview: String?,
    val extension: String?,
    @SerializedName("playback_url") val playbackUrl: String?,
    val position: Int,
    val favorite: Boolean = false
)
