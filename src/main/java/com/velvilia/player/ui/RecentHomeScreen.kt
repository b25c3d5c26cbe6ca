/*
 * Builds a TV home screen from the user's library history. It has a rotating featured hero and
 * three horizontal rows: continue watching, recent channels and favorites. One keyed effect loads
 * four lists from LibraryRepository into local state, and the recommended list is derived from the
 * movie and episode lists on each recomposition. A second effect advances featuredIndex on a
 * timer. HomeHero renders the selected item, or placeholder copy when there is none. RecentRow and
 * RecentCard render each list, and taps go back through the onOpenLive and onOpenVod callbacks.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.playback.PlaybackType
import kotlinx.coroutines.delay

@Composable
fun RecentHomeScreen(
    refreshToken: Int,
    onOpenLive: (LibraryItem) -> Unit,
    onOpenVod: (LibraryItem) -> Unit,
) {
    val context = LocalContext.current
    // The repository is created once for this composition and reused by every reload, so it does
    // not depend on refreshToken.
    val repository = remember { LibraryRepository(context) }
    var live by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var movies by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var episodes by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var favorites by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var featuredIndex by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever the caller passes a different refreshToken.
    // Each assignment updates its own state, so rows can recompose one at a time as their list
    // arrives.
    LaunchedEffect(refreshToken) {
        live = repository.recentItems(PlaybackType.LIVE, 6)
        movies = repository.recentItems(PlaybackType.MOVIE, 12)
        episodes = repository.recentItems(PlaybackType.EPISODE, 12)
        favorites = repository.favorites(14)
    }

    // Movies come first, then episodes, capped at 14. With 12 movies and 12 episodes, this gives
    // all 12 movies followed by the first 2 episodes.
    val recommended = (movies + episodes).take(14)
    // The clamp protects against an index left over from a longer list. When the list is empty,
    // lastIndex is -1 and is raised to 0, so getOrNull(0) returns null and the hero shows its
    // placeholder. With 3 items and featuredIndex 8, the index is clamped to 2.
    val featured = recommended.getOrNull(featuredIndex.coerceIn(0, recommended.lastIndex.coerceAtLeast(0)))

    // Rotates the featured item every seven seconds.
    LaunchedEffect(recommended.size) {
        // An empty list resets the index and stops the loop, so no modulo by zero can happen.
        if (recommended.isEmpty()) {
            featuredIndex = 0
            return@LaunchedEffect
        }
        while (true) {
            delay(7_000)
            // Wraps within the current size. With 5 items, 4 becomes 0. The effect restarts when
            // the size changes, so a shrink from 10 to 3 with index 8 continues at (8 + 1) % 3 =
            // 0.
            featuredIndex = (featuredIndex + 1) % recommended.size
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(UrbeColors.Night),
        contentPadding = PaddingValues(bottom = 44.dp),
    ) {
        item {
            // featured can only come from the movie and episode lists, so the hero always opens
            // through the VOD callback.
            HomeHero(featured, onOpenVod)
        }
        item {
            RecentRow(
                title = "Seguir mirando",
                emptyText = "Tus películas y series recientes aparecerán aquí.",
                items = recommended,
                iconFor = { if (it.kind == CatalogKind.MOVIES) Icons.Default.Movie else Icons.Default.VideoLibrary },
                accentFor = ContinueWatchingAccent,
                onOpen = onOpenVod,
            )
        }
        item {
            RecentRow(
                title = "Canales recientes",
                emptyText = "Tus últimos canales vistos quedan a mano en esta fila.",
                items = live,
                iconFor = { Icons.Default.LiveTv },
                accentFor = RecentChannelsAccent,
                onOpen = onOpenLive,
            )
        }
        item {
            RecentRow(
                title = "Favoritos",
                emptyText = "Marca películas o series como favoritas para verlas acá.",
                items = favorites,
                iconFor = { if (it.kind == CatalogKind.MOVIES) Icons.Default.Movie else Icons.Default.VideoLibrary },
                accentFor = FavoritesAccent,
                onOpen = onOpenVod,
            )
        }
    }
}

@Composable
private fun HomeHero(item: LibraryItem?, onOpen: (LibraryItem) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Padding comes before background and border, so the gradient and the outline are inset from
    // the screen edges rather than filling the full 355 dp box. onFocusChanged sits before
    // clickable so it observes the focus target that clickable adds.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(355.dp)
            .padding(start = 28.dp, top = 24.dp, end = 32.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFF194239), Color(0xFF10221F), Color(0xFF070A0B)),
                ),
                RoundedCornerShape(23.dp),
            )
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) Color.White else Color(0x2643E6A5),
                shape = RoundedCornerShape(23.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = item != null) { item?.let(onOpen) }
    ) {
        // The backdrop is drawn first, with imageUrl as the fallback. The layers declared after it
        // paint on top in order: a dark left-to-right scrim, a mint glow, the poster, then the
        // text column.
        RemoteArtwork(item?.backdropUrl ?: item?.imageUrl, {}, Modifier.matchParentSize())
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            UrbeColors.Night.copy(alpha = .97f),
                            UrbeColors.Night.copy(alpha = .78f),
                            UrbeColors.Night.copy(alpha = .22f),
                        )
                    ),
                    RoundedCornerShape(23.dp),
                )
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 62.dp)
                .size(260.dp)
                .background(
                    Brush.radialGradient(
                        listOf(UrbeColors.Mint.copy(alpha = .22f), Color.Transparent)
                    ),
                    CircleShape,
                )
        )
        // The poster is sized 210 by 285 dp and inset 50 dp from the right edge, 12 dp inside the
        // 260 dp glow's 62 dp inset.
        RemoteArtwork(
            item?.imageUrl,
            {},
            Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 50.dp)
                .width(210.dp)
                .height(285.dp)
                .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(20.dp)),
        )
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 42.dp)
                .width(610.dp)
        ) {
            Text(
                text = "RECOMENDADOS",
                color = UrbeColors.Mint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(11.dp))
            // Without an item, this shows a two-line invitation. The limit of 2 lines with an
            // ellipsis also caps long titles.
            Text(
                text = item?.name ?: "Tu próxima historia\nempieza acá.",
                color = Color.White,
                fontSize = 38.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 41.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = item?.let(::homeSubtitle) ?: "Películas · Series",
                color = UrbeColors.Mint,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(9.dp))
            // A blank or missing overview falls back to a generic line. The text depends on
            // whether an item exists at all, so a featured title without a synopsis never shows
            // the empty-library message.
            Text(
                text = item?.overview?.takeIf { it.isNotBlank() }
                    ?: if (item == null) {
                        "Cuando empieces a mirar contenido, este espacio aprenderá de vos y mostrará recomendaciones."
                    } else {
                        "Una selección rápida para volver a lo que estabas viendo o descubrir algo cercano a tu consumo."
                    },
                color = Color(0xFFD2D9DE),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(540.dp),
            )
        }
    }
}

/**
 * A missing year becomes "Recomendado". Because this when is an expression without else, it must
 * cover every CatalogKind, so a new kind needs a branch here and in RecentCard.
 */
