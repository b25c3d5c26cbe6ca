/*
 * Turns key-down events from a remote or keyboard into actions on a LibVLC player, and returns
 * whether each key was consumed so that unhandled keys can pass on. Every key is routed by the
 * same priority: an open audio or subtitle panel comes first, then the active control surface
 * (buttons or timeline), then direct playback. The handler holds no state of its own and reads and
 * writes the Compose state objects it is given, so the UI redraws from the same values. On the
 * timeline, arrow keys move a pending seek preview, and the player only seeks when the preview is
 * committed.
 */
package com.velvilia.player.playback

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velvilia.player.data.LibraryRepository

import kotlinx.coroutines.CoroutineScope

import org.videolan.libvlc.MediaPlayer

/**
 * Usable anywhere a (KeyEvent) -> Boolean handler is expected, because it implements that function
 * type.
 */
internal class VlcKeyHandler(
    private val mediaPlayer: MediaPlayer,
    private val onExit: () -> Unit,
    private val panelState: MutableState<VlcPanel>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val controlSurfaceState: MutableState<VlcControlSurface>,
    private val seekPreviewState: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val durationState: MutableLongState,
    private val positionState: MutableLongState,
    private val repository: LibraryRepository,
    private val item: PlaybackItem,
    private val audioChoicesState: MutableState<List<VlcTrackChoice>>,
    private val subtitleChoicesState: MutableState<List<VlcTrackChoice>>,
    private val selectedTrackState: MutableState<Int>,
    private val selectedButtonState: MutableState<VlcButton>,
    private val errorState: MutableState<String?>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are reported as not consumed, so each action runs once per press.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Back, Key.Escape -> {
                // Back always reports the key as consumed, whether closeVlcOrExit closes a panel or
                // leaves the screen.
                closeVlcOrExit(onExit, panelState, mediaPlayer, controlsVisibleState, controlSurfaceState, seekPreviewState, scope, durationState, positionState, repository, item)
                true
            }
            Key.DirectionLeft -> {
                // With a track panel open, left/right switch between the audio and subtitle panels.
                if (panelState.value != VlcPanel.NONE) {
                    // Left and right each switch to the other panel, so either key toggles between
                    // audio and subtitles.
                    openVlcPanel(mediaPlayer, audioChoicesState, subtitleChoicesState, panelState, selectedTrackState, controlsVisibleState, controlSurfaceState, seekPreviewState, if (panelState.value == VlcPanel.AUDIO) VlcPanel.SUBTITLES else VlcPanel.AUDIO)
                } else if (controlSurfaceState.value == VlcControlSurface.BUTTONS) {
                    moveVlcButton(selectedButtonState, -1)
                } else if (controlSurfaceState.value == VlcControlSurface.TIMELINE && seekPreviewState.value != null) {
                    // Moves the preview back 10 s and stops at zero, so a preview of 5000 ms
                    // becomes 0.
                    seekPreviewState.value = (seekPreviewState.value!! - 10_000L).coerceAtLeast(0L)
                } else {
                    // Covers both the case with no surface active and a timeline with no preview,
                    // and jumps straight back 30 s from the live playback time.
                    seekVlcTo(item, mediaPlayer, durationState, seekPreviewState, positionState, controlsVisibleState, controlSurfaceState, (mediaPlayer.time - 30_000L).coerceAtLeast(0L))
                }
                // Any left press keeps the controls visible, whichever branch ran.
                controlsVisibleState.value = true
                true
            }
            Key.DirectionRight -> {
                // The duration is read once for the branches below, and a value of 0 or less is
                // treated as unknown, so there is no upper clamp.
                val duration = safeVlcDuration(mediaPlayer, durationState)
                if (panelState.value != VlcPanel.NONE) {
                    openVlcPanel(mediaPlayer, audioChoicesState, subtitleChoicesState, panelState, selectedTrackState, controlsVisibleState, controlSurfaceState, seekPreviewState, if (panelState.value == VlcPanel.AUDIO) VlcPanel.SUBTITLES else VlcPanel.AUDIO)
                } else if (controlSurfaceState.value == VlcControlSurface.BUTTONS) {
                    moveVlcButton(selectedButtonState, 1)
                } else if (controlSurfaceState.value == VlcControlSurface.TIMELINE && seekPreviewState.value != null) {
                    val next = seekPreviewState.value!! + 10_000L
                    // With a 100000 ms duration, a preview of 95000 moves to 105000 and is clamped
                    // to 100000.
                    seekPreviewState.value = if (duration > 0) next.coerceAtMost(duration) else next
                } else {
                    val next = mediaPlayer.time + 30_000L
                    seekVlcTo(item, mediaPlayer, durationState, seekPreviewState, positionState, controlsVisibleState, controlSurfaceState, if (duration > 0) next.coerceAtMost(duration) else next)
                }
                controlsVisibleState.value = true
                true
            }
            Key.DirectionUp -> {
                if (panelState.value != VlcPanel.NONE) {
                    val choices = if (panelState.value == VlcPanel.AUDIO) audioChoicesState.value else subtitleChoicesState.value
                    // floorMod wraps the selection from the first entry to the last: index 0 with
                    // 3 choices gives 2. An empty list leaves the index unchanged.
                    if (choices.isNotEmpty()) selectedTrackState.value = Math.floorMod(selectedTrackState.value - 1, choices.size)
                } else if (controlSurfaceState.value == VlcControlSurface.TIMELINE && seekPreviewState.value != null) {
                    val duration = safeVlcDuration(mediaPlayer, durationState)
                    // Up on the timeline is a coarser 60 s step forward, with the same clamp as
                    // Right.
                    val next = seekPreviewState.value!! + 60_000L
                    seekPreviewState.value = if (duration > 0) next.coerceAtMost(duration) else next
                } else if (controlSurfaceState.value == VlcControlSurface.BUTTONS) {
                    showVlcControls(mediaPlayer, controlsVisibleState, controlSurfaceState, seekPreviewState, VlcControlSurface.TIMELINE)
                } else {
                    // Any other surface, including a timeline with no preview, moves to the
                    // buttons.
                    showVlcControls(mediaPlayer, controlsVisibleState, controlSurfaceState, seekPreviewState, VlcControlSurface.BUTTONS)
                }
                controlsVisibleState.value = true
                true
            }
            Key.DirectionDown -> {
                if (panelState.value != VlcPanel.NONE) {
                    val choices = if (panelState.value == VlcPanel.AUDIO) audioChoicesState.value else subtitleChoicesState.value
                    // Wraps from the last entry to the first: index 2 with 3 choices gives 0.
                    if (choices.isNotEmpty()) selectedTrackState.value = (selectedTrackState.value + 1) % choices.size
                } else if (controlSurfaceState.value == VlcControlSurface.TIMELINE) {
                    // The pending preview is dropped before the timeline is left, so it is never
                    // committed.
                    seekPreviewState.value = null
                    showVlcControls(mediaPlayer, controlsVisibleState, controlSurfaceState, seekPreviewState, VlcControlSurface.BUTTONS)
                } else {
                    showVlcControls(mediaPlayer, controlsVisibleState, controlSurfaceState, seekPreviewState, VlcControlSurface.BUTTONS)
                }
                // Unlike the other arrow keys, Down does not set controlsVisibleState itself.
                true
            }
            Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                // A shown error comes first: confirming clears it and tries playback again.
                if (errorState.value != null) {
                    errorState.value = null
                    mediaPlayer.play()
                } else if (panelState.value != VlcPanel.NONE) {
                    applyVlcPanelChoice(panelState, audioChoicesState, subtitleChoicesState, selectedTrackState, mediaPlayer, controlsVisibleState, controlSurfaceState, seekPreviewState)
                } else if (controlSurfaceState.value == VlcControlSurface.TIMELINE && seekPreviewState.value != null) {
                    // Confirming on the timeline commits the preview position as the real seek
                    // target.
                    seekVlcTo(item, mediaPlayer, durationState, seekPreviewState, positionState, controlsVisibleState, controlSurfaceState, seekPreviewState.value!!)
                } else if (controlSurfaceState.value == VlcControlSurface.BUTTONS) {
                    performVlcButton(mediaPlayer, selectedButtonState, item, durationState, seekPreviewState, positionState, controlsVisibleState, controlSurfaceState, audioChoicesState, subtitleChoicesState, panelState, selectedTrackState)
                } else if (mediaPlayer.isPlaying) {
                    // With no surface or panel active, confirm and the play/pause key toggle
                    // playback.
                    mediaPlayer.pause()
                } else {
                    mediaPlayer.play()
                }
                controlsVisibleState.value = true
                true
            }
            else -> false
        }
    }
}
