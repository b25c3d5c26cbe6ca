/*
 * Lists the panels: none open, audio tracks, or subtitles.
 */
package com.velvilia.player.playback

internal enum class VodPanel { NONE, AUDIO, SUBTITLES }
