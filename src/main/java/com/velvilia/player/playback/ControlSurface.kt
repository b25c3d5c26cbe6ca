/*
 * Internal enum with three states: NONE, BUTTONS and TIMELINE.
 */
package com.velvilia.player.playback

internal enum class ControlSurface {
    NONE,
    BUTTONS,
    TIMELINE
}
