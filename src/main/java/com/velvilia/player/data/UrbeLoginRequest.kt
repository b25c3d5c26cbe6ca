/*
 * Login body serialized by Gson, with the two device fields renamed to snake_case.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class UrbeLoginRequest(
    val username: String,
    val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
)
