package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

/**
 * The provider account state; auth is 1 for a valid login and status reads "Active" when usable.
 */
data class XtreamUserInfo(
    val auth: Int?,
    val status: String?,
    val message: String?,
    @SerializedName("exp_date") val expirationDate: String?,
    @SerializedName("max_connections") val maxConnections: String?,
)
