/*
 * Shows a series details screen that fetches season and episode data with the stored provider
 * credentials. While the fetch runs it shows a spinner, on failure an error message, and on
 * success a header, a row of season buttons and the current season's episodes in rows of four.
 * SeriesDetailsScreen owns the loading, error, details and selected-season state, all reset when
 * series.id changes, and passes the selected index down to SeriesDetailsContent.
 * SeriesDetailsContent loads saved playback positions for the shown season and, after a short
 * delay, focuses the first season button. Season clicks flow back up through onSeasonSelected,
 * while onEpisodeSelected and the progress state go to EpisodeRowsItemContent.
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
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.data.CatalogPreview
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.SeriesDetails
import com.velvilia.player.data.SeriesEpisode
import com.velvilia.player.data.SeriesSeason
import com.velvilia.player.data.XtreamClient
import com.velvilia.player.playback.PlaybackItemFactory
import kotlinx.coroutines.delay

/**
 * Entry point for one series. onEpisodeSelected is passed through unchanged to the episode rows,
 * so this function never decides what playback starts.
 */
@Composable
fun SeriesDetailsScreen(
    series: CatalogPreview,
    onEpisodeSelected: (SeriesSeason, Int) -> Unit
) {
    val context = LocalContext.current
    val providerStore = remember { ProviderStore(context) }
    val xtream = remember { XtreamClient() }
    // Each piece of state is keyed on series.id, so opening another series starts again from null
    // details, season 0, loading true and no error.
    var details by remember(series.id) { mutableStateOf<SeriesDetails?>(null) }
    var selectedSeason by remember(series.id) { mutableIntStateOf(0) }
    var loading by remember(series.id) { mutableStateOf(true) }
    var error by remember(series.id) { mutableStateOf<String?>(null) }

    // Keyed on series.id, so a new series cancels the running fetch and starts a fresh one.
    LaunchedEffect(series.id) {
        // With no saved provider or credentials, no fetch is made and the screen goes straight to
        // the error branch.
        val credentials = providerStore.load()?.credentials
        if (credentials == null) {
            error = "Añade un proveedor desde Ajustes."
            loading = false
            return@LaunchedEffect
        }
        // Any exception thrown by the fetch becomes the generic episodes error instead of escaping
        // the effect.
        runCatching { xtream.fetchSeriesDetails(credentials, series.id, series.name) }
            .onSuccess {
                details = it
                // New details always open on the first season, whatever index was selected before.
                selectedSeason = 0
            }
            .onFailure { error = "No pudimos cargar los episodios de esta serie." }
        // Reached after both success and failure, so the spinner always gives way to either
        // details or the error.
        loading = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFF312547), SeriesNight),
                    radius = 1100f
                )
            )
    ) {
        // Branch order matters: loading wins over error, and error wins over details. If none of
        // them holds, the box stays empty apart from its gradient.
        when {
            loading -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = SeriesMint)
                Spacer(Modifier.height(16.dp))
                Text("Cargando temporadas…", color = Color.White, fontSize = 20.sp)
            }

            error != null -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.CloudOff, null, tint = SeriesMuted)
                Spacer(Modifier.height(12.dp))
                // error is a delegated property, so Kotlin cannot smart-cast it to non-null here,
                // and the elvis operator only satisfies the type checker.
                Text(error ?: "", color = Color.White, fontWeight = FontWeight.Bold)
            }

            // The same delegated-property limit applies here, which is why the already-checked
            // details still needs the non-null assertion.
            details != null -> SeriesDetailsContent(
                series = series,
                details = details!!,
                selectedSeasonIndex = selectedSeason,
                onSeasonSelected = { selectedSeason = it },
                onEpisodeSelected = onEpisodeSelected
            )
        }
    }
}

