/*
 * Builds a search screen over the local library that shows matching live channels, movies and
 * series in separate horizontal rows. The first effect loads the live catalog and syncs movies and
 * series, then clears the indexing flag. The second effect is keyed on the query and that flag: it
 * waits out typing, asks the repository for matches and applies the kids filter. A `when` block
 * then picks between a status message and the result rows. Each row shows cards that scale up and
 * gain a white border when focused.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.delay

/**
 * File-private palette shared by the screen background, the messages, the row subtitles and the
 * card fallback artwork.
 */
private val SearchNight = Color(0xFF05070B)
private val SearchPanel = Color(0xFF0C1119)
private val SearchMint = Color(0xFF43E6A5)
private val SearchMuted = Color(0xFF9AA6B2)

@Composable
fun SearchScreen(
    kidsMode: Boolean = false,
    onOpen: (LibraryItem) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so that recompositions caused by typing reuse one repository instead of
    // constructing a new one each time.
    val repository = remember { LibraryRepository(context) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var searched by remember { mutableStateOf(false) }
    var indexing by remember { mutableStateOf(true) }

    // Keyed on Unit, so this runs once while the screen stays composed. The three catalog calls
    // run in sequence. runCatching swallows any failure, so indexing still turns false and the
    // screen never stays stuck on the indexing message.
    LaunchedEffect(Unit) {
        runCatching {
            repository.cached(CatalogKind.LIVE)
            repository.ensureSynced(CatalogKind.MOVIES)
            repository.ensureSynced(CatalogKind.SERIES)
        }
        // Because indexing is a key of the search effect below, this change restarts it. A query
        // typed during indexing is then searched again against the freshly synced catalogs.
        indexing = false
    }

    // A new query or indexing value cancels the running block, even while it sits in delay. Only
    // the text left standing for 220 ms reaches the repository: typing "ne", "new" and "news"
    // quickly searches just "news".
    LaunchedEffect(query, indexing) {
        // Reset first so the no-results message can't appear from an earlier search while this one
        // is still waiting.
        searched = false
        // The check uses the trimmed text, so " a " counts as length 1 and clears the results. The
        // repository still receives the untrimmed query.
        if (query.trim().length < 2) {
            results = emptyList()
            return@LaunchedEffect
        }

        // Debounce typing before querying the local index.
        delay(220)
        // The kids filter runs after the 180-item cap, so in kids mode the list holds the
        // KIDS-category items found among those first 180 matches.
        results = repository.search(query, 180)
            .let { if (kidsMode) it.filter { item -> item.category == CuratedCategory.KIDS } else it }
        // Set only after results is assigned, so an empty list counts as "no results" only once a
        // search has actually finished.
        searched = true
    }

    // The when at SearchResultCard covers LIVE, MOVIES and SERIES without an else, so every result
    // lands in exactly one of these three lists.
    val live = results.filter { it.kind == CatalogKind.LIVE }
    val movies = results.filter { it.kind == CatalogKind.MOVIES }
    val series = results.filter { it.kind == CatalogKind.SERIES }

    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFF173238), SearchNight),
                    radius = 1_100f,
                )
            )
            .padding(top = 34.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Search, null, Modifier.width(42.dp), tint = SearchMint)
            Spacer(Modifier.width(16.dp))
            Column {
                Text("Buscar", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
                Text(
                    if (indexing) "Preparando el índice local..." else "TV, películas y series de tu biblioteca",
                    color = SearchMuted,
                    fontSize = 14.sp,
                )
            }
        }

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Canal, película o serie") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp, vertical = 22.dp),
        )

        // The first matching branch wins. While indexing, a query of two or more characters shows
        // the indexing notice even if older results exist. During the debounce, searched is false,
        // so the else branch keeps showing the previous results until the new ones arrive.
        when {
            indexing && query.trim().length >= 2 -> SearchMessage("Indexando películas y series por primera vez...")
            query.trim().length < 2 -> SearchMessage("Escribe el nombre de un canal, película o serie.")
            searched && results.isEmpty() -> SearchMessage("No encontramos resultados en la biblioteca local.")
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 42.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // A row is added only when its kind has matches, so a query matching only movies
                // renders a single row.
                if (live.isNotEmpty()) item { SearchRow("TV", "Canales con ${query.trim()}", live, onOpen) }
                if (movies.isNotEmpty()) item { SearchRow("Películas", "Películas comenzadas o relacionadas con ${query.trim()}", movies, onOpen) }
                if (series.isNotEmpty()) item { SearchRow("Series", "Series comenzadas o relacionadas con ${query.trim()}", series, onOpen) }
            }
        }
    }
}

@Composable
private fun SearchMessage(message: String) {
    // Fills the space left under the search field and centers the message there.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(message, color = SearchMuted, fontSize = 17.sp)
    }
}

@Composable
private fun SearchRow(
    title: String,
    subtitle: String,
    items: List<LibraryItem>,
    onOpen: (LibraryItem) -> Unit,
) {
    // The title and subtitle share a bottom-aligned baseline area. A long query is cut off with an
    // ellipsis on one line instead of wrapping.
    Column {
        Row(
            Modifier.padding(start = 48.dp, end = 48.dp, bottom = 10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(12.dp))
            Text(subtitle, color = SearchMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each row shows at most the first 30 matches of its kind. The key joins kind and id,
            // so a movie and a series with the same id don't collide as LazyRow keys, which must
            // be unique.
            items(items.take(30), key = { "${it.kind}:${it.id}" }) { item ->
                SearchResultCard(item) { onOpen(item) }
            }
        }
    }
}

@Composable
internal fun SearchResultCard(
    item: LibraryItem,
    onClick: () -> Unit,
) {
    // Per-card focus flag driving the scale and the border. It is updated from onFocusChanged
    // below.
    var focused by remember { mutableStateOf(false) }
    val icon = when (item.kind) {
        CatalogKind.LIVE -> Icons.Default.LiveTv
        CatalogKind.MOVIES -> Icons.Default.Movie
        CatalogKind.SERIES -> Icons.Default.VideoLibrary
    }
    val accent = when (item.kind) {
        CatalogKind.LIVE -> Color(0xFF236C72)
        CatalogKind.MOVIES -> Color(0xFF6E3F35)
        CatalogKind.SERIES -> Color(0xFF4F3A67)
    }
    val isLive = item.kind == CatalogKind.LIVE

    // onFocusChanged sits before clickable so it observes the focus of the focus target that
    // clickable adds. Live cards are 224 dp wide and others 156 dp, and a focused card grows by
    // 4.5%.
    Column(
        Modifier
            .width(if (isLive) 224.dp else 156.dp)
            .scale(if (focused) 1.045f else 1f)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
    ) {
        // The second argument draws a gradient from the kind's accent color through a faded accent
        // to the panel color, with the kind icon centered.
        RemoteArtwork(
            item.imageUrl,
            {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.2f), SearchPanel))),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, Modifier.width(38.dp), tint = Color(0x88FFFFFF))
                }
            },
            Modifier
                .fillMaxWidth()
                .height(if (isLive) 122.dp else 206.dp)
                .border(
                    if (focused) 3.dp else 1.dp,
                    if (focused) Color.White else Color(0x22FFFFFF),
                    RoundedCornerShape(13.dp),
                ),
            if (isLive) ContentScale.Fit else ContentScale.Crop,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            item.name,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(item.kind.label, color = SearchMuted, fontSize = 11.sp)
    }
}
