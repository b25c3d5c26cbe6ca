/*
 * Plays a PlaybackQueue full screen on a phone with one ExoPlayer, or hands the whole screen to
 * VlcVodPlaybackScreen when the selected item calls for it. The player is remembered for the life
 * of the composable. Every effect is keyed on the player or on isPlaying, so setup runs once while
 * the timers restart each time playback starts or stops. A DisposableEffect saves the activity's
 * orientation and system UI flags, forces landscape and immersive mode, and registers a listener
 * that is given isPlaying. It then hands all of this to MobilePlayerDisposable. isPlaying in turn
 * drives keep-screen-on, the 10-second progress save and the auto-hide of the control bar.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.delay

/**
 * Phone player: landscape, immersive and screen kept on while playing; everything is restored when
 * it leaves. MKV items go through VLC, which has its own phone branch.
 */
@Composable
fun MobilePlaybackScreen(queue: PlaybackQueue, onExit: () -> Unit) {
    // Returns before any player is built, so the VLC path never creates an ExoPlayer here.
    if (queue.selected.shouldUseVlcVod()) {
        VlcVodPlaybackScreen(queue, onExit)
        return
    }
    val context = LocalContext.current
    val view = LocalView.current
    val repository = remember { LibraryRepository(context) }
    // Remembered without a key, so one player serves every recomposition, and the effects keyed on
    // it run their setup only once.
    val player = remember { ExoPlayer.Builder(context).build() }
    val isPlaying = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    // Read from the queue as composed. It sets the resume start, the live check for progress
    // saving and the title, even after the player moves on to another queue item.
    val item = queue.selected

    BackHandler(onBack = onExit)

    DisposableEffect(player) {
        val activity = context as? Activity
        val window = activity?.window
        // Read before the overrides below, so they describe the state to restore.
        val previousOrientation = activity?.requestedOrientation
        @Suppress("DEPRECATION")
        val previousUi = window?.decorView?.systemUiVisibility ?: 0
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        @Suppress("DEPRECATION")
        window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val listener = IsPlayingListener(isPlaying)
        player.addListener(listener)
        // Returned as the effect's disposal result, carrying the player, the listener and the
        // saved orientation and flags, so leaving the screen can undo what this block set.
        MobilePlayerDisposable(
            player,
            listener,
            view,
            window,
            previousUi,
            activity,
            previousOrientation,
        )
    }

    LaunchedEffect(player) {
        // Live items and queues marked to start from the beginning start at 0. Any other item
        // resumes at the position the repository saved for it.
        val startMs = if (queue.startFromBeginning || item.isLive) 0L else repository.position(item)
        // The whole queue is loaded, so the player itself can move to the next item. coerceIn
        // keeps a stale index in range: index 7 in a 5-item queue becomes 4. The queue must not be
        // empty, because coerceIn throws on the empty range 0..-1.
        player.setMediaItems(queue.items.map { MediaItem.fromUri(it.uri) }, queue.selectedIndex.coerceIn(queue.items.indices), startMs)
        player.prepare()
        player.playWhenReady = true
    }

    // The screen stays on only while the player is actually playing.
    LaunchedEffect(isPlaying.value) {
        // Both the view flag and the window flag are set and cleared together, so neither keeps
        // the screen on once playback pauses or ends.
        view.keepScreenOn = isPlaying.value
        val window = (context as? Activity)?.window
        if (isPlaying.value) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // On-demand progress is saved while playing, so the details screen can offer to resume.
    LaunchedEffect(player, isPlaying.value) {
        // Each start or stop of playback cancels this loop and starts a new one. The first save
        // therefore comes 10 s after playback starts, and nothing is saved for live items or while
        // paused.
        while (isPlaying.value && !item.isLive) {
            delay(10_000)
            // The player may have moved past the starting item, so the item actually playing is
            // looked up. It falls back to the starting item if the index is out of range.
            val current = queue.items.getOrNull(player.currentMediaItemIndex) ?: item
            // An unknown duration is reported as a negative value, which is stored as 0.
            repository.savePosition(current, player.currentPosition, player.duration.coerceAtLeast(0L))
        }
    }

    // Controls hide a few seconds after they are shown while playing.
    LaunchedEffect(controlsVisible.value, isPlaying.value) {
        // Any change of either key restarts this effect. Showing the controls during playback
        // therefore starts a fresh 4 s countdown, and while paused the controls stay up.
        if (controlsVisible.value && isPlaying.value) {
            delay(4_000)
            controlsVisible.value = false
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { controlsVisible.value = !controlsVisible.value },
    ) {
        AndroidView(
            factory = { viewContext -> SurfaceView(viewContext).also(player::setVideoSurfaceView) },
            modifier = Modifier.fillMaxSize(),
        )
        if (controlsVisible.value) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                IconButton(onClick = onExit) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color.White)
                }
                Text(
                    item.title,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(
                onClick = { if (player.isPlaying) player.pause() else player.play() },
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(72.dp)
                    .background(Color(0x99000000), CircleShape),
            ) {
                Icon(
                    if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (isPlaying.value) "Pausar" else "Reproducir",
                    tint = Color.White,
                    modifier = Modifier.size(40.dp),
                )
            }
        }
    }
}
