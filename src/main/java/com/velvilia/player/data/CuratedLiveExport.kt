/*
 * Gson model of a live export; only schema_version 1 installs, and version feeds the token.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class CuratedLiveExport(
    @SerializedName("schema_version") val schemaVersion: Int,
    val version: String?,
    @SerializedName("published_at") val publishedAt: String?,
    val channels: List<CuratedLiveChannel>
)
