/*
 * Plays a non-live item through LibVLC inside a Compose screen, with a remote-friendly overlay of
 * seek buttons, a timeline and audio/subtitle panels. The screen composable owns the LibVLC
 * instance, the MediaPlayer and a set of remembered state holders, and the top-level helpers take
 * those holders as parameters and write to them, so key handling, back handling and the player
 * event listener all share one set of state. Key events and the back button lead into helpers that
 * drive the player and then call showVlcControls to reveal the overlay. A 500 ms polling loop and
 * the VLC event listener feed position, duration, loading state and track lists back into that
 * state, and saveVlcProgress stores the position on stop, end and back-exit.
 */
package com.velvilia.player.playback

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import com.velvilia.player.BuildConfig
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Shared palette for overlay highlights, dark text on active pills and muted labels.
 */
private val VlcMint = Color(0xFF43E6A5)
private val VlcNight = Color(0xFF05070B)
private val VlcMuted = Color(0xFFB9C2CC)

/**
 * Returns true only for non-live items whose extension, after trimming spaces and leading dots and
 * lowercasing, is "mkv". For example, " .MKV" becomes "mkv" and returns true, and a null extension
 * returns false.
 */
fun PlaybackItem.shouldUseVlcVod(): Boolean {
    if (isLive) return false
    return extension?.trim()?.trimStart('.')?.lowercase() == "mkv"
}

/**
 * Builds the whole VLC playback screen. It creates the player, wires window setup, media loading,
 * polling and auto-hide into effects, and draws the video surface under a conditional overlay.
 */
