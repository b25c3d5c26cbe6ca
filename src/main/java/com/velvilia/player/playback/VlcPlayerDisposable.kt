/*
 * Tears down VLC playback when its Compose effect is disposed and undoes the screen changes made
 * for playback. dispose saves progress first, then stops and releases the player and its LibVLC
 * instance. On mobile builds it also restores the keep-screen-on flag, the system UI visibility
 * and the orientation captured before playback.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState

import com.velvilia.player.BuildConfig
import com.velvilia.player.data.LibraryRepository

import kotlinx.coroutines.CoroutineScope

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class VlcPlayerDisposable(
    private val mediaPlayer: MediaPlayer,
    private val libVlc: LibVLC,
    private val window: Window?,
    private val previousUi: Int,
    private val activity: Activity?,
    private val previousOrientation: Int?,
    private val scope: CoroutineScope,
    private val durationState: MutableLongState,
    private val positionState: MutableLongState,
    private val repository: LibraryRepository,
    private val item: PlaybackItem,
) : DisposableEffectResult {

    override fun dispose() {
        // Progress is saved while the player still holds its time, before stop and release.
        saveVlcProgress(mediaPlayer, scope, durationState, positionState, repository, item)
        mediaPlayer.stop()
        mediaPlayer.detachViews()
        mediaPlayer.release()
        // The LibVLC instance is released after the player that was created from it.
        libVlc.release()
        if (BuildConfig.IS_MOBILE) {
            // Restore the screen, system UI and orientation state changed for playback.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window?.decorView?.systemUiVisibility = previousUi
            // A null saved orientation falls back to unspecified.
            activity?.requestedOrientation = previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
