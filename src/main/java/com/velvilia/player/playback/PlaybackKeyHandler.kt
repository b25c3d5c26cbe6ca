/*
 * Turns remote-control and keyboard key-down events into changes to shared Compose state and
 * ExoPlayer calls for the playback screen. The handler keeps no state of its own: every selection,
 * panel, preview and visibility flag is a state holder passed in by the caller, so the UI reading
 * those holders reflects each key press. Each press is routed first by whether the live guide is
 * open, then by whether the current queue item is live, then by which VOD panel or control surface
 * is active. The actual work is delegated to helpers such as play, seekVodTo, showVodControls,
 * moveSelectedButton, activateSelectedButton and closeOrExit.
 */
package com.velvilia.player.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Used as a key-event lambda: a true result means the press was consumed, and false lets other
 * handlers see keys it does not map.
 */
internal class PlaybackKeyHandler(
    private val queue: PlaybackQueue,
    private val exoPlayer: ExoPlayer,
    private val currentIndex: MutableIntState,
    private val liveGuideVisible: MutableState<Boolean>,
    private val guideIndex: MutableIntState,
    private val retryAttempts: MutableIntState,
    private val errorMessage: MutableState<String?>,
    private val reconnecting: MutableState<Boolean>,
    private val seekPreviewMs: MutableState<Long?>,
    private val vodPanel: MutableState<VodPanel>,
    private val controlSurface: MutableState<ControlSurface>,
    private val playbackGeneration: MutableIntState,
    private val lastStableVodPositionMs: MutableLongState,
    private val controlsVisible: MutableState<Boolean>,
    private val guideTimeOffset: MutableIntState,
    private val onExit: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: LibraryRepository,
    private val audioChoices: MutableState<List<TrackChoice>>,
    private val subtitleChoices: MutableState<List<TrackChoice>>,
    private val selectedTrackOption: MutableIntState,
    private val durationMs: MutableLongState,
    private val selectedButton: MutableState<PlayerButton>,
    private val positionMs: MutableLongState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down is handled, so a held or released key does not trigger an action twice;
        // key-up events pass through unconsumed.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        // Requires currentIndex to be a valid index into queue.items, or this lookup throws before
        // any key is examined.
        val item = queue.items[currentIndex.intValue]
        // While the live guide is open, keys move the guide selection and time window instead of the player.
        if (liveGuideVisible.value) {
            when (keyEvent.key) {
                // Guide selection is clamped rather than wrapped: Up at row 0 stays at 0, and Down
                // at the last row stays there.
                Key.DirectionUp, Key.ChannelUp -> guideIndex.intValue = (guideIndex.intValue - 1).coerceAtLeast(0)
                Key.DirectionDown, Key.ChannelDown -> guideIndex.intValue = (guideIndex.intValue + 1).coerceAtMost(queue.items.lastIndex)
                Key.DirectionLeft -> guideTimeOffset.intValue = (guideTimeOffset.intValue - 1).coerceAtLeast(0)
                // The time offset is kept within 0 to 24 steps; Left at 0 and Right at 24 leave it
                // unchanged.
                Key.DirectionRight -> guideTimeOffset.intValue = (guideTimeOffset.intValue + 1).coerceAtMost(24)
                Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                    // Starts the highlighted guide row rather than the current item, with controls
                    // left hidden, and then closes the guide.
                    play(queue, exoPlayer, retryAttempts, currentIndex, guideIndex, errorMessage, reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs, controlsVisible, guideIndex.intValue, showControls = false)
                    liveGuideVisible.value = false
                }
                else -> return false
            }
            // Any mapped key is consumed while the guide is open, even when clamping left the
            // value unchanged.
            return true
        }
        when (keyEvent.key) {
            Key.DirectionUp, Key.ChannelUp -> if (item.isLive) {
                // On live items Up and Down change channel with clamping, not wrapping, so Up on
                // the first channel passes index 0 to play again.
                play(queue, exoPlayer, retryAttempts, currentIndex, guideIndex, errorMessage, reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs, controlsVisible, (currentIndex.intValue - 1).coerceAtLeast(0))
            } else if (vodPanel.value != VodPanel.NONE) {
                val choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value
                // floorMod wraps upward movement: with 3 choices, index 0 minus 1 becomes 2
                // instead of -1.
                if (choices.isNotEmpty()) selectedTrackOption.intValue = Math.floorMod(selectedTrackOption.intValue - 1, choices.size)
                controlsVisible.value = true
            } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                // Up moves the pending seek preview a minute forward, capped by clampVodSeekTarget
                // against the known duration; nothing seeks until confirmed.
                seekPreviewMs.value = clampVodSeekTarget(seekPreviewMs.value!! + 60_000L, durationMs.longValue)
                controlsVisible.value = true
            } else if (controlSurface.value == ControlSurface.BUTTONS) {
                // Up steps from the button row to the timeline, and from any other surface to the
                // buttons.
                exoPlayer.showVodControls(controlsVisible, controlSurface, seekPreviewMs, ControlSurface.TIMELINE)
            } else exoPlayer.showVodControls(controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
            Key.DirectionDown, Key.ChannelDown -> if (item.isLive) {
                play(queue, exoPlayer, retryAttempts, currentIndex, guideIndex, errorMessage, reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs, controlsVisible, (currentIndex.intValue + 1).coerceAtMost(queue.items.lastIndex))
            } else if (vodPanel.value != VodPanel.NONE) {
                val choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value
                // Downward movement wraps with plain modulo: index 2 of 3 becomes 0.
                if (choices.isNotEmpty()) selectedTrackOption.intValue = (selectedTrackOption.intValue + 1) % choices.size
                controlsVisible.value = true
            } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                // Down moves the preview a minute back, floored at 0, so 40 000 ms becomes 0
                // rather than going negative.
                seekPreviewMs.value = (seekPreviewMs.value!! - 60_000L).coerceAtLeast(0L)
                controlsVisible.value = true
            } else if (controlSurface.value == ControlSurface.TIMELINE) {
                // Leaving the timeline without a confirmed seek discards the preview before
                // returning to the buttons.
                seekPreviewMs.value = null
                exoPlayer.showVodControls(controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
            } else exoPlayer.showVodControls(controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
            Key.DirectionLeft -> {
                if (item.isLive) {
                    // On live items Left and Right only reveal the buttons and move the button
                    // selection; live streams are never seeked here.
                    exoPlayer.showVodControls(controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
                    moveSelectedButton(queue, currentIndex, selectedButton, -1)
                } else if (vodPanel.value != VodPanel.NONE) {
                    // With a panel open, Left and Right toggle between audio and subtitles and put
                    // the selection on the new list's selected track, or on 0 when none is marked.
                    vodPanel.value = if (vodPanel.value == VodPanel.AUDIO) VodPanel.SUBTITLES else VodPanel.AUDIO
                    selectedTrackOption.intValue = (if (vodPanel.value == VodPanel.AUDIO) audioChoices.value.indexOfFirst { it.selected } else subtitleChoices.value.indexOfFirst { it.selected }).coerceAtLeast(0)
                } else if (controlSurface.value == ControlSurface.BUTTONS) {
                    moveSelectedButton(queue, currentIndex, selectedButton, -1)
                } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                    // A pending preview moves in 10-second steps, while the fallback below seeks
                    // the player immediately by 30 seconds.
                    seekPreviewMs.value = (seekPreviewMs.value!! - 10_000L).coerceAtLeast(0L)
                } else seekVodTo(queue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, controlSurface, (exoPlayer.currentPosition - 30_000L).coerceAtLeast(0L))
                // Every Left press reveals the controls, whichever branch ran.
                controlsVisible.value = true
            }
            Key.DirectionRight -> {
                if (item.isLive) {
                    exoPlayer.showVodControls(controlsVisible, controlSurface, seekPreviewMs, ControlSurface.BUTTONS)
                    moveSelectedButton(queue, currentIndex, selectedButton, 1)
                } else if (vodPanel.value != VodPanel.NONE) {
                    vodPanel.value = if (vodPanel.value == VodPanel.AUDIO) VodPanel.SUBTITLES else VodPanel.AUDIO
                    selectedTrackOption.intValue = (if (vodPanel.value == VodPanel.AUDIO) audioChoices.value.indexOfFirst { it.selected } else subtitleChoices.value.indexOfFirst { it.selected }).coerceAtLeast(0)
                } else if (controlSurface.value == ControlSurface.BUTTONS) {
                    moveSelectedButton(queue, currentIndex, selectedButton, 1)
                } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                    seekPreviewMs.value = clampVodSeekTarget(seekPreviewMs.value!! + 10_000L, durationMs.longValue)
                } else seekVodTo(queue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, controlSurface, clampVodSeekTarget(exoPlayer.currentPosition + 30_000L, durationMs.longValue))
                controlsVisible.value = true
            }
            Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                // An error takes priority: confirm restarts the current item from the player's
                // position instead of acting on panels or buttons.
                if (errorMessage.value != null) play(queue, exoPlayer, retryAttempts, currentIndex, guideIndex, errorMessage, reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs, controlsVisible, currentIndex.intValue, resumeMs = exoPlayer.currentPosition)
                else if (vodPanel.value != VodPanel.NONE) {
                    // getOrNull makes confirm do nothing when the list is empty or the stored
                    // index is past its end.
                    val choice = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value.getOrNull(selectedTrackOption.intValue) else subtitleChoices.value.getOrNull(selectedTrackOption.intValue)
                    choice?.let { exoPlayer.applyTrackChoice(vodPanel, controlsVisible, it, if (vodPanel.value == VodPanel.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT) }
                } else if (controlSurface.value == ControlSurface.TIMELINE && seekPreviewMs.value != null) {
                    // The previewed target is committed and then cleared, which ends preview mode
                    // for the timeline.
                    seekVodTo(queue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, controlSurface, seekPreviewMs.value!!)
                    seekPreviewMs.value = null
                } else if (controlSurface.value == ControlSurface.BUTTONS) activateSelectedButton(queue, exoPlayer, currentIndex, selectedButton, vodPanel, audioChoices, selectedTrackOption, controlsVisible, controlSurface, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, subtitleChoices)
                else if (controlsVisible.value) {
                    if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                }
                // Set after each branch, so any confirm press leaves the controls visible.
                controlsVisible.value = true
            }
            Key.Menu -> {
                // Menu cycles the VOD track panel: none -> audio -> subtitles -> none.
                if (!item.isLive) vodPanel.value =
                    when (vodPanel.value) {
                        VodPanel.NONE -> VodPanel.AUDIO
                        VodPanel.AUDIO -> VodPanel.SUBTITLES
                        VodPanel.SUBTITLES -> VodPanel.NONE
                    }
                // Runs after the panel change, so the selection points at the chosen track of the
                // newly shown list, or 0 when none is selected.
                if (!item.isLive) selectedTrackOption.intValue =
                    if (vodPanel.value == VodPanel.AUDIO) audioChoices.value.indexOfFirst { it.selected }.coerceAtLeast(0)
                    else subtitleChoices.value.indexOfFirst { it.selected }.coerceAtLeast(0)
                // Menu still shows the controls on live items, even though the panel is not
                // changed there.
                controlsVisible.value = true
            }
            // Back and Escape hand over to closeOrExit, which receives the player, scope and
            // repository needed to close the current layer or leave playback.
            Key.Back, Key.Escape -> closeOrExit(queue, onExit, currentIndex, vodPanel, seekPreviewMs, controlsVisible, liveGuideVisible, exoPlayer, scope, repository)
            else -> return false
        }
        // Reached only by mapped keys; unmapped keys returned false above.
        return true
    }
}
