package com.velvilia.player.playback

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Mirrors the player's playing flag into Compose state.
 */
class IsPlayingListener internal constructor(
    private val isPlayingState: MutableState<Boolean>
) : Player.Listener {
    /**
     * The flag is also false while buffering or paused, so screen-on and progress saving stop then
     * too.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }
}
