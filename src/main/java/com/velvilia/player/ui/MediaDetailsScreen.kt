/*
 * Shows a TV details screen for one library item: backdrop artwork under gradient scrims, a title
 * and metadata line, a synopsis, an action row, a row of related items, and an overlay for
 * reporting a problem. MediaDetailsScreen keeps its state keyed on item.id and fills it in one
 * LaunchedEffect. That effect loads related items, favourite status, the saved playback position
 * and metadata, then moves focus to the main play button. DetailButton and RelatedCard each track
 * their own focus and change their look when focused. Text goes through cleanTextOrNull and
 * cleanRatingOrNull before it is shown, and formatResume builds the resume label.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.MediaMetadata
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore
import com.velvilia.player.data.XtreamClient
import com.velvilia.player.playback.PlaybackItemFactory
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Play and related taps go back to the caller through onPlay and onRelated; favourite toggling and
 * reporting run here as coroutines in the composition's scope. onPlay(false) asks to resume and
 * onPlay(true) asks to start from the beginning.
 */
@Composable
fun MediaDetailsScreen(
    item: LibraryItem,
    onPlay: (fromBeginning: Boolean) -> Unit,
    onRelated: (LibraryItem) -> Unit,
) {
    val context = LocalContext.current
    val libraryRepository = remember { LibraryRepository(context) }
    val providerStore = remember { ProviderStore(context) }
    val client = remember { XtreamClient() }
    val accountClient = remember { UrbeAccountClient() }
    val accountStore = remember { UrbeAccountStore(context) }
    val scope = rememberCoroutineScope()
    // State keyed on item.id is thrown away and rebuilt when the screen is shown for another item,
    // for example after choosing a related card. Without the key, the old item's favourite flag,
    // position and metadata would stay on screen.
    val relatedState = remember(item.id) { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var related by relatedState
    var metadata by remember(item.id) { mutableStateOf<MediaMetadata?>(null) }
    var metadataLoaded by remember(item.id) { mutableStateOf(false) }
    // The favourite and report flags, like the related list, are kept as MutableState holders and
    // not only as delegated vars. Passing a holder lets a helper coroutine write to the same state
    // that this composable reads.
    val favoriteState = remember(item.id) { mutableStateOf(false) }
    var isFavorite by favoriteState
    val reportState = remember(item.id) { mutableStateOf(false) }
    var reportOpen by reportState
    var savedPositionMs by remember(item.id) { mutableStateOf(0L) }
    val focusRequester = remember(item.id) { FocusRequester() }
    val firstRelatedFocusRequester = remember(item.id) { FocusRequester() }
    // This list state is not keyed on item.id, so it is kept when the item changes.
    val relatedListState = rememberLazyListState()

    // Runs again whenever item.id changes, and a new run cancels the previous one. All loading is
    // done one step after another in this single coroutine.
    LaunchedEffect(item.id) {
        metadataLoaded = false
        // Reads the first page of 18 items with the same kind, category and quality, drops the
        // current item and keeps at most 12. For example, if the page holds the current item, 17
        // remain and the first 12 are shown.
        related = libraryRepository.page(
            item.kind,
            item.category,
            item.quality,
            0,
            18,
        ).filter { it.id != item.id }.take(12)
        // The local flag is combined with the account's flag by OR, so the item counts as a
        // favourite if either side says so. A failing remote call counts as false and leaves the
        // local value.
        isFavorite = libraryRepository.isFavorite(item.id)
        val token = accountStore.token()
        if (token != null) {
            isFavorite = isFavorite || runCatching {
                accountClient.vodItem(token, item.id).favorite
            }.getOrDefault(false)
        }

        // The saved position can only be looked up when provider credentials exist and the factory
        // can build a playback item. In every other case it stays 0, and the screen then offers
        // only "Ver".
        val credentials = providerStore.load()?.credentials
        if (credentials != null) {
            PlaybackItemFactory.fromLibrary(item, credentials)?.let { playbackItem ->
                savedPositionMs = libraryRepository.position(playbackItem)
            }
        }
        // If the item already has an overview, year or genre, metadata is built from the item
        // itself with no network call. Only items with none of these fetch metadata from the
        // provider.
        if (item.overview != null || item.year != null || item.genre != null) {
            metadata = MediaMetadata(
                title = item.name,
                plot = item.overview.cleanTextOrNull(),
                item.imageUrl,
                backdrop = item.backdropUrl ?: item.imageUrl,
                year = item.year.cleanTextOrNull(),
                duration = null,
                rating = item.rating.cleanRatingOrNull(),
                genre = item.genre.cleanTextOrNull(),
            )
        } else if (credentials != null) {
            // Uses the provider's own id when there is one, otherwise the library id. Any
            // exception leaves metadata null.
            metadata = runCatching {
                client.fetchVodMetadata(credentials, item.providerItemId ?: item.id, item.name)
            }.getOrNull()
        }
        // Once this flag is true, a missing plot shows the "not available" text and no longer the
        // loading text.
        metadataLoaded = true
        // The short wait lets the action row compose before focus is requested. requestFocus
        // throws if its requester is not yet attached to a node, and runCatching absorbs that.
        delay(120)
        runCatching { focusRequester.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().background(UrbeColors.Night)) {
        // Uses the metadata backdrop when there is one, otherwise the item's own image.
        val hero = metadata?.backdrop ?: item.imageUrl
        RemoteArtwork(
            hero,
            { Box(Modifier.fillMaxSize().background(UrbeColors.Night)) },
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The horizontal scrim runs from opaque Night on the left to 45% alpha on the right,
        // keeping the text column readable over the artwork.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(UrbeColors.Night, UrbeColors.Night.copy(alpha = 0.94f), UrbeColors.Night.copy(alpha = 0.45f))
                )
            )
        )
        // The vertical scrim goes from transparent at the top to opaque Night at the bottom,
        // behind the related row.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, UrbeColors.Night.copy(alpha = 0.30f), UrbeColors.Night)
                )
            )
        )

        Column(
            modifier = Modifier.fillMaxSize().padding(start = 54.dp, top = 48.dp, end = 42.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "VELVILIA · ${item.category.label.uppercase()}",
                color = UrbeColors.Mint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.8.sp,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = metadata?.title ?: item.name,
                modifier = Modifier.width(650.dp),
                color = Color.White,
                fontSize = 42.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 45.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(13.dp))
            // Cleans each part again because metadata may come from the provider uncleaned. Null
            // parts are skipped and the rest are joined with " · ", so if all four are null the
            // string is empty and the block below is left out, spacer included.
            val meta = listOfNotNull(metadata?.year.cleanTextOrNull(), metadata?.duration.cleanTextOrNull(), metadata?.rating.cleanRatingOrNull()?.let { "★ $it" }, metadata?.genre.cleanTextOrNull()).joinToString("  ·  ")
            if (meta.isNotBlank()) {
                Text(text = meta, color = UrbeColors.Mint, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.height(10.dp))
            }
            // Has three states: the cleaned plot, a "not available" message after loading, or a
            // loading message before loading ends.
            Text(
                text = metadata?.plot.cleanTextOrNull() ?: if (metadataLoaded) "Sinopsis no disponible para este titulo." else "Cargando detalles...",
                modifier = Modifier.width(610.dp),
                color = Color(0xFFD3DAE1),
                fontSize = 15.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(22.dp))

            // Null when there are no related items, so the buttons keep default down navigation.
            val relatedRequester = if (related.isNotEmpty()) firstRelatedFocusRequester else null
            // Pressing down from the action row jumps straight to the first related card.
            Row(
                modifier = Modifier.onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && related.isNotEmpty()) {
                        // Focus is redirected here because default down search from a button may
                        // not reach the lazy row's first card. A first card scrolled out of the row
                        // has left the composition, so the row scrolls back to it first.
                        scope.launch {
                            relatedListState.scrollToItem(0)
                            firstRelatedFocusRequester.requestFocus()
                        }
                        true
                    } else {
                        false
                    }
                },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Resuming is offered only from 10 s on. With less, a single "Ver" button plays
                // from the start. In both branches the first button carries focusRequester, so the
                // focus request made after loading always has a target.
                if (savedPositionMs >= 10_000L) {
                    DetailButton(
                        label = "Continuar ${formatResume(savedPositionMs)}",
                        icon = Icons.Default.PlayArrow,
                        primary = true,
                        modifier = Modifier.focusRequester(focusRequester),
                        downRequester = relatedRequester,
                    ) { onPlay(false) }
                    DetailButton(
                        label = "Ver desde el inicio",
                        icon = Icons.Default.Replay,
                        primary = false,
                        downRequester = relatedRequester,
                    ) { onPlay(true) }
                } else {
                    DetailButton(
                        label = "Ver",
                        icon = Icons.Default.PlayArrow,
                        primary = true,
                        modifier = Modifier.focusRequester(focusRequester),
                        downRequester = relatedRequester,
                    ) { onPlay(true) }
                }
                DetailButton(
                    label = if (isFavorite) "En favoritos" else "Favorito",
                    icon = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    primary = false,
                    downRequester = relatedRequester,
                ) {
                    // The favourite toggle gets favoriteState itself, so any change it writes
                    // updates the button label and icon on the next recomposition.
                    scope.launch(
                        block = ToggleDetailsFavorite(
                            libraryRepository,
                            item,
                            accountStore,
                            favoriteState,
                            accountClient,
                        )
                    )
                }
                DetailButton(
                    label = "Reportar",
                    icon = Icons.Default.ReportProblem,
                    primary = false,
                    downRequester = relatedRequester,
                ) { reportOpen = true }
            }

            // The weighted spacer takes the free height and pushes the related section to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            Text(text = "También te puede gustar", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            LazyRow(
                state = relatedListState,
                contentPadding = PaddingValues(vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keys by item id, so each card's composition state follows its item when the list
                // changes. The row content also receives both focus requesters, the click callback
                // and relatedState.
                items(related.size, key = { related[it].id }) { index ->
                    RelatedRowItemContent(
                        related, firstRelatedFocusRequester, focusRequester, onRelated, relatedState,
                    ).invoke(this, index)
                }
            }
        }

        // The overlay is composed last in the Box, so it draws above everything else on the
        // screen.
        if (reportOpen) {
            // Choosing a reason launches SendDetailsReport with reportState, the holder behind
            // reportOpen. Dismissing only clears the flag.
            ReportReasonOverlay(
                title = item.name,
                onDismiss = { reportOpen = false },
                onReport = { reason ->
                    scope.launch(
                        block = SendDetailsReport(
                            accountStore,
                            context,
                            reportState,
                            accountClient,
                            item,
                            reason,
                        )
                    )
                },
            )
        }
    }
}

