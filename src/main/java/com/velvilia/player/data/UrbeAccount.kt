package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

/**
 * The Gson names map the server's snake_case fields; playbackBuffer defaults to "normal" only when
 * Gson builds the object through the Kotlin constructor.
 */
data class UrbeAccount(
    val id: Int,
    val username: String,
    @SerializedName("display_name") val displayName: String,
    val status: String,
    @SerializedName("plan_name") val planName: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("days_remaining") val daysRemaining: Int,
    @SerializedName("max_devices") val maxDevices: Int,
    @SerializedName("is_partner") val isPartner: Boolean,
    @SerializedName("playback_buffer") val playbackBuffer: String = "normal",
)
