/*
 * Lists five button identifiers: back, play/pause, forward, audio and subtitles.
 */
package com.velvilia.player.playback

internal enum class VlcButton {
    BACK_30,
    PLAY_PAUSE,
    FORWARD_30,
    AUDIO,
    SUBTITLES,
}
