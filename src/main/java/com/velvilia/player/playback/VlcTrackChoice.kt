/*
 * Track entry keyed by an integer id, with a name, a required selected flag and an off flag that
 * defaults to false.
 */
package com.velvilia.player.playback

internal data class VlcTrackChoice(
    val id: Int,
    val name: String,
    val selected: Boolean,
    val off: Boolean = false,
)