@Composable
fun VlcVodPlaybackScreen(
    queue: PlaybackQueue,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so that progress reads and writes use one repository for the life of the screen.
    val repository = remember { LibraryRepository(context) }
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // Read from the queue on every composition. The two loading and polling effects are keyed on
    // its id and restart when it changes.
    val item = queue.selected

    val controlsVisible = remember { mutableStateOf(true) }
    val isPlaying = remember { mutableStateOf(false) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    // Null means no seek is in progress. A non-null value is the timeline position being
    // previewed, and the overlay shows it instead of positionMs.
    val seekPreviewMs = remember { mutableStateOf<Long?>(null) }
    // Chooses which part of the overlay receives navigation, either the button tray or the
    // timeline.
    val controlSurface = remember { mutableStateOf(VlcControlSurface.BUTTONS) }
    val selectedButton = remember { mutableStateOf(VlcButton.PLAY_PAUSE) }
    val panel = remember { mutableStateOf(VlcPanel.NONE) }
    // Index into whichever choice list the open panel shows. It is set by openVlcPanel and read by
    // applyVlcPanelChoice.
    val selectedTrackOption = remember { mutableStateOf(0) }
    val audioChoices = remember { mutableStateOf<List<VlcTrackChoice>>(emptyList()) }
    val subtitleChoices = remember { mutableStateOf<List<VlcTrackChoice>>(emptyList()) }
    // Starts true so the loading status shows until a Playing event or the polling loop sees
    // progress.
    val loading = remember { mutableStateOf(true) }
    // A non-null message keeps the overlay on screen until a later Playing event clears it.
    val error = remember { mutableStateOf<String?>(null) }

    // Created once per screen with 1200 ms network and file caching, HTTP reconnect and any
    // available hardware decoder. It is passed to VlcPlayerDisposable together with the player.
    val libVlc = remember {
        LibVLC(
            context,
            arrayListOf(
                "--network-caching=1200",
                "--file-caching=1200",
                "--http-reconnect",
                "--avcodec-hw=any",
            ),
        )
    }
    // Also serves as the key of the DisposableEffect below, so window setup and the event listener
    // are installed once per player.
    val mediaPlayer = remember { MediaPlayer(libVlc) }

    // Back is handled in layers by closeVlcOrExit. It closes the panel first, then cancels a seek
    // preview, then hides the controls, and only after that saves progress and leaves.
    BackHandler {
        closeVlcOrExit(
            onExit,
            panel,
            mediaPlayer,
            controlsVisible,
            controlSurface,
            seekPreviewMs,
            scope,
            durationMs,
            positionMs,
            repository,
            item,
        )
    }

    DisposableEffect(mediaPlayer) {
        // The Activity is found by unwrapping the context, so both activity and window may be
        // null. The orientation and system UI flags are captured before any change so they can be
        // handed to VlcPlayerDisposable.
        val activity = context.findActivity()
        val window = activity?.window
        val previousOrientation = activity?.requestedOrientation
        @Suppress("DEPRECATION")
        val previousSystemUi = window?.decorView?.systemUiVisibility ?: 0

        // Only the mobile build forces sensor landscape, keeps the screen on and hides the system
        // bars with sticky immersive flags.
        if (BuildConfig.IS_MOBILE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            @Suppress("DEPRECATION")
            window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // Player events are written straight into the shared state holders. Events not listed here
        // are ignored.
        mediaPlayer.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Opening,
                MediaPlayer.Event.Buffering,
                -> loading.value = true
                MediaPlayer.Event.Playing -> {
                    loading.value = false
                    error.value = null
                    isPlaying.value = true
                    // Rebuilds the track lists so the panels show the tracks the player reports
                    // once playback has begun.
                    refreshVlcTracks(mediaPlayer, audioChoices, subtitleChoices)
                }
                MediaPlayer.Event.Paused -> isPlaying.value = false
                MediaPlayer.Event.Stopped,
                MediaPlayer.Event.EndReached,
                -> {
                    isPlaying.value = false
                    // Progress is saved on stop and end-of-media as well as on back-exit.
                    saveVlcProgress(mediaPlayer, scope, durationMs, positionMs, repository, item)
                }
                MediaPlayer.Event.EncounteredError -> {
                    loading.value = false
                    error.value = "No se pudo reproducir este contenido con VLC."
                    // The log line carries the item id and URI for diagnosis, while the user sees
                    // only the message above.
                    Log.e("UrbeVlc", "VLC error item=${item.id} uri=${item.uri}")
                }
            }
        }

        // The effect's last expression must be a DisposableEffectResult. VlcPlayerDisposable
        // supplies it, receiving the saved window state and everything saveVlcProgress needs.
        VlcPlayerDisposable(
            mediaPlayer,
            libVlc,
            window,
            previousSystemUi,
            activity,
            previousOrientation,
            scope,
            durationMs,
            positionMs,
            repository,
            item,
        )
    }

    // Runs again whenever the item id changes. It takes focus so keys reach the handler, then
    // builds and starts the media.
    LaunchedEffect(item.id) {
        focusRequester.requestFocus()
        // Starts from zero when the queue asks for it, and otherwise from the repository's stored
        // position for this item.
        val startMs = if (queue.startFromBeginning) 0L else repository.position(item)
        val media = Media(libVlc, item.uri)
        media.setHWDecoderEnabled(true, false)
        media.addOption(":network-caching=1200")
        media.addOption(":file-caching=1200")
        if (startMs > 0L) {
            // The start-time option takes whole seconds, so 95,400 ms becomes 95 and the remaining
            // 400 ms is dropped.
            media.addOption(":start-time=${startMs / 1000L}")
        }
        mediaPlayer.media = media
        // The local Media reference is released once the player holds it. This is a LibVLC
        // reference-counted object.
        media.release()
        mediaPlayer.play()
        // After a 250 ms pause, the seek is repeated in milliseconds so the exact stored position
        // is reached, including the part lost to whole-second rounding.
        if (startMs > 0L) {
            delay(250)
            mediaPlayer.setTime(startMs)
        }
    }

    LaunchedEffect(item.id) {
        // Polls every 500 ms until the item id changes or the screen leaves the composition, which
        // cancels the loop.
        while (true) {
            // Time and length can be negative before they are known, so both are clamped to 0. A
            // duration of 0 hides the timeline.
            positionMs.longValue = mediaPlayer.time.coerceAtLeast(0L)
            durationMs.longValue = mediaPlayer.length.coerceAtLeast(0L)
            // Loading is cleared once the player is playing or has passed 1.5 s. For example, a
            // player paused at 2,000 ms counts as loaded. isPlaying is only updated in that case.
            if (mediaPlayer.isPlaying || positionMs.longValue > 1_500L) {
                loading.value = false
                isPlaying.value = mediaPlayer.isPlaying
            }
            refreshVlcTracks(mediaPlayer, audioChoices, subtitleChoices)
            delay(500)
        }
    }

    // Auto-hides the controls after a few seconds of uninterrupted playback.
    LaunchedEffect(controlsVisible.value, isPlaying.value, seekPreviewMs.value, panel.value) {
        // Keyed on all four values, so any change cancels the pending delay and starts a new 4.5 s
        // countdown.
        if (controlsVisible.value && isPlaying.value && seekPreviewMs.value == null && panel.value == VlcPanel.NONE) {
            delay(4_500)
            // Conditions are checked again after the delay, so a pause, a seek preview or an open
            // panel that began in the meantime keeps the controls visible.
            if (isPlaying.value && seekPreviewMs.value == null && panel.value == VlcPanel.NONE) {
                controlsVisible.value = false
            }
        }
    }

    // The Box owns focus and previews key events, which lets the handler see keys before its
    // children do.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent(
                remember(mediaPlayer, scope, repository, item, onExit) {
                    // The handler is rebuilt only when its listed keys change. The state holders
                    // passed to it are stable objects, so it always reads their current values.
                    VlcKeyHandler(
                        mediaPlayer,
                        onExit,
                        panel,
                        controlsVisible,
                        controlSurface,
                        seekPreviewMs,
                        scope,
                        durationMs,
                        positionMs,
                        repository,
                        item,
                        audioChoices,
                        subtitleChoices,
                        selectedTrackOption,
                        selectedButton,
                        error,
                    )
                },
            ),
    ) {
        // The factory attaches the player's video output to the newly created VLCVideoLayout.
        AndroidView(
            factory = { viewContext ->
                VLCVideoLayout(viewContext).also { layout ->
                    mediaPlayer.attachViews(layout, null, false, false)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Forces the overlay on while content is loading or has failed, even if the controls are
        // hidden.
        if (controlsVisible.value || error.value != null || loading.value) {
            CleanVlcOverlay(
                item = item,
                isPlaying = isPlaying.value,
                loading = loading.value,
                error = error.value,
                positionMs = seekPreviewMs.value ?: positionMs.longValue,
                durationMs = durationMs.longValue,
                seeking = seekPreviewMs.value != null,
                controlSurface = controlSurface.value,
                selectedButton = selectedButton.value,
                panel = panel.value,
                choices = if (panel.value == VlcPanel.AUDIO) audioChoices.value else subtitleChoices.value,
                selectedTrackOption = selectedTrackOption.value,
            )
        }
    }
}

/**
 * Draws the overlay: a top and bottom gradient, the title, an optional track panel, a timeline
 * drawn only when the duration is known, the button tray and a status line. The tray shows a
 * highlight only while the button surface has focus and no panel is open.
 */
@Composable
private fun CleanVlcOverlay(
    item: PlaybackItem,
    isPlaying: Boolean,
    loading: Boolean,
    error: String?,
    positionMs: Long,
    durationMs: Long,
    seeking: Boolean,
    controlSurface: VlcControlSurface,
    selectedButton: VlcButton,
    panel: VlcPanel,
    choices: List<VlcTrackChoice>,
    selectedTrackOption: Int,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xC9000000),
                        Color.Transparent,
                        Color.Transparent,
                        Color(0xEE000000),
                    ),
                ),
            ),
    ) {
        Column(modifier = Modifier.align(Alignment.TopStart).padding(42.dp)) {
            Text("PELÍCULA · VLC", color = VlcMint, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.height(7.dp))
            Text(item.title, color = Color.White, fontSize = 29.sp, fontWeight = FontWeight.Bold)
        }

        if (panel != VlcPanel.NONE) {
            VlcTrackPanel(
                title = if (panel == VlcPanel.AUDIO) "Audio" else "Subtítulos",
                choices = choices,
                selected = selectedTrackOption,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 42.dp),
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xF0000000))))
                .padding(start = 42.dp, top = 72.dp, end = 42.dp, bottom = 34.dp),
        ) {
            if (durationMs > 0L) {
                VlcTimeline(positionMs, durationMs, controlSurface == VlcControlSurface.TIMELINE)
                Spacer(Modifier.height(16.dp))
            }
            VlcControlTray(isPlaying, selectedButton, controlSurface == VlcControlSurface.BUTTONS && panel == VlcPanel.NONE)
            // An error takes precedence over the loading text. When neither applies, no status
            // line or spacer is drawn.
            val status = error ?: if (loading) "Cargando contenido..." else null
            if (status != null) {
                Spacer(Modifier.height(12.dp))
                Text(status, color = if (error != null) Color(0xFFFF6B6B) else VlcMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Lays out seek and play/pause pills on the left and track pills on the right. At most one pill is
 * highlighted, and only when active is true.
 */
@Composable
private fun VlcControlTray(isPlaying: Boolean, selectedButton: VlcButton, active: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            VlcPill("-30", active && selectedButton == VlcButton.BACK_30)
            Spacer(Modifier.width(14.dp))
            // The centre pill shows a pause glyph while playing and a play glyph otherwise, and
            // uses the large style.
            VlcPill(if (isPlaying) "Ⅱ" else "▶", active && selectedButton == VlcButton.PLAY_PAUSE, true)
            Spacer(Modifier.width(14.dp))
            VlcPill("+30", active && selectedButton == VlcButton.FORWARD_30)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            VlcPill("Audio", active && selectedButton == VlcButton.AUDIO)
            Spacer(Modifier.width(10.dp))
            VlcPill("Subs", active && selectedButton == VlcButton.SUBTITLES)
        }
    }
}

/**
 * Lists track choices as rows and highlights the row at the selected index.
 */
@Composable
private fun VlcTrackPanel(
    title: String,
    choices: List<VlcTrackChoice>,
    selected: Int,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .width(310.dp)
            .background(Color(0xF205070B), RoundedCornerShape(18.dp))
            .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = VlcMint, fontSize = 13.sp, fontWeight = FontWeight.Black)
        // Only the first eight choices are drawn, so a selected index of 8 or higher highlights no
        // row.
        choices.take(8).forEachIndexed { index, choice ->
            val active = index == selected
            Text(
                text = choice.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (active) Color.White else Color(0xFF111820), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = if (active) VlcNight else Color.White,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.Black else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun VlcTimeline(positionMs: Long, durationMs: Long, seeking: Boolean) {
    // For example, 30,000 ms of 120,000 ms gives a fill of 0.25. A zero duration is treated as 1
    // ms and the result is clamped to 0..1, so it cannot divide by zero or overflow the bar.
    val progress = (positionMs.toFloat() / durationMs.coerceAtLeast(1L)).coerceIn(0f, 1f)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The seeking flag switches the position text and the fill to their highlight colours.
            Text(formatVlcTime(positionMs), color = if (seeking) VlcMint else Color.White, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text(formatVlcTime(durationMs), color = VlcMuted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(7.dp)
                .background(Color(0x66FFFFFF), RoundedCornerShape(20.dp)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .height(7.dp)
                    .background(if (seeking) Color.White else VlcMint, RoundedCornerShape(20.dp)),
            )
        }
    }
}

@Composable
internal fun VlcPill(label: String, active: Boolean = false, large: Boolean = false) {
    Text(
        text = label,
        modifier = Modifier
            .background(if (active) Color.White else Color(0x66101620), RoundedCornerShape(999.dp))
            .border(1.dp, if (active) Color.White else Color(0x44FFFFFF), RoundedCornerShape(999.dp))
            .padding(horizontal = if (large) 24.dp else 18.dp, vertical = if (large) 13.dp else 11.dp),
        color = if (active) VlcNight else Color.White,
        fontSize = if (large) 18.sp else 14.sp,
        fontWeight = FontWeight.Black,
    )
}

/**
 * Formats milliseconds as m:ss-style text, dropping sub-second parts. For example, 3,725,000 ms
 * gives "1:02:05", 65,000 ms gives "01:05", and negative values give "00:00".
 */
internal fun formatVlcTime(value: Long): String {
    val totalSeconds = (value / 1_000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) "%d:%02d:%02d".format(hours, minutes, seconds)
    else "%02d:%02d".format(minutes, seconds)
}

/**
 * Uses the player's length when it is positive, otherwise the last polled duration, which may
 * itself be 0 when unknown.
 */
internal fun safeVlcDuration(mediaPlayer: MediaPlayer, durationMs: MutableLongState): Long =
    mediaPlayer.length.takeIf { it > 0L } ?: durationMs.longValue

/**
 * Rebuilds both choice lists from the player. An empty or null audio list becomes one placeholder
 * entry built with its last argument true. The subtitle list always starts with a disabled entry
 * with id -1, which is marked selected when the current subtitle track is negative.
 */
private fun refreshVlcTracks(
    mediaPlayer: MediaPlayer,
    audioChoices: MutableState<List<VlcTrackChoice>>,
    subtitleChoices: MutableState<List<VlcTrackChoice>>,
) {
    val audio = mediaPlayer.audioTracks?.map { track ->
        VlcTrackChoice(
            id = track.id,
            name = track.name ?: "Audio ${track.id}",
            selected = track.id == mediaPlayer.audioTrack,
        )
    }.orEmpty().ifEmpty { listOf(VlcTrackChoice(-1, "Sin pistas de audio", true, true)) }
    audioChoices.value = audio

    val subtitles = buildList {
        add(VlcTrackChoice(-1, "Subtítulos desactivados", mediaPlayer.spuTrack < 0, true))
        mediaPlayer.spuTracks?.forEach { track ->
            add(
                VlcTrackChoice(
                    id = track.id,
                    name = track.name ?: "Subtítulo ${track.id}",
                    selected = track.id == mediaPlayer.spuTrack,
                ),
            )
        }
    }
    subtitleChoices.value = subtitles
}

/**
 * Shows the overlay and points navigation at the given surface. Most helpers call it last so every
 * action reveals the controls on the button tray.
 */
internal fun showVlcControls(
    mediaPlayer: MediaPlayer,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    seekPreviewMs: MutableState<Long?>,
    surface: VlcControlSurface = VlcControlSurface.BUTTONS,
) {
    controlsVisible.value = true
    controlSurface.value = surface
    // Entering the timeline starts the seek preview from the current playback time.
    if (surface == VlcControlSurface.TIMELINE && seekPreviewMs.value == null) {
        seekPreviewMs.value = mediaPlayer.time.coerceAtLeast(0L)
    }
}

/**
 * Moves the highlight with wrap-around. Because mod returns a non-negative result, moving back
 * from the first entry selects the last one.
 */
internal fun moveVlcButton(selectedButton: MutableState<VlcButton>, delta: Int) {
    val all = VlcButton.entries
    selectedButton.value = all[(selectedButton.value.ordinal + delta).mod(all.size)]
}

/**
 * Track lists are refreshed before the panel opens, so the highlighted row matches the player's
 * current track.
 */
internal fun openVlcPanel(
    mediaPlayer: MediaPlayer,
    audioChoices: MutableState<List<VlcTrackChoice>>,
    subtitleChoices: MutableState<List<VlcTrackChoice>>,
    panel: MutableState<VlcPanel>,
    selectedTrackOption: MutableState<Int>,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    seekPreviewMs: MutableState<Long?>,
    target: VlcPanel,
) {
    refreshVlcTracks(mediaPlayer, audioChoices, subtitleChoices)
    panel.value = target
    val choices = if (target == VlcPanel.AUDIO) audioChoices.value else subtitleChoices.value
    // For example, with [disabled, track A (selected)] the index is 1. When nothing is selected,
    // indexOfFirst returns -1, which is clamped to row 0.
    selectedTrackOption.value = choices.indexOfFirst { it.selected }.coerceAtLeast(0)
    showVlcControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs)
}

/**
 * Applies the highlighted row to the open panel, then closes it and refreshes the lists. An
 * out-of-range index changes nothing but still closes the panel.
 */
internal fun applyVlcPanelChoice(
    panel: MutableState<VlcPanel>,
    audioChoices: MutableState<List<VlcTrackChoice>>,
    subtitleChoices: MutableState<List<VlcTrackChoice>>,
    selectedTrackOption: MutableState<Int>,
    mediaPlayer: MediaPlayer,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    seekPreviewMs: MutableState<Long?>,
) {
    val choices = if (panel.value == VlcPanel.AUDIO) audioChoices.value else subtitleChoices.value
    choices.getOrNull(selectedTrackOption.value)?.let { choice ->
        if (panel.value == VlcPanel.AUDIO && !choice.off) {
            mediaPlayer.setAudioTrack(choice.id)
        } else if (panel.value == VlcPanel.SUBTITLES) {
            mediaPlayer.setSpuTrack(choice.id)
        }
    }
    panel.value = VlcPanel.NONE
    refreshVlcTracks(mediaPlayer, audioChoices, subtitleChoices)
    showVlcControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs)
}

/**
 * Runs the action of the highlighted tray button. Seeks go through seekVlcTo and track buttons go
 * through openVlcPanel.
 */
internal fun performVlcButton(
    mediaPlayer: MediaPlayer,
    selectedButton: MutableState<VlcButton>,
    item: PlaybackItem,
    durationMs: MutableLongState,
    seekPreviewMs: MutableState<Long?>,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    audioChoices: MutableState<List<VlcTrackChoice>>,
    subtitleChoices: MutableState<List<VlcTrackChoice>>,
    panel: MutableState<VlcPanel>,
    selectedTrackOption: MutableState<Int>,
) {
    when (selectedButton.value) {
        // Jumps back 30 s without going below zero, so a time of 20,000 ms seeks to 0.
        VlcButton.BACK_30 -> seekVlcTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, (mediaPlayer.time - 30_000L).coerceAtLeast(0L))
        VlcButton.PLAY_PAUSE -> if (mediaPlayer.isPlaying) mediaPlayer.pause() else mediaPlayer.play()
        VlcButton.FORWARD_30 -> {
            // Jumps forward 30 s, capped at the duration only when it is known.
            val duration = safeVlcDuration(mediaPlayer, durationMs)
            val next = mediaPlayer.time + 30_000L
            seekVlcTo(item, mediaPlayer, durationMs, seekPreviewMs, positionMs, controlsVisible, controlSurface, if (duration > 0L) next.coerceAtMost(duration) else next)
        }
        VlcButton.AUDIO -> openVlcPanel(mediaPlayer, audioChoices, subtitleChoices, panel, selectedTrackOption, controlsVisible, controlSurface, seekPreviewMs, VlcPanel.AUDIO)
        VlcButton.SUBTITLES -> openVlcPanel(mediaPlayer, audioChoices, subtitleChoices, panel, selectedTrackOption, controlsVisible, controlSurface, seekPreviewMs, VlcPanel.SUBTITLES)
    }
}

