/*
 * One guide program; Gson fills the start and end times from start_at and end_at.
 */
package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

data class CuratedEpgProgram(
    @SerializedName("start_at") val startAt: Long,
    @SerializedName("end_at") val endAt: Long,
    val title: String,
    val description: String?,
)