private fun homeSubtitle(item: LibraryItem): String = when (item.kind) {
    CatalogKind.MOVIES -> "Película · ${item.year ?: "Recomendado"}"
    CatalogKind.SERIES -> "Serie · ${item.year ?: "Recomendado"}"
    CatalogKind.LIVE -> "TV en vivo"
}

@Composable
private fun HeroAction(onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .background(if (focused) Color.White else UrbeColors.Mint, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 19.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = UrbeColors.Night)
        Spacer(Modifier.width(7.dp))
        Text("Ver detalle", color = UrbeColors.Night, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun RecentRow(
    title: String,
    emptyText: String,
    items: List<LibraryItem>,
    iconFor: (LibraryItem) -> ImageVector,
    accentFor: (LibraryItem) -> Color,
    onOpen: (LibraryItem) -> Unit,
) {
    // The top padding of 27 dp separates each row from the hero or from the previous row.
    Column(modifier = Modifier.padding(top = 27.dp)) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 30.dp, bottom = 12.dp),
        )
        // An empty list shows a fixed-height panel with the row's hint text instead of a
        // zero-height LazyRow, which keeps the layout stable before data loads.
        if (items.isEmpty()) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 30.dp)
                    .fillMaxWidth()
                    .height(72.dp)
                    .background(UrbeColors.Panel, RoundedCornerShape(14.dp))
                    .border(1.dp, UrbeColors.Stroke, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(emptyText, color = UrbeColors.Muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp))
            }
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 30.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The key combines kind and id, so a movie and a series sharing an id stay
                // distinct. Lazy lists reject duplicate keys, so each kind:id pair must appear
                // only once in a given list.
                items(items, key = { "${it.kind}:${it.id}" }) { item ->
                    RecentCard(item, iconFor(item), accentFor(item)) { onOpen(item) }
                }
            }
        }
    }
}

/**
 * Draws a 224 dp card with artwork over an accent gradient, a darkening scrim, a play badge, and a
 * title and kind label below. It is internal, so other screens can reuse it.
 */
@Composable
internal fun RecentCard(item: LibraryItem, icon: ImageVector, accent: Color, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .width(224.dp)
            .scale(if (focused) 1.045f else 1f)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(122.dp)
                .background(
                    Brush.linearGradient(listOf(accent, accent.copy(alpha = .4f), UrbeColors.Panel)),
                    UrbeCardShape,
                )
                .border(
                    width = if (focused) 3.dp else 1.dp,
                    color = if (focused) Color.White else UrbeColors.Stroke,
                    shape = UrbeCardShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon lambda is the second argument, in the same position where HomeHero passes
            // an empty lambda. The accent gradient behind it stays visible wherever the artwork
            // does not cover the box.
            RemoteArtwork(
                item.backdropUrl ?: item.imageUrl,
                {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(44.dp), tint = Color(0x66FFFFFF))
                },
                Modifier.matchParentSize(),
            )
            // The scrim darkens toward the bottom so the play badge stays readable over bright
            // artwork.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC05070B))))
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .size(34.dp)
                    .background(UrbeColors.Mint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = UrbeColors.Night, modifier = Modifier.size(21.dp))
            }
        }
        Spacer(Modifier.height(9.dp))
        Text(item.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // This when is an exhaustive expression over CatalogKind, like homeSubtitle, and the two
        // must be kept in step when kinds change.
        Text(
            text = when (item.kind) {
                CatalogKind.MOVIES -> "Película"
                CatalogKind.SERIES -> "Serie"
                CatalogKind.LIVE -> "TV en vivo"
            },
            color = UrbeColors.Muted,
            fontSize = 11.sp,
        )
    }
}
