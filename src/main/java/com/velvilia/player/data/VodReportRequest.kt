package com.velvilia.player.data

/**
 * Reports a problem with one VOD item to the panel, with the reason the user chose.
 */
data class VodReportRequest(
    val id: String,
    val reason: String,
)
