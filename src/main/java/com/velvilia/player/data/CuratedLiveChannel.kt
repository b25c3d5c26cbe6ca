/*
 * Gson model of one live channel; category and quality stay raw strings, and unmatched values drop
 * the channel.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class CuratedLiveChannel(
    val id: String,
    val name: String,
    val category: String,
    val quality: String,
    val position: Int,
    val logo: String?,
    @SerializedName("epg_current") val epgCurrent: CuratedEpgProgram?,
    @SerializedName("epg_next") val epgNext: CuratedEpgProgram?,
    @SerializedName("playback_url") val playbackUrl: String?
)
