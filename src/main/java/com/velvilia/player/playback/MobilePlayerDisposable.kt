/*
 * Undoes player-screen setup when a Compose disposable effect ends: it detaches the playing-state
 * listener, releases the ExoPlayer, clears keep-screen-on on the view and window, and restores the
 * saved system UI flags and orientation. The saved values arrive through the constructor, so the
 * caller must read them before changing the screen.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Releases the player and restores the screen, system UI and orientation when playback leaves.
 */
class MobilePlayerDisposable(
    private val player: ExoPlayer,
    private val listener: IsPlayingListener,
    private val view: View,
    private val window: Window?,
    private val previousUi: Int,
    private val activity: Activity?,
    private val previousOrientation: Int?
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
        view.keepScreenOn = false
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window?.decorView?.systemUiVisibility = previousUi
        // A null saved orientation falls back to unspecified.
        activity?.requestedOrientation = previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
