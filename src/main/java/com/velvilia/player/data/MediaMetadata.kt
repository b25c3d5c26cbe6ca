/*
 * Holds display details for one title; only title is required, and every value is a string.
 */
package com.velvilia.player.data

data class MediaMetadata(
    val title: String,
    val plot: String?,
    val poster: String?,
    val backdrop: String?,
    val year: String?,
    val duration: String?,
    val rating: String?,
    val genre: String?
)
