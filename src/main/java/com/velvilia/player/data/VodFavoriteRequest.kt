package com.velvilia.player.data

/**
 * Turns the panel favorite for one VOD item on or off.
 */
data class VodFavoriteRequest(
    val id: String,
    val enabled: Boolean,
)