@Composable
private fun SeriesDetailsContent(
    series: CatalogPreview,
    details: SeriesDetails,
    selectedSeasonIndex: Int,
    onSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (SeriesSeason, Int) -> Unit
) {
    val context = LocalContext.current
    // Clamps an out-of-range index into the season list, so index 5 with 3 seasons shows season 2.
    // This requires at least one season.
    val season = details.seasons[selectedSeasonIndex.coerceIn(details.seasons.indices)]
    val libraryRepository = remember { LibraryRepository(context) }
    val providerStore = remember { ProviderStore(context) }
    // Keyed on season.name, so switching seasons starts from an empty map until the effect below
    // fills it in. The State object itself, not its value, is handed to the episode rows so they
    // recompose when positions arrive.
    val episodeProgressState = remember(season.name) { mutableStateOf<Map<String, Long>>(emptyMap()) }
    var episodeProgress by episodeProgressState
    // Kept for the lifetime of one seriesId and attached only to the first season button below.
    val firstSeasonFocus = remember(details.seriesId) { FocusRequester() }

    // Reruns whenever the shown season's episode list changes, which includes switching seasons.
    LaunchedEffect(season.episodes) {
        val credentials = providerStore.load()?.credentials
        if (credentials == null) {
            // Without credentials no playback item can be built, so no episode is marked as in
            // progress.
            episodeProgress = emptyMap()
            return@LaunchedEffect
        }
        // Only positions of at least ten seconds count as progress.
        val loaded = season.episodes.associate { episode ->
            val item = PlaybackItemFactory.fromEpisode(episode, credentials)
            episode.id to libraryRepository.position(item)
        }.filterValues { it >= 10_000L }
        // For example, a saved position of 9_500 ms is dropped, while 12_000 ms is kept and turns
        // that card into a "Continuar" card.
        episodeProgress = loaded
    }

    LaunchedEffect(details.seriesId) {
        // Waits 120 ms so the season row has a chance to compose and attach the requester before
        // focus is requested.
        delay(120)
        // requestFocus throws if the requester is not yet attached to a composed node, so failures
        // are swallowed and the screen simply starts without that initial focus.
        runCatching { firstSeasonFocus.requestFocus() }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 38.dp)
    ) {
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The cover from the fetched details takes priority, and the catalog preview image
                // is used only when that cover is null.
                RemoteArtwork(
                    details.cover ?: series.imageUrl,
                    { Box(Modifier.fillMaxSize().background(SeriesPanel)) },
                    Modifier
                        .width(112.dp)
                        .height(164.dp)
                        .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(14.dp)),
                    ContentScale.Crop
                )
                Spacer(Modifier.width(24.dp))
                Column {
                    Text(
                        "SERIE · VELVILIA",
                        color = SeriesMint,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.6.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        details.title,
                        color = Color.White,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(8.dp))
                    // Chooses the singular form only for exactly one season.
                    val seasonText =
                        if (details.seasons.size == 1) "1 temporada" else "${details.seasons.size} temporadas"
                    // Null fields are skipped, so separators never surround a gap. With 3 seasons,
                    // releaseDate "2019-04-01", rating "8.1" and genre "Drama", the line reads "3
                    // temporadas · 2019 · ★ 8.1 · Drama" (two spaces each side of every dot).
                    Text(
                        listOfNotNull(
                            seasonText,
                            details.releaseDate?.take(4),
                            details.rating?.let { "★ $it" },
                            details.genre
                        ).joinToString("  ·  "),
                        color = SeriesMuted,
                        fontSize = 14.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        details.plot ?: "Elegí una temporada y continuá con el episodio que quieras.",
                        color = Color(0xFFD0D7DE),
                        fontSize = 14.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.height(28.dp))
        }

        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Only the button at index 0 gets firstSeasonFocus, so the delayed focus request
                // always lands on the first season, not on the selected one.
                items(details.seasons.size) { index ->
                    SeasonButton(
                        season = details.seasons[index],
                        selected = index == selectedSeasonIndex,
                        modifier = if (index == 0) Modifier.focusRequester(firstSeasonFocus) else Modifier,
                        onClick = { onSeasonSelected(index) }
                    )
                }
            }
            Spacer(Modifier.height(30.dp))
        }

        item {
            Text(
                season.name,
                color = Color.White,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 48.dp)
            )
            Spacer(Modifier.height(12.dp))
        }

        // Splits the episodes into rows of four, so 10 episodes become rows of 4, 4 and 2, giving
        // 3 lazy items.
        val episodeRows = season.episodes.chunked(4)
        // EpisodeRowsItemContent returns a function that is invoked right away with this item
        // scope and the row index.
        items(episodeRows.size) { index ->
            EpisodeRowsItemContent(
                episodeRows, season, onEpisodeSelected, episodeProgressState
            )(this, index)
        }
    }
}

@Composable
private fun SeasonButton(
    season: SeriesSeason,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // A button looks active when it is focused or selected, and in that state the white background
    // and dark text invert the normal colours.
    val active = focused || selected
    Box(
        modifier
            .background(
                if (active) Color.White else SeriesPanel,
                RoundedCornerShape(12.dp)
            )
            .border(
                1.dp,
                if (active) Color.White else Color(0x33FFFFFF),
                RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 11.dp)
    ) {
        Text(
            season.name,
            color = if (active) SeriesNight else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * onClick is used directly, and positionMs only switches the label, so a card does not resume
 * playback by itself.
 */
@Composable
internal fun EpisodeCard(
    episode: SeriesEpisode,
    positionMs: Long,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Focus is tracked per card and drives the lighter background and the thicker white border.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier
            .background(
                if (focused) Color(0xFF252B35) else SeriesPanel,
                RoundedCornerShape(14.dp)
            )
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) Color.White else Color(0x22FFFFFF),
                RoundedCornerShape(14.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(17.dp)
    ) {
        Icon(Icons.Default.PlayArrow, null, tint = SeriesMint)
        Spacer(Modifier.height(20.dp))
        Text(
            if (positionMs >= 10_000L) "Continuar · Episodio ${episode.episodeNumber}" else "Episodio ${episode.episodeNumber}",
            color = SeriesMint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(5.dp))
        Text(
            episode.title,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Palette for this screen. SeriesPanel is internal so other files in the module can reuse the card
 * background, while the other colours stay private to this file.
 */
private val SeriesNight = Color(0xFF05070B)
internal val SeriesPanel = Color(0xFF0D1018)
private val SeriesMint = Color(0xFF43E6A5)
private val SeriesMuted = Color(0xFF9AA6B2)