/**
 * Clamps the target to the valid range, clears any preview, updates positionMs at once so the
 * overlay shows the new time before the next poll, then seeks the player.
 */
internal fun seekVlcTo(
    item: PlaybackItem,
    mediaPlayer: MediaPlayer,
    durationMs: MutableLongState,
    seekPreviewMs: MutableState<Long?>,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    target: Long,
) {
    val safeDuration = safeVlcDuration(mediaPlayer, durationMs)
    // For example, a target of 7,300,000 ms with a duration of 7,200,000 ms seeks to 7,200,000.
    // With an unknown duration, only negative targets are changed, and they become 0.
    val bounded = if (safeDuration > 0L) target.coerceIn(0L, safeDuration) else target.coerceAtLeast(0L)
    Log.i("UrbeVlc", "seek item=${item.id} from=${mediaPlayer.time} to=$bounded duration=$safeDuration")
    seekPreviewMs.value = null
    positionMs.longValue = bounded
    mediaPlayer.setTime(bounded)
    showVlcControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs)
}

/**
 * Each back press undoes one layer of the overlay. onExit runs only after progress has been saved.
 */
internal fun closeVlcOrExit(
    onExit: () -> Unit,
    panel: MutableState<VlcPanel>,
    mediaPlayer: MediaPlayer,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<VlcControlSurface>,
    seekPreviewMs: MutableState<Long?>,
    scope: CoroutineScope,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    repository: LibraryRepository,
    item: PlaybackItem,
) {
    when {
        panel.value != VlcPanel.NONE -> {
            panel.value = VlcPanel.NONE
            showVlcControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs)
        }
        seekPreviewMs.value != null -> {
            seekPreviewMs.value = null
            showVlcControls(mediaPlayer, controlsVisible, controlSurface, seekPreviewMs)
        }
        // Hiding visible controls uses up this back press without leaving the screen.
        controlsVisible.value -> controlsVisible.value = false
        else -> {
            saveVlcProgress(mediaPlayer, scope, durationMs, positionMs, repository, item)
            onExit()
        }
    }
}

/**
 * Saves the larger of the player's time and the last polled position, because the player's time
 * may have dropped once it has stopped. Nothing is saved while the duration or the position is 0.
 */
internal fun saveVlcProgress(
    mediaPlayer: MediaPlayer,
    scope: CoroutineScope,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    repository: LibraryRepository,
    item: PlaybackItem,
) {
    val duration = safeVlcDuration(mediaPlayer, durationMs)
    val position = mediaPlayer.time.coerceAtLeast(positionMs.longValue)
    if (duration > 0L && position > 0L) {
        // Saves on exit run on after the screen leaves the composition and its scope is cancelled.
        scope.launch(NonCancellable) { repository.savePosition(item, position, duration) }
    }
}

/**
 * Walks the ContextWrapper chain until an Activity is found, returning null if the chain ends at a
 * plain Context. Being tailrec, it runs as a loop.
 */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
