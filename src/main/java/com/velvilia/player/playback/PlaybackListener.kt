/*
 * Bridges ExoPlayer callbacks into Compose state holders so the player UI can recompose from them.
 * Play/pause and playback state are copied directly. Reaching READY clears the reconnect flag and
 * records the duration, while ENDED either requests a live reconnect or saves progress for
 * on-demand items. Track changes rebuild the audio and subtitle choices, and errors are handed to
 * handlePlaybackError along with most of the shared state.
 */
package com.velvilia.player.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.CoroutineScope

internal class PlaybackListener(
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val queue: PlaybackQueue,
    private val playbackState: MutableIntState,
    private val reconnecting: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val currentIndex: MutableIntState,
    private val reconnectReason: MutableState<String?>,
    private val reconnectRequest: MutableIntState,
    private val scope: CoroutineScope,
    private val repository: LibraryRepository,
    private val audioChoices: MutableState<List<TrackChoice>>,
    private val subtitleChoices: MutableState<List<TrackChoice>>,
    private val errorMessage: MutableState<String?>,
    private val retryAttempts: MutableIntState,
    private val lastStableVodPositionMs: MutableLongState,
    private val controlsVisible: MutableState<Boolean>,
    private val guideIndex: MutableIntState,
    private val seekPreviewMs: MutableState<Long?>,
    private val vodPanel: MutableState<VodPanel>,
    private val controlSurface: MutableState<ControlSurface>,
    private val playbackGeneration: MutableIntState
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        playbackState.intValue = state
        if (state == Player.STATE_READY) {
            reconnecting.value = false
            // ExoPlayer reports an unknown duration as a negative constant, so clamping turns it
            // into 0 instead of a negative length.
            durationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
        } else if (state == Player.STATE_ENDED) {
            // This indexes queue.items directly with currentIndex, so that index must be in range
            // here, unlike PlaybackQueue.selected, which clamps.
            if (queue.items[currentIndex.intValue].isLive) {
                reconnectReason.value = "ended"
                // The request is a counter that only increases, so each ended live stream yields a
                // new value, even after an earlier request.
                reconnectRequest.intValue++
            } else {
                saveCurrentProgress(queue, exoPlayer, scope, currentIndex, repository)
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        refreshTrackChoices(audioChoices, subtitleChoices, tracks)
    }

    /**
     * The override only forwards the error along with the shared state holders; the decision logic
     * sits in handlePlaybackError.
     */
    override fun onPlayerError(error: PlaybackException) {
        handlePlaybackError(
            queue = queue,
            exoPlayer = exoPlayer,
            scope = scope,
            currentIndex = currentIndex,
            errorMessage = errorMessage,
            reconnectReason = reconnectReason,
            reconnectRequest = reconnectRequest,
            retryAttempts = retryAttempts,
            reconnecting = reconnecting,
            lastStableVodPositionMs = lastStableVodPositionMs,
            controlsVisible = controlsVisible,
            guideIndex = guideIndex,
            seekPreviewMs = seekPreviewMs,
            vodPanel = vodPanel,
            controlSurface = controlSurface,
            playbackGeneration = playbackGeneration,
            error = error
        )
    }
}
