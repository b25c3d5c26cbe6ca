/*
 * Plays a PlaybackQueue on a remote-driven screen with ExoPlayer. PlaybackScreen first resolves
 * the account's buffer profile, showing black until it has one. Only then does it compose
 * ExoPlaybackScreen, which builds the player with buffer durations taken from that profile. All
 * screen state lives in remembered Compose state objects, passed by reference to a
 * PlaybackListener, a PlaybackKeyHandler and the top-level functions below, so they all read and
 * write the same values. Every start goes through play(), which bumps playbackGeneration.
 * reconnect() waits, drops its retry if the generation has moved, and after MAX_RECONNECT_ATTEMPTS
 * failures leaves the error on screen.
 */
package com.velvilia.player.playback

import android.util.Log
import android.view.SurfaceView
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import com.velvilia.player.data.LibraryRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Overlay colours, internal so other files of the same module can use them.
 */
internal val PlayerMint = Color(0xFF43E6A5)
internal val PlayerNight = Color(0xFF05070B)
internal val PlayerMuted = Color(0xFFB9C2CC)

/**
 * With the delay below multiplied by the attempt number, retries wait 1.5 s, 3 s and 4.5 s. A
 * fourth consecutive failure shows the error instead.
 */
private const val MAX_RECONNECT_ATTEMPTS = 3
private const val RECONNECT_DELAY_MS = 1_500L

@Composable
fun PlaybackScreen(queue: PlaybackQueue, onExit: () -> Unit) {
    // Matroska on-demand items play through libVLC instead of ExoPlayer.
    if (queue.selected.shouldUseVlcVod()) {
        VlcVodPlaybackScreen(queue, onExit)
        return
    }
    val context = LocalContext.current
    val repository = remember { LibraryRepository(context) }
    // The buffer profile is the signed-in account's playback_buffer, read from the panel session;
    // signed out or unreachable, the account's default "normal" applies.
    val bufferProfile = produceState<String?>(null) {
        // A missing token makes let return null, and so does a null playbackBuffer. A failed
        // session call becomes null through runCatching. Every one of these cases ends in
        // "normal", so the state leaves null exactly once.
        value = withContext(Dispatchers.IO) {
            runCatching {
                repository.accountStore.token()?.let { repository.accountClient.session(it).account.playbackBuffer }
            }.getOrNull()
        } ?: "normal"
    }
    val profile = bufferProfile.value
    // The player is not built until the profile is known, because its buffer durations are fixed
    // when ExoPlayer is built.
    if (profile == null) Box(Modifier.fillMaxSize().background(Color.Black))
    else ExoPlaybackScreen(queue, onExit, repository, profile)
}

