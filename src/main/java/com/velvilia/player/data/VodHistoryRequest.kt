package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

/**
 * Playback progress of one VOD item, in whole seconds, as sent to the panel.
 */
data class VodHistoryRequest(
    @SerializedName("item_id") val itemId: String,
    @SerializedName("position_seconds") val positionSeconds: Long,
    @SerializedName("duration_seconds") val durationSeconds: Long,
    val completed: Boolean,
)
