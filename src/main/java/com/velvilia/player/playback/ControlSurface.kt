package com.velvilia.player.playback

private enum class ControlSurface {
    NONE,
    BUTTONS,
    TIMELINE
}
