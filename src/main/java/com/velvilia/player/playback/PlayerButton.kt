/*
 * The five on-screen player control buttons, in declaration order.
 */
package com.velvilia.player.playback

internal enum class PlayerButton {
    BACK_30,
    PLAY_PAUSE,
    FORWARD_30,
    AUDIO,
    SUBTITLES
}