@Composable
private fun ReportReasonOverlay(
    title: String,
    onDismiss: () -> Unit,
    onReport: (String) -> Unit,
) {
    // The reason text is passed to onReport exactly as it is written here.
    val reasons = listOf(
        "No reproduce",
        "Audio incorrecto / sin audio",
        "Idioma incorrecto",
        "Subtítulos incorrectos",
        "Contenido equivocado",
    )
    // The semi-opaque backdrop covers the whole screen. Back on key down closes the overlay and is
    // consumed; all other keys pass through to the buttons.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                if (event.key == Key.Back) {
                    onDismiss()
                    true
                } else {
                    false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .border(1.dp, UrbeColors.Mint, RoundedCornerShape(24.dp))
                .background(UrbeColors.Panel, RoundedCornerShape(24.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("REPORTAR CONTENIDO", color = UrbeColors.Mint, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 1.7.sp)
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("Elegí el problema para que aparezca en el panel.", color = UrbeColors.Muted, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            reasons.forEach { reason ->
                DetailButton(label = reason, icon = Icons.Default.ReportProblem, primary = false) {
                    onReport(reason)
                }
            }
            DetailButton(label = "Cancelar", icon = Icons.Default.Replay, primary = false) { onDismiss() }
        }
    }
}

/**
 * Whole minutes are used and remainders are dropped. 10,000 ms gives 0 minutes, raised to "desde
 * 1m"; 3,900,000 ms is 65 minutes and shows "desde 1h 5m".
 */
private fun formatResume(milliseconds: Long): String {
    val minutes = milliseconds / 60_000L
    return if (minutes < 60L) "desde ${minutes.coerceAtLeast(1L)}m" else "desde ${minutes / 60L}h ${minutes % 60L}m"
}

// Repairs UTF-8 text that was decoded as Latin-1 and drops placeholder values.
private fun String?.cleanTextOrNull(): String? = this
    ?.replace("Â", "")
    ?.replace("Ã©", "e")
    ?.replace("\u00C3\u00AD", "i")
    ?.replace("Ã¡", "a")
    ?.replace("Ã³", "o")
    ?.replace("Ãº", "u")
    ?.replace("â˜…", "★")
    ?.trim()
    ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) && !it.equals("sinopsis no disponible", ignoreCase = true) }

