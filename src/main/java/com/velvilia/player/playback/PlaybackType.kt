/*
 * Kinds of playback item: live channels, movies and series episodes.
 */
package com.velvilia.player.playback

enum class PlaybackType { LIVE, MOVIE, EPISODE }
