/*
 * A three-valued marker that tells apart no control surface, the buttons and the timeline.
 */
package com.velvilia.player.playback

internal enum class VlcControlSurface {
    NONE,
    BUTTONS,
    TIMELINE,
}
