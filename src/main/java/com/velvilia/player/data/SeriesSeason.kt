/*
 * Groups a series' episodes under a numbered, named season.
 */
package com.velvilia.player.data

data class SeriesSeason(
    val number: Int,
    val name: String,
    val episodes: List<SeriesEpisode>
)