@Composable
private fun ExoPlaybackScreen(
    queue: PlaybackQueue,
    onExit: () -> Unit,
    repository: LibraryRepository,
    bufferProfile: String,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }

    val isPlaying = remember { mutableStateOf(false) }
    val playbackState = remember { mutableIntStateOf(Player.STATE_IDLE) }
    val reconnecting = remember { mutableStateOf(false) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    // coerceIn pulls a stale selectedIndex back into range. It throws on an empty queue, so the
    // queue must hold at least one item.
    val currentIndex = remember { mutableIntStateOf(queue.selectedIndex.coerceIn(queue.items.indices)) }
    val reconnectReason = remember { mutableStateOf<String?>(null) }
    // A counter rather than a flag. Each increment is a new key for the reconnect effect, and 0
    // means no request has been made yet.
    val reconnectRequest = remember { mutableIntStateOf(0) }
    val retryAttempts = remember { mutableIntStateOf(0) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Resume point for an on-demand reconnect. play() seeds it with the start position, the 500 ms
    // poll advances it while the player is ready, and a seek sets it to the target.
    val lastStableVodPositionMs = remember { mutableLongStateOf(0L) }
    // Incremented by every play(). A reconnect that is waiting compares it with the value it saw,
    // to learn whether another playback has started since.
    val playbackGeneration = remember { mutableIntStateOf(0) }
    val audioChoices = remember { mutableStateOf<List<TrackChoice>>(emptyList()) }
    val subtitleChoices = remember { mutableStateOf<List<TrackChoice>>(emptyList()) }
    val controlsVisible = remember { mutableStateOf(true) }
    val controlSurface = remember { mutableStateOf(ControlSurface.NONE) }
    val selectedButton = remember { mutableStateOf(PlayerButton.PLAY_PAUSE) }
    val seekPreviewMs = remember { mutableStateOf<Long?>(null) }
    val vodPanel = remember { mutableStateOf(VodPanel.NONE) }
    val selectedTrackOption = remember { mutableIntStateOf(0) }
    val liveGuideVisible = remember { mutableStateOf(false) }
    // The guide cursor is kept apart from currentIndex, so browsing the guide does not change the
    // playing channel until play() sets both.
    val guideIndex = remember { mutableIntStateOf(currentIndex.intValue) }
    // Whole hours added to the present time when the guide looks up programmes.
    val guideTimeOffset = remember { mutableIntStateOf(0) }

    val exoPlayer = remember {
        // The profile is read once, when the remembered player is built. A later change of
        // bufferProfile does not rebuild it.
        val buffer = PlaybackBufferConfig.from(bufferProfile)
        ExoPlayer.Builder(context)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(buffer.minBufferMs, buffer.maxBufferMs, buffer.bufferForPlaybackMs, buffer.bufferForRebufferMs)
                    .build(),
            )
            .build()
    }

    // Back keys the key handler lets through, e.g. while the guide is open, close the same way.
    BackHandler {
        // Reached for Back keys the preview key handler did not consume. It unwinds the same
        // layers as the handler does.
        closeOrExit(queue, onExit, currentIndex, vodPanel, seekPreviewMs, controlsVisible, liveGuideVisible, exoPlayer, scope, repository)
    }

    DisposableEffect(exoPlayer) {
        val listener = PlaybackListener(
            isPlaying, exoPlayer, queue, playbackState, reconnecting, durationMs, currentIndex, reconnectReason,
            reconnectRequest, scope, repository, audioChoices, subtitleChoices, errorMessage, retryAttempts,
            lastStableVodPositionMs, controlsVisible, guideIndex, seekPreviewMs, vodPanel, controlSurface, playbackGeneration,
        )
        exoPlayer.addListener(listener)
        PlayerListenerDisposable(exoPlayer, listener)
    }

    DisposableEffect(view) {
        val window = context.findActivity()?.window
        // Unlike the phone player, the screen is kept on for the whole time this screen is shown,
        // paused or not.
        view.keepScreenOn = true
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ScreenKeepOnDisposable(view, window)
    }

    LaunchedEffect(exoPlayer) {
        // The focusable Box needs focus before onPreviewKeyEvent receives any remote keys.
        focusRequester.requestFocus()
        val item = queue.items[currentIndex.intValue]
        // On-demand items resume at the saved position unless the queue asks for the beginning.
        val resumeMs = if (item.isLive || queue.startFromBeginning) 0L else repository.position(item)
        play(queue, exoPlayer, retryAttempts, currentIndex, guideIndex, errorMessage, reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs, controlsVisible, currentIndex.intValue, resumeMs = resumeMs)
    }

    LaunchedEffect(exoPlayer) {
        while (true) {
            // Polled every 500 ms into state, because the player's position is not observable. A
            // negative value before the first frame is shown as 0.
            positionMs.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
            // Only a position reached while ready counts as stable; an on-demand reconnect resumes
            // there.
            if (exoPlayer.playbackState == Player.STATE_READY) lastStableVodPositionMs.longValue = positionMs.longValue
            delay(500)
        }
    }

    // Each new reconnect request (a live channel that ended or failed) plays the channel again.
    LaunchedEffect(reconnectRequest.intValue) {
        // On first composition the key is 0 and nothing has failed yet. Because the key is the
        // counter's value, a new request cancels a reconnect still waiting in its delay.
        if (reconnectRequest.intValue == 0) return@LaunchedEffect
        // A null reason also takes this path. takeUnless passes null through and the elvis
        // operator then supplies the ended message, so only real error texts are shown as they
        // are.
        val reason = reconnectReason.value.takeUnless { it == "ended" } ?: "La transmisión del canal terminó."
        reconnect(reason, queue, exoPlayer, retryAttempts, currentIndex, guideIndex, errorMessage, reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs, controlsVisible)
    }

    // Auto-hides the controls after a few seconds of uninterrupted playback; hidden controls hold
    // no focus, so Left/Right seek again.
    LaunchedEffect(controlsVisible.value, isPlaying.value, seekPreviewMs.value, vodPanel.value) {
        if (!controlsVisible.value) {
            controlSurface.value = ControlSurface.NONE
        } else if (isPlaying.value && seekPreviewMs.value == null && vodPanel.value == VodPanel.NONE) {
            delay(4_500)
            controlsVisible.value = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent(
                remember(exoPlayer, scope, repository, onExit) {
                    PlaybackKeyHandler(
                        queue, exoPlayer, currentIndex, liveGuideVisible, guideIndex, retryAttempts, errorMessage,
                        reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs,
                        controlsVisible, guideTimeOffset, onExit, scope, repository, audioChoices, subtitleChoices,
                        selectedTrackOption, durationMs, selectedButton, positionMs,
                    )
                },
            )
            .onKeyEvent { event ->
                // Of the keys the handler lets through, Guide opens the live guide on the playing
                // channel.
                if (event.type == KeyEventType.KeyDown && event.key == Key.Guide && queue.items[currentIndex.intValue].isLive) {
                    guideIndex.intValue = currentIndex.intValue
                    liveGuideVisible.value = true
                    true
                } else false
            },
    ) {
        AndroidView(
            factory = { viewContext -> SurfaceView(viewContext).also { exoPlayer.setVideoSurfaceView(it) } },
            modifier = Modifier.fillMaxSize(),
        )

        // Read from currentIndex on each recomposition, so the overlay follows channel changes and
        // reconnects.
        val item = queue.items[currentIndex.intValue]
        // An error message outranks reconnecting, which outranks buffering. The error text
        // therefore stays even while the player buffers again.
        val status = errorMessage.value
            ?: if (reconnecting.value) "Reconectando..."
            else if (playbackState.intValue == Player.STATE_BUFFERING) "Cargando contenido..."
            else null
        // The overlay stays while loading, reconnecting or after an error, even with hidden controls.
        if (controlsVisible.value || status != null) {
            PlaybackOverlay(
                item = item,
                index = currentIndex.intValue,
                isPlaying = isPlaying.value,
                status = status,
                error = errorMessage.value != null,
                positionMs = seekPreviewMs.value ?: positionMs.longValue,
                durationMs = durationMs.longValue,
                controlSurface = controlSurface.value,
                selectedButton = selectedButton.value,
                panel = vodPanel.value,
                choices = if (vodPanel.value == VodPanel.AUDIO) audioChoices.value else subtitleChoices.value,
                selectedTrackOption = selectedTrackOption.intValue,
            )
        }
        if (liveGuideVisible.value) {
            LiveGuide(queue.items, guideIndex.intValue, currentIndex.intValue, guideTimeOffset.intValue)
        }
    }
}

@Composable
private fun PlaybackOverlay(
    item: PlaybackItem,
    index: Int,
    isPlaying: Boolean,
    status: String?,
    error: Boolean,
    positionMs: Long,
    durationMs: Long,
    controlSurface: ControlSurface,
    selectedButton: PlayerButton,
    panel: VodPanel,
    choices: List<TrackChoice>,
    selectedTrackOption: Int,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xC9000000), Color.Transparent, Color.Transparent, Color(0xEE000000)))),
    ) {
        Column(modifier = Modifier.align(Alignment.TopStart).padding(42.dp)) {
            val label = when (item.type) {
                // Channels are numbered from 1 and padded to two digits: index 4 shows 05, index
                // 120 shows 121.
                PlaybackType.LIVE -> "EN VIVO · CANAL ${(index + 1).toString().padStart(2, '0')}"
                PlaybackType.MOVIE -> "PELÍCULA"
                PlaybackType.EPISODE -> "EPISODIO"
            }
            Text(label, color = PlayerMint, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.height(7.dp))
            Text(item.title, color = Color.White, fontSize = 29.sp, fontWeight = FontWeight.Bold)
            if (item.isLive) {
                Spacer(Modifier.height(10.dp))
                Text("Ahora: ${guideProgram(item, 0, true)}", color = Color.White, fontSize = 15.sp, maxLines = 1)
                Text("Después: ${guideProgram(item, 0, false)}", color = PlayerMuted, fontSize = 14.sp, maxLines = 1)
            }
        }

        if (panel != VodPanel.NONE) {
            TrackPanel(
                title = if (panel == VodPanel.AUDIO) "Audio" else "Subtítulos",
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
            // On-demand items with an unknown duration of 0 or less get no timeline, only the
            // button row.
            if (!item.isLive && durationMs > 0L) {
                VlcTimeline(positionMs, durationMs, controlSurface == ControlSurface.TIMELINE)
                Spacer(Modifier.height(16.dp))
            }
            // Button highlighting is off while a track panel is open, so only the panel shows a
            // selection.
            val active = controlSurface == ControlSurface.BUTTONS && panel == VodPanel.NONE
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (item.isLive) {
                    VlcPill(if (isPlaying) "Ⅱ" else "▶", active, true)
                    Spacer(Modifier.width(18.dp))
                    Text("▲▼ Canales · GUIDE Guía", color = PlayerMuted, fontSize = 13.sp)
                } else {
                    // The row follows the declaration order of PlayerButton.
                    PlayerButton.entries.forEach { button ->
                        val text = when (button) {
                            PlayerButton.BACK_30 -> "-30"
                            PlayerButton.PLAY_PAUSE -> if (isPlaying) "Ⅱ" else "▶"
                            PlayerButton.FORWARD_30 -> "+30"
                            PlayerButton.AUDIO -> "Audio"
                            PlayerButton.SUBTITLES -> "Subs"
                        }
                        VlcPill(text, active && selectedButton == button, button == PlayerButton.PLAY_PAUSE)
                        Spacer(Modifier.width(12.dp))
                    }
                }
            }
            if (status != null) {
                Spacer(Modifier.height(12.dp))
                Text(status, color = if (error) Color(0xFFFF6B6B) else PlayerMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (error) Text("Pulsá OK para reintentar.", color = PlayerMuted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun TrackPanel(title: String, choices: List<TrackChoice>, selected: Int, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .width(310.dp)
            .background(Color(0xF205070B), RoundedCornerShape(18.dp))
            .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = PlayerMint, fontSize = 13.sp, fontWeight = FontWeight.Black)
        // The header and this line show for an empty list, and the loop below adds no rows.
        if (choices.isEmpty()) Text("Sin pistas disponibles", color = PlayerMuted, fontSize = 14.sp)
        choices.forEachIndexed { index, choice ->
            val active = index == selected
            Text(
                text = if (choice.selected) "${choice.label} ✓" else choice.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (active) Color.White else Color(0xFF111820), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = if (active) PlayerNight else Color.White,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.Black else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun LiveGuide(items: List<PlaybackItem>, guideIndex: Int, currentIndex: Int, timeOffset: Int) {
    val listState = rememberLazyListState()
    // Keeps the cursor row in view, a few rows below the top of the list.
    LaunchedEffect(guideIndex) { listState.scrollToItem((guideIndex - 3).coerceAtLeast(0)) }
    val row = LiveGuideItemContent(items, guideIndex, currentIndex, timeOffset)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF205070B))
            .padding(42.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("GUÍA DE CANALES", color = PlayerMint, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
            Text(if (timeOffset == 0) "Ahora" else "Dentro de $timeOffset h", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = items.size,
                key = LiveGuideItemKey(items) { index, item -> "$index:${item.id}" },
                contentType = LiveGuideItemType(items),
            ) { index -> row(this, index) }
        }
    }
}

/**
 * The now (current = true) or next programme of a channel at the present time plus timeOffset
 * hours. Once the current programme has ended by then, the next one moves into the now column and
 * the next column has nothing left to show. EPG times are epoch milliseconds, like the other times
 * the app stores.
 */
internal fun guideProgram(item: PlaybackItem, timeOffset: Int, current: Boolean): String {
    // Hours become milliseconds: an offset of 2 looks 7_200_000 ms ahead.
    val at = System.currentTimeMillis() + timeOffset * 3_600_000L
    // An unknown end time never counts as ended, so the now column keeps the current programme.
    val ended = item.currentEnd?.let { it <= at } == true
    // Current and not ended shows the current programme. Current and ended shows the next
    // programme, starting at the current end. Next and not ended shows the next programme. Next
    // and ended falls through to nothing, which prints "Sin información".
    val (start, title) = when {
        current && !ended -> item.currentStart to item.currentProgram
        current || !ended -> item.currentEnd to item.nextProgram
        else -> null to null
    }
    if (title.isNullOrBlank()) return "Sin información"
    // Without a start time only the title is shown. Times are formatted as HH:mm in the device's
    // default time zone.
    return start?.let { "${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it))}  $title" } ?: title
}

/**
 * Starts the queue item at index. On-demand items start at resumeMs, live ones at their default
 * position. attempt is the reconnect attempt this start belongs to, 0 for a new start.
 */
internal fun play(
    queue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    retryAttempts: MutableIntState,
    currentIndex: MutableIntState,
    guideIndex: MutableIntState,
    errorMessage: MutableState<String?>,
    reconnecting: MutableState<Boolean>,
    seekPreviewMs: MutableState<Long?>,
    vodPanel: MutableState<VodPanel>,
    controlSurface: MutableState<ControlSurface>,
    playbackGeneration: MutableIntState,
    lastStableVodPositionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    index: Int,
    showControls: Boolean = true,
    resumeMs: Long = 0L,
    attempt: Int = 0,
) {
    val item = queue.items[index]
    // A new generation drops any reconnect still waiting for the playback this one replaces.
    playbackGeneration.intValue++
    currentIndex.intValue = index
    guideIndex.intValue = index
    // A fresh start resets the count to 0, while a reconnect carries its attempt number forward.
    // That way consecutive failures count toward the limit.
    retryAttempts.intValue = attempt
    errorMessage.value = null
    // Keeps "Reconectando..." on screen for a reconnect start, while a normal start clears it.
    reconnecting.value = attempt > 0
    seekPreviewMs.value = null
    vodPanel.value = VodPanel.NONE
    controlSurface.value = ControlSurface.NONE
    // Seeding the stable position with the start point means a failure before the player is ready
    // retries at the same spot, not at 0.
    lastStableVodPositionMs.longValue = resumeMs
    controlsVisible.value = showControls
    val mediaItem = MediaItem.fromUri(item.uri)
    // Live items start at the default position the player picks; on-demand items start at
    // resumeMs.
    if (item.isLive) exoPlayer.setMediaItem(mediaItem) else exoPlayer.setMediaItem(mediaItem, resumeMs)
    exoPlayer.prepare()
    exoPlayer.playWhenReady = true
}

/**
 * Plays the current item again after a wait that grows with each attempt; past the last attempt it
 * stops and leaves the reason on screen, where Enter retries.
 */
private suspend fun reconnect(
    reason: String,
    queue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    retryAttempts: MutableIntState,
    currentIndex: MutableIntState,
    guideIndex: MutableIntState,
    errorMessage: MutableState<String?>,
    reconnecting: MutableState<Boolean>,
    seekPreviewMs: MutableState<Long?>,
    vodPanel: MutableState<VodPanel>,
    controlSurface: MutableState<ControlSurface>,
    playbackGeneration: MutableIntState,
    lastStableVodPositionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
) {
    // Example: after two failed reconnects retryAttempts is 2, so this is attempt 3 and waits 4.5
    // s. The next failure gives attempt 4, which stops here.
    val attempt = retryAttempts.intValue + 1
    if (attempt > MAX_RECONNECT_ATTEMPTS) {
        reconnecting.value = false
        errorMessage.value = reason
        return
    }
    reconnecting.value = true
    // Captured before the delay, so the check below can tell whether another play() ran during the
    // wait.
    val generation = playbackGeneration.intValue
    delay(RECONNECT_DELAY_MS * attempt)
    // A channel change or a manual retry during the wait has started its own playback.
    if (playbackGeneration.intValue != generation) return
    // Keeps the current visibility of the controls, so a retry in the background does not bring
    // them up. On-demand items resume at the last stable position; live items ignore resumeMs.
    play(queue, exoPlayer, retryAttempts, currentIndex, guideIndex, errorMessage, reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs, controlsVisible, currentIndex.intValue, showControls = controlsVisible.value, resumeMs = lastStableVodPositionMs.longValue, attempt = attempt)
}

internal fun handlePlaybackError(
    queue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    currentIndex: MutableIntState,
    errorMessage: MutableState<String?>,
    reconnectReason: MutableState<String?>,
    reconnectRequest: MutableIntState,
    retryAttempts: MutableIntState,
    reconnecting: MutableState<Boolean>,
    lastStableVodPositionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    guideIndex: MutableIntState,
    seekPreviewMs: MutableState<Long?>,
    vodPanel: MutableState<VodPanel>,
    controlSurface: MutableState<ControlSurface>,
    playbackGeneration: MutableIntState,
    error: PlaybackException,
) {
    val item = queue.items[currentIndex.intValue]
    Log.e("UrbePlayer", "error item=${item.id} code=${error.errorCodeName}", error)
    // Each pair of codes gets its own message, and every other code gets the generic one. The
    // error is already in the log with its code name.
    val reason = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        -> "El servidor no entregó este contenido."
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        -> "No hay conexión con el servidor."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        -> "Este formato no se puede reproducir."
        else -> "No se pudo reproducir este contenido."
    }
    if (item.isLive) {
        // A failing channel takes the same reconnect path as a channel that ended.
        reconnectReason.value = reason
        reconnectRequest.intValue++
    } else {
        // On-demand failures retry in the screen scope directly. Overlapping retries are sorted
        // out by the generation check inside reconnect().
        scope.launch {
            reconnect(reason, queue, exoPlayer, retryAttempts, currentIndex, guideIndex, errorMessage, reconnecting, seekPreviewMs, vodPanel, controlSurface, playbackGeneration, lastStableVodPositionMs, controlsVisible)
        }
    }
}

internal fun refreshTrackChoices(
    audioChoices: MutableState<List<TrackChoice>>,
    subtitleChoices: MutableState<List<TrackChoice>>,
    tracks: Tracks,
) {
    audioChoices.value = trackChoices(tracks, C.TRACK_TYPE_AUDIO, "Audio")
    val subtitles = trackChoices(tracks, C.TRACK_TYPE_TEXT, "Subtítulo")
    // The first subtitle row turns subtitles off; it is marked while no text track is selected.
    subtitleChoices.value = listOf(TrackChoice("Subtítulos desactivados", null, off = true, selected = subtitles.none { it.selected })) + subtitles
}

private fun trackChoices(tracks: Tracks, type: Int, fallback: String): List<TrackChoice> =
    tracks.groups.filter { it.type == type }
        .flatMap { group -> (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it } }
        .mapIndexed { number, (group, index) ->
            val format = group.getTrackFormat(index)
            TrackChoice(
                label = format.label
                    ?: format.language?.let { Locale.forLanguageTag(it).displayLanguage }?.takeIf { it.isNotBlank() }
                    ?: "$fallback ${number + 1}",
                override = TrackSelectionOverride(group.mediaTrackGroup, index),
                selected = group.isTrackSelected(index),
            )
        }

internal fun ExoPlayer.applyTrackChoice(
    vodPanel: MutableState<VodPanel>,
    controlsVisible: MutableState<Boolean>,
    choice: TrackChoice,
    trackType: Int,
) {
    // The off row disables the whole track type; picking any other row enables it again.
    val parameters = trackSelectionParameters.buildUpon().setTrackTypeDisabled(trackType, choice.off)
    // A row without an override clears the overrides of this type and leaves the choice to the
    // player. The off row also has no override.
    if (choice.override != null) parameters.setOverrideForType(choice.override) else parameters.clearOverridesOfType(trackType)
    trackSelectionParameters = parameters.build()
    // A choice closes the panel but keeps the controls shown, so the auto-hide countdown can start
    // again.
    vodPanel.value = VodPanel.NONE
    controlsVisible.value = true
}

internal fun saveCurrentProgress(
    queue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    currentIndex: MutableIntState,
    repository: LibraryRepository,
) {
    val item = queue.items[currentIndex.intValue]
    val duration = exoPlayer.duration
    val position = exoPlayer.currentPosition
    // An unknown duration is negative and a position of 0 has nothing to resume, so neither is
    // saved.
    if (duration > 0L && position > 0L) {
        // Saves on exit run on after the screen leaves the composition and its scope is cancelled.
        scope.launch(NonCancellable) { repository.savePosition(item, position, duration) }
    }
}

/**
 * A duration of 0 or less is unknown, so the target is then only kept from going negative.
 */
internal fun clampVodSeekTarget(target: Long, durationMs: Long): Long =
    if (durationMs > 0L) target.coerceIn(0L, durationMs) else target.coerceAtLeast(0L)

internal fun ExoPlayer.showVodControls(
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<ControlSurface>,
    seekPreviewMs: MutableState<Long?>,
    surface: ControlSurface,
) {
    controlsVisible.value = true
    controlSurface.value = surface
    // Entering the timeline starts the seek preview at the current playback position.
    if (surface == ControlSurface.TIMELINE && seekPreviewMs.value == null) {
        seekPreviewMs.value = currentPosition.coerceAtLeast(0L)
    }
}

/**
 * Live items only have the play/pause button; on-demand items move over all buttons, wrapping at
 * both ends.
 */
internal fun moveSelectedButton(
    queue: PlaybackQueue,
    currentIndex: MutableIntState,
    selectedButton: MutableState<PlayerButton>,
    delta: Int,
) {
    val buttons = if (queue.items[currentIndex.intValue].isLive) listOf(PlayerButton.PLAY_PAUSE) else PlayerButton.entries
    // mod rather than % wraps both ways: with 5 buttons, +1 from index 4 gives 0 and -1 from 0
    // gives 4. A selection not in the list, such as an on-demand button on a live item, counts as
    // index 0.
    selectedButton.value = buttons[(buttons.indexOf(selectedButton.value).coerceAtLeast(0) + delta).mod(buttons.size)]
}

internal fun activateSelectedButton(
    queue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    currentIndex: MutableIntState,
    selectedButton: MutableState<PlayerButton>,
    vodPanel: MutableState<VodPanel>,
    audioChoices: MutableState<List<TrackChoice>>,
    selectedTrackOption: MutableIntState,
    controlsVisible: MutableState<Boolean>,
    controlSurface: MutableState<ControlSurface>,
    durationMs: MutableLongState,
    lastStableVodPositionMs: MutableLongState,
    positionMs: MutableLongState,
    reconnecting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    seekPreviewMs: MutableState<Long?>,
    subtitleChoices: MutableState<List<TrackChoice>>,
) {
    when (selectedButton.value) {
        // Going back is floored at 0 and going forward is capped at a known duration. seekVodTo
        // bounds the target once more.
        PlayerButton.BACK_30 -> seekVodTo(queue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, controlSurface, (exoPlayer.currentPosition - 30_000L).coerceAtLeast(0L))
        PlayerButton.PLAY_PAUSE -> if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        PlayerButton.FORWARD_30 -> seekVodTo(queue, exoPlayer, currentIndex, durationMs, lastStableVodPositionMs, positionMs, reconnecting, errorMessage, seekPreviewMs, controlSurface, clampVodSeekTarget(exoPlayer.currentPosition + 30_000L, durationMs.longValue))
        // A panel opens on its selected track, or on the first row when none is marked.
        PlayerButton.AUDIO -> {
            vodPanel.value = VodPanel.AUDIO
            // indexOfFirst returns -1 when no track is marked, and that becomes row 0.
            selectedTrackOption.intValue = audioChoices.value.indexOfFirst { it.selected }.coerceAtLeast(0)
        }
        PlayerButton.SUBTITLES -> {
            vodPanel.value = VodPanel.SUBTITLES
            selectedTrackOption.intValue = subtitleChoices.value.indexOfFirst { it.selected }.coerceAtLeast(0)
        }
    }
    // Every button press shows the controls, whatever the button did.
    controlsVisible.value = true
}

internal fun seekVodTo(
    queue: PlaybackQueue,
    exoPlayer: ExoPlayer,
    currentIndex: MutableIntState,
    durationMs: MutableLongState,
    lastStableVodPositionMs: MutableLongState,
    positionMs: MutableLongState,
    reconnecting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    seekPreviewMs: MutableState<Long?>,
    controlSurface: MutableState<ControlSurface>,
    target: Long,
) {
    val bounded = clampVodSeekTarget(target, durationMs.longValue)
    Log.i("UrbePlayer", "seek item=${queue.items[currentIndex.intValue].id} from=${exoPlayer.currentPosition} to=$bounded")
    // A seek commits the preview, so the overlay goes back to the playing position, which is set
    // to the target just below.
    seekPreviewMs.value = null
    // The shown position moves at once, and a reconnect resumes from the new spot.
    positionMs.longValue = bounded
    lastStableVodPositionMs.longValue = bounded
    // A seek on a player stopped by an error prepares it again at the target.
    if (errorMessage.value != null) {
        errorMessage.value = null
        // Shows "Reconectando..." while the player prepares again after the error.
        reconnecting.value = true
        exoPlayer.prepare()
    }
    exoPlayer.seekTo(bounded)
    // After a jump with no control focused, the timeline takes the focus to show where it went.
    if (controlSurface.value == ControlSurface.NONE) controlSurface.value = ControlSurface.TIMELINE
}

/**
 * Back unwinds one layer at a time: guide, track panel, seek preview, controls; only then it saves
 * progress and exits.
 */
internal fun closeOrExit(
    queue: PlaybackQueue,
    onExit: () -> Unit,
    currentIndex: MutableIntState,
    vodPanel: MutableState<VodPanel>,
    seekPreviewMs: MutableState<Long?>,
    controlsVisible: MutableState<Boolean>,
    liveGuideVisible: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    repository: LibraryRepository,
) {
    // Only the first layer that matches closes, so each Back press removes one layer.
    when {
        liveGuideVisible.value -> liveGuideVisible.value = false
        vodPanel.value != VodPanel.NONE -> vodPanel.value = VodPanel.NONE
        seekPreviewMs.value != null -> seekPreviewMs.value = null
        controlsVisible.value -> controlsVisible.value = false
        else -> {
            // Progress is saved only on a real exit, not when Back merely closes a layer.
            saveCurrentProgress(queue, exoPlayer, scope, currentIndex, repository)
            onExit()
        }
    }
}