/**
 * Normalises a rating for display. A scale after a slash ("7/10") is dropped, a comma decimal
 * becomes a dot and any non-numeric characters are stripped. Zero or negative values become null.
 * Non-numeric text is kept only if it is at most five characters long.
 */
private fun String?.cleanRatingOrNull(): String? {
    // Text with no digits falls to the length check. For "N/A", the part before the slash is "N",
    // stripping leaves "", which does not parse, and "N/A" is kept because it has three
    // characters.
    val value = cleanTextOrNull() ?: return null
    val numeric = value.substringBefore('/').replace(",", ".").replace(Regex("[^0-9.]"), "").toDoubleOrNull()
    return when {
        // Formats to one decimal and then drops trailing zeros and the dot. For example, "7,50/10"
        // keeps "7,50", strips to "7.50" and shows as "7.5"; "8.0" shows as "8".
        numeric != null -> if (numeric <= 0.0) null else String.format(Locale.US, "%.1f", numeric).trimEnd('0').trimEnd('.')
        // A value such as "1.2.3" also ends up here, because after stripping it still fails to
        // parse as a double.
        value.length <= 5 -> value
        else -> null
    }
}

@Composable
private fun DetailButton(
    label: String,
    icon: ImageVector,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    downRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Focus comes before primary: a focused button is white with Night content whatever its role.
    // An unfocused primary button is mint, and the others are a raised colour at 92% alpha with
    // white content.
    val background = when {
        focused -> Color.White
        primary -> UrbeColors.Mint
        else -> UrbeColors.Raised.copy(alpha = 0.92f)
    }
    val content = if (focused || primary) UrbeColors.Night else Color.White
    // focusProperties sets down navigation only when a requester is given. onFocusChanged is
    // placed before clickable so it sees the focus of the clickable's focus target, and the border
    // takes the background colour when the button is primary or focused.
    Row(
        modifier = modifier
            .height(48.dp)
            .focusProperties { if (downRequester != null) down = downRequester }
            .background(background, RoundedCornerShape(12.dp))
            .border(1.dp, if (primary || focused) background else UrbeColors.Stroke, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 19.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = content)
        Spacer(Modifier.width(8.dp))
        Text(text = label, color = content, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Used by the related row. Its focus rules keep focus inside the row and send Up to the given
 * requester.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun RelatedCard(
    item: LibraryItem,
    modifier: Modifier = Modifier,
    isFirst: Boolean,
    isLast: Boolean,
    requester: FocusRequester,
    onClick: () -> Unit,
) {
    // Sides are closed to focus where the row ends: Left on the first card, Right on the last, and
    // Down everywhere. The preview key handler matches this by consuming the same keys at those
    // positions, so these presses do nothing and focus does not leave the row.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .width(145.dp)
            .focusProperties {
                left = if (isFirst) FocusRequester.Cancel else FocusRequester.Default
                right = if (isLast) FocusRequester.Cancel else FocusRequester.Default
                up = requester
                down = FocusRequester.Cancel
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionLeft -> isFirst
                    Key.DirectionRight -> isLast
                    Key.DirectionDown -> true
                    else -> false
                }
            }
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When focused, the artwork gets a 3 dp white border; otherwise a 1 dp stroke, the only
        // visual sign of focus on the card.
        RemoteArtwork(
            item.imageUrl,
            { Box(Modifier.fillMaxSize().background(UrbeColors.Raised)) },
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp)
                .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else UrbeColors.Stroke, UrbeCardShape),
        )
        Spacer(Modifier.height(7.dp))
        Text(
            text = item.name,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
