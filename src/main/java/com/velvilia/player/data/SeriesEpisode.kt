package com.velvilia.player.data

/**
 * One playable episode, with an optional extension and its season number.
 */
data class SeriesEpisode(
    val id: String,
    val title: String,
    val episodeNumber: Int,
    val seasonNumber: Int,
    val extension: String?
)
