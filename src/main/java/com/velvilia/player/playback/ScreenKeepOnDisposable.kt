/*
 * Undoes keep-screen-on when its Compose effect leaves, clearing both the view flag and, if a
 * window exists, the window flag.
 */
package com.velvilia.player.playback

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ScreenKeepOnDisposable(
    private val view: View,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
