/*
 * Describes a series with optional artwork and metadata, plus its seasons, each holding episodes.
 */
package com.velvilia.player.data

data class SeriesDetails(
    val seriesId: String,
    val title: String,
    val plot: String?,
    val cover: String?,
    val backdrop: String?,
    val rating: String?,
    val releaseDate: String?,
    val genre: String?,
    val seasons: List<SeriesSeason>
)
