/*
 * Watch-history record keyed by id, with PlaybackType, watch time and an optional playback URL.
 */
package com.velvilia.player.data

import com.velvilia.player.playback.PlaybackType

data class HistoryEntry(
    val id: String,
    val title: String,
    val type: PlaybackType,
    val extension: String?,
    val watchedAt: Long,
    val playbackUrl: String? = null
)
