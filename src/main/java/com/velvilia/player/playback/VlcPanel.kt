/*
 * A three-valued marker that tells apart no panel, the audio panel and the subtitles panel.
 */
package com.velvilia.player.playback

internal enum class VlcPanel {
    NONE,
    AUDIO,
    SUBTITLES,
}
