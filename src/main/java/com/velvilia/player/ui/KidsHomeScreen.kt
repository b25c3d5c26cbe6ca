/*
 * Renders a TV home screen for kids. On first composition it syncs the live, movie and series
 * catalogs, then loads up to 40 KIDS-curated items of each kind, showing a spinner until all three
 * lists are set. After that, a fixed hero banner sits above a vertical list of three horizontal
 * rows of cards, drawn over decorative circles on a radial gradient. A card click reports its
 * position in its row. The screen maps that position back to the list it loaded and calls the
 * matching caller-supplied callback.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository

/**
 * Shared palette for the hero, rows, cards and bubbles. KidsPanel has alpha below 0xFF in its top
 * byte, so panels drawn with it let the gradient and bubbles show through.
 */
private val KidsBlue = Color(0xFF0B2E5C)
private val KidsCyan = Color(0xFF36D1FF)
private val KidsYellow = Color(0xFFFFD166)
private val KidsPink = Color(0xFFFF6BCE)
private val KidsPanel = Color(0xD90D1930)

/**
 * onOpenLive receives the whole loaded live list plus the tapped index, while onOpenMovie and
 * onOpenSeries receive just the single chosen item.
 */
@Composable
fun KidsHomeScreen(
    onOpenLive: (List<LibraryItem>, Int) -> Unit,
    onOpenMovie: (LibraryItem) -> Unit,
    onOpenSeries: (LibraryItem) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions instead of building a new one
    // each time the screen redraws.
    val repository = remember { LibraryRepository(context) }
    // Starts true, so the first frame always shows the spinner. It only turns false once all three
    // lists have been assigned.
    var loading by remember { mutableStateOf(true) }
    var live by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var movies by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var series by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }

    // Keyed on Unit, so the effect runs once each time the screen enters composition, not on
    // recomposition. Each sync is wrapped in runCatching so that a failed sync for one kind does
    // not stop the other syncs or the page reads that follow.
    LaunchedEffect(Unit) {
        runCatching { repository.ensureSynced(CatalogKind.LIVE) }
        runCatching { repository.ensureSynced(CatalogKind.MOVIES) }
        runCatching { repository.ensureSynced(CatalogKind.SERIES) }
        // Every row asks for the first page of at most 40 KIDS-curated items, starting at offset 0
        // with no quality filter.
        live = repository.page(CatalogKind.LIVE, CuratedCategory.KIDS, null, 0, 40)
        movies = repository.page(CatalogKind.MOVIES, CuratedCategory.KIDS, null, 0, 40)
        series = repository.page(CatalogKind.SERIES, CuratedCategory.KIDS, null, 0, 40)
        // Flipping loading last means the rows never appear with only some of their lists filled
        // in.
        loading = false
    }

    // Box stacks its children in order, so the bubbles are drawn first and stay behind both the
    // spinner and the rows.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFF1D6EE8), KidsBlue, Color(0xFF061124)),
                    radius = 1400f
                )
            )
    ) {
        // x and y become start and top padding in dp. For example, (980, 54) puts the 130dp
        // circle's top-left corner 980dp right of and 54dp below the Box's top-left.
        DecorativeBubble(80, 70, KidsYellow.copy(alpha = .22f))
        DecorativeBubble(980, 54, KidsPink.copy(alpha = .20f))
        DecorativeBubble(1110, 520, KidsCyan.copy(alpha = .18f))
        if (loading) {
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(color = KidsYellow)
                Spacer(Modifier.height(16.dp))
                Text("Preparando VelviLia Kids...", color = Color.White, fontSize = 22.sp)
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                KidsHero()
                // weight(1f) gives the LazyColumn whatever height the Column has left below the
                // fixed 178dp hero, so the rows scroll while the hero stays put.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 42.dp)
                ) {
                    item {
                        // The live row hands over the entire list along with the index, rather
                        // than just the item at that index.
                        KidsRow(
                            title = "TV Vivo",
                            icon = Icons.Default.LiveTv,
                            accent = KidsCyan,
                            items = live,
                            empty = "Todavía no hay canales infantiles aprobados.",
                            onOpen = { onOpenLive(live, it) }
                        )
                    }
                    item {
                        // getOrNull turns an index past the end of movies into null, and let then
                        // skips the callback instead of throwing.
                        KidsRow(
                            title = "Películas",
                            icon = Icons.Default.Movie,
                            accent = KidsYellow,
                            items = movies,
                            empty = "Todavía no hay películas infantiles aprobadas.",
                            onOpen = { movies.getOrNull(it)?.let(onOpenMovie) }
                        )
                    }
                    item {
                        KidsRow(
                            title = "Series",
                            icon = Icons.Default.VideoLibrary,
                            accent = KidsPink,
                            items = series,
                            empty = "Todavía no hay series infantiles aprobadas.",
                            onOpen = { series.getOrNull(it)?.let(onOpenSeries) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun KidsHero() {
    // Modifier order matters here. The first padding leaves an outer margin outside the panel,
    // background and border then paint the rounded panel, and the last padding insets the content
    // inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .height(178.dp)
            .padding(start = 30.dp, top = 20.dp, end = 34.dp)
            .background(KidsPanel, RoundedCornerShape(28.dp))
            .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape(28.dp))
            .padding(horizontal = 34.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(76.dp)
                .background(KidsYellow, RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text("K", color = Color(0xFF091626), fontSize = 42.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(22.dp))
        Column {
            Text("VELVILIA KIDS", color = KidsYellow, fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            Text("Un espacio seguro para mirar", color = Color.White, fontSize = 31.sp, fontWeight = FontWeight.Black)
            Text(
                "Canales, películas y series infantiles en una sola pantalla.",
                color = Color(0xFFE8F6FF), fontSize = 15.sp
            )
        }
        // The weighted spacer soaks up the remaining width, pushing the star icon to the far end
        // of the banner.
        Spacer(Modifier.weight(1f))
        Icon(
            Icons.Default.Star, null, Modifier.size(68.dp),
            tint = KidsYellow.copy(alpha = .9f)
        )
    }
}

/**
 * Draws a header with icon and title, then either a placeholder panel showing the empty text or a
 * horizontal list of cards. onOpen receives the card's position in items.
 */
@Composable
private fun KidsRow(
    title: String,
    icon: ImageVector,
    accent: Color,
    items: List<LibraryItem>,
    empty: String,
    onOpen: (Int) -> Unit
) {
    Column(Modifier.padding(top = 25.dp)) {
        Row(
            Modifier.padding(start = 32.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, Modifier.size(28.dp), tint = accent)
            Spacer(Modifier.width(10.dp))
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
        }
        if (items.isEmpty()) {
            Box(
                Modifier.padding(horizontal = 32.dp)
                    .fillMaxWidth()
                    .height(78.dp)
                    .background(KidsPanel, RoundedCornerShape(18.dp))
                    .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(empty, Modifier.padding(horizontal = 20.dp), color = Color(0xFFD7E6F4), fontSize = 14.sp)
            }
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Keying by id keeps each card's remembered focus state attached to its item.
                // Compose's lazy lists reject duplicate keys, so ids must be unique within a row.
                itemsIndexed(items, key = { _, it -> it.id }) { index, item ->
                    KidsCard(
                        item = item,
                        accent = accent,
                        onClick = { onOpen(index) }
                    )
                }
            }
        }
    }
}

/**
 * focused is remembered per card and drives both the 1.06x scale and the thicker white artwork
 * border.
 */
@Composable
private fun KidsCard(item: LibraryItem, accent: Color, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Live items get a wide 226dp card with 122dp artwork and ContentScale.Fit, which shows the
    // whole image. Other kinds get a narrow 154dp card with 204dp artwork cropped to fill.
    val isLive = item.kind == CatalogKind.LIVE
    Column(
        Modifier
            .width(if (isLive) 226.dp else 154.dp)
            .scale(if (focused) 1.06f else 1f)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
    ) {
        // The lambda builds a star on a gradient from the row accent to KidsPanel. The modifier
        // sizes the artwork and draws the focus-dependent rounded border.
        RemoteArtwork(
            item.imageUrl,
            {
                Box(
                    Modifier.fillMaxSize().background(Brush.linearGradient(listOf(accent, KidsPanel))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Star, null, Modifier.size(46.dp), tint = Color(0x99FFFFFF))
                }
            },
            Modifier
                .fillMaxWidth()
                .height(if (isLive) 122.dp else 204.dp)
                .border(if (focused) 4.dp else 1.dp, if (focused) Color.White else Color(0x33FFFFFF), RoundedCornerShape(18.dp)),
            if (isLive) ContentScale.Fit else ContentScale.Crop
        )
        Spacer(Modifier.height(9.dp))
        // Long names are capped at two lines and end in an ellipsis, so every card in a row keeps
        // a bounded height.
        Text(
            item.name,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws a fixed 130dp translucent circle offset by padding. Because padding adds to the Box's
 * size, larger x or y values make the Box bigger rather than moving anything else.
 */
@Composable
private fun DecorativeBubble(x: Int, y: Int, color: Color) {
    Box(
        Modifier
            .padding(start = x.dp, top = y.dp)
            .size(130.dp)
            .background(color, CircleShape)
    )
}
