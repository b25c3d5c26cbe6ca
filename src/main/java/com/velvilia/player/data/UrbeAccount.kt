package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

/**
 * The Gson names map the server's snake_case fields. Every field has a default, so Kotlin gives the
 * class a no-argument constructor; Gson builds through it, and a missing playback_buffer reads "normal".
 */
data class UrbeAccount(
    val id: Int = 0,
    val username: String = "",
    @SerializedName("display_name") val displayName: String = "",
    val status: String = "",
    @SerializedName("plan_name") val planName: String = "",
    @SerializedName("expires_at") val expiresAt: String = "",
    @SerializedName("days_remaining") val daysRemaining: Int = 0,
    @SerializedName("max_devices") val maxDevices: Int = 0,
    @SerializedName("is_partner") val isPartner: Boolean = false,
    @SerializedName("playback_buffer") val playbackBuffer: String = "normal",
)
