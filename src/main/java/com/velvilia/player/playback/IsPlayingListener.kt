package com.velvilia.player.playback

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Listener que actualiza estados de reproducción
 */
class IsPlayingListener internal constructor(
    private val isPlayingState: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }
}
