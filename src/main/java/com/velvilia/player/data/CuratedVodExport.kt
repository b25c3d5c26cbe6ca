/*
 * Top-level curated VOD export; Gson reads the "schema_version" key into schemaVersion.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class CuratedVodExport(
    @SerializedName("schema_version") val schemaVersion: Int,
    val version: String,
    val kind: String,
    val items: List<CuratedVodItem>
)
