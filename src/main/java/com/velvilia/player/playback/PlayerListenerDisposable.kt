/*
 * Tears down the player when its Compose effect leaves. The listener is removed first so that no
 * callbacks reach the shared state during stop and release.
 */
package com.velvilia.player.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: PlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.release()
    }
}
