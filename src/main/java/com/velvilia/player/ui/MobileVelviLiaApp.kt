/*
 * Builds the phone interface. One root composable holds the current tab, detail page and playback
 * queue, and the first of queue, movie or series that is set takes the screen. Tabs load their
 * catalogs from the library repository page by page and fetch more as the list nears its end.
 * Detail pages read favorite and resume state before offering play buttons. Playing anything
 * builds a PlaybackQueue and records the chosen item, and closing the player bumps a token that
 * reloads the home rows.
 */
package com.velvilia.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.velvilia.player.data.ParentalControlsStore
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.SeriesDetails
import com.velvilia.player.data.SeriesSeason
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore
import com.velvilia.player.data.XtreamClient
import com.velvilia.player.playback.MobilePlaybackScreen
import com.velvilia.player.playback.PlaybackItemFactory
import com.velvilia.player.playback.PlaybackQueue
import com.velvilia.player.playback.PlaybackType
import kotlinx.coroutines.launch

/**
 * The phone app after sign-in: a bottom bar over [MobileTab], movie and series details and the
 * phone player, on the repository, stores and panel client App() hands in.
 */
@Composable
fun MobileVelviLiaApp(
    account: UrbeAccount,
    providerSession: ProviderSession,
    repository: LibraryRepository,
    accountStore: UrbeAccountStore,
    accountClient: UrbeAccountClient,
    parentalStore: ParentalControlsStore,
    parentalState: MutableState<ParentalState>,
    onLogout: () -> Unit,
) {
    // Coroutines launched here, such as the live channel lookup and playback recording, belong to
    // this composable and are cancelled when it leaves composition.
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(MobileTab.Home) }
    // A set selectedMovie or selectedSeries replaces the tabs with a details page. It stays set
    // while a queue plays, so closing the player returns to the same details page.
    var selectedMovie by remember { mutableStateOf<LibraryItem?>(null) }
    var selectedSeries by remember { mutableStateOf<LibraryItem?>(null) }
    // A non-null queue takes the whole screen; only the player's close callback clears it.
    var playbackQueue by remember { mutableStateOf<PlaybackQueue?>(null) }
    // Bumped when the player closes, so Inicio reloads what was just watched.
    var refreshToken by remember { mutableIntStateOf(0) }
    // Provider credentials used to build every playback item below.
    val credentials = providerSession.credentials
    // Read from the parental state on each composition, so the tab in view is rebuilt with the new
    // value when kids mode changes.
    val kidsMode = parentalState.value.kidsMode

    // A channel plays with the others of its category and quality; movies and series open details.
    val open: (LibraryItem) -> Unit = { item ->
        when (item.kind) {
            // Live items never open a page: the channel list is fetched in a coroutine, and
            // playback starts once the queue is built.
            CatalogKind.LIVE -> scope.launch {
                // If the lookup returns nothing, the tapped channel forms the list on its own.
                val channels = repository.page(CatalogKind.LIVE, item.category, item.quality, 0, 500).ifEmpty { listOf(item) }
                // Channels that fromLibrary can't turn into a playback item are dropped; if none
                // remain, nothing plays.
                val queueItems = channels.mapNotNull { PlaybackItemFactory.fromLibrary(it, credentials) }
                if (queueItems.isNotEmpty()) {
                    // Playback starts at the tapped channel's position. For example, with channels
                    // A, B and C and B tapped, it starts at 1. If B had been dropped, indexOfFirst
                    // gives -1 and coerceAtLeast starts at 0.
                    val queue = PlaybackQueue(queueItems, queueItems.indexOfFirst { it.id == item.id }.coerceAtLeast(0))
                    // record is awaited before playbackQueue is set, so the history holds the
                    // channel by the time the player appears.
                    repository.record(queue.selected)
                    playbackQueue = queue
                }
            }
            CatalogKind.MOVIES -> selectedMovie = item
            CatalogKind.SERIES -> selectedSeries = item
        }
    }

    val queue = playbackQueue
    val movie = selectedMovie
    val series = selectedSeries
    // Order matters: a queue hides any details page, and a details page hides the tabs.
    when {
        queue != null -> MobilePlaybackScreen(queue) {
            // Closing the player clears the queue and bumps refreshToken, which is a key of
            // MobileHome's loading effect.
            playbackQueue = null
            refreshToken++
        }
        // onPlay receives fromBeginning from the details buttons. If fromLibrary yields no
        // playback item, the tap does nothing.
        movie != null -> MobileMovieDetails(movie, repository, accountStore, accountClient, credentials, { selectedMovie = null }) { fromBeginning ->
            PlaybackItemFactory.fromLibrary(movie, credentials)?.let { item ->
                scope.launch { repository.record(item) }
                // Recording is launched without waiting, so the queue is set at once. The queue
                // holds only this movie, starts at index 0 and passes fromBeginning through.
                playbackQueue = PlaybackQueue(listOf(item), 0, fromBeginning)
            }
        }
        series != null -> MobileSeriesDetails(series, repository, accountStore, accountClient, credentials, { selectedSeries = null }) { season, index ->
            val episodeQueue = PlaybackQueue(season.episodes.map { PlaybackItemFactory.fromEpisode(it, credentials) }, index)
            // The recording block gets the selected episode and the series item, and runs in its
            // own coroutine while the queue opens.
            scope.launch(block = RecordEpisodeAndSeries(repository, episodeQueue.selected, series))
            playbackQueue = episodeQueue
        }
        else -> Column(Modifier.fillMaxSize().background(UrbeColors.Night)) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Each tab is composed only while selected, so its remembered state is dropped
                // when the user switches away.
                when (tab) {
                    MobileTab.Home -> MobileHome(account, repository, kidsMode, refreshToken, open)
                    MobileTab.Live -> MobileCatalogTab(repository, CatalogKind.LIVE, kidsMode, open)
                    MobileTab.Movies -> MobileCatalogTab(repository, CatalogKind.MOVIES, kidsMode, open)
                    MobileTab.Series -> MobileCatalogTab(repository, CatalogKind.SERIES, kidsMode, open)
                    // Search gets the same open callback, so a live result plays at once and a
                    // movie or series opens its details page.
                    MobileTab.Search -> Box(Modifier.statusBarsPadding()) { SearchScreen(kidsMode, open) }
                    MobileTab.Info -> {
                        // Each callback returns the store's error message, or null once the new
                        // state is in App's parental state.
                        val parental: (() -> ParentalState) -> String? = { action ->
                            runCatching { parentalState.value = action() }.exceptionOrNull()?.message
                        }
                        Box(Modifier.statusBarsPadding()) {
                            // onSwitchProfile adds ?: "" so it never returns null. A success gives
                            // an empty string, and so does a failure whose exception has no
                            // message.
                            InfoScreen(
                                account = account,
                                parentalState = parentalState.value,
                                onEnableKids = { pin -> parental { parentalStore.enableKids(pin) } },
                                onDisableKids = { pin -> parental { parentalStore.disableKids(pin) } },
                                onChangeKidsPin = { current, next -> parental { parentalStore.changePin(current, next) } },
                                onSwitchProfile = { profile, pin -> parental { parentalStore.switchProfile(profile, pin) } ?: "" },
                                onLogout = onLogout,
                            )
                        }
                    }
                }
            }
            // Bar items follow the declaration order of MobileTab.entries. The bar shows only when
            // no queue or details page is set, and tapping an item only changes tab.
            NavigationBar(containerColor = UrbeColors.Panel) {
                MobileTab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        icon = { Icon(entry.icon, contentDescription = null) },
                        label = { Text(entry.label, fontSize = 11.sp, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = UrbeColors.Night,
                            selectedTextColor = UrbeColors.Mint,
                            indicatorColor = UrbeColors.Mint,
                            unselectedIconColor = UrbeColors.Muted,
                            unselectedTextColor = UrbeColors.Muted,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Home rows are loaded by one effect keyed on refreshToken and kidsMode, so they reload after
 * playback and when kids mode is toggled.
 */
@Composable
private fun MobileHome(
    account: UrbeAccount,
    repository: LibraryRepository,
    kidsMode: Boolean,
    refreshToken: Int,
    onOpen: (LibraryItem) -> Unit,
) {
    // Rows start empty, so each shows its empty text until the effect fills it.
    var watching by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var channels by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var favorites by remember { mutableStateOf<List<LibraryItem>>(emptyList()) }

    LaunchedEffect(refreshToken, kidsMode) {
        // With kids mode off every item passes; with it on, only items in the KIDS category pass.
        val allowed: (LibraryItem) -> Boolean = { !kidsMode || it.category == CuratedCategory.KIDS }
        // Movies come before episodes instead of being merged by time, and filtering happens after
        // fetching. For example, in kids mode 12 movies and 12 episodes with 5 kids items leave a
        // row of 5. When nothing is filtered out, the 24 items are cut to 14.
        watching = (repository.recentItems(PlaybackType.MOVIE, 12) + repository.recentItems(PlaybackType.EPISODE, 12)).filter(allowed).take(14)
        channels = repository.recentItems(PlaybackType.LIVE, 6).filter(allowed)
        // Up to 14 favorites are fetched, and they are also filtered after loading.
        favorites = repository.favorites(14).filter(allowed)
    }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            Text(
                "Hola, ${account.displayName}",
                Modifier.padding(horizontal = 16.dp),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
            )
        }
        // Continue watching and favorites use tall poster cards; recent channels use wide cards.
        item { MobileHorizontalSection("Seguir mirando", "Tus películas y series recientes aparecerán aquí.", watching, true, onOpen) }
        item { MobileHorizontalSection("Canales recientes", "Tus últimos canales vistos quedan a mano en esta fila.", channels, false, onOpen) }
        item { MobileHorizontalSection("Favoritos", "Marca películas o series como favoritas para verlas acá.", favorites, true, onOpen) }
    }
}

/**
 * A titled row of mini cards. When items is empty, the empty text appears under the title, and the
 * row is still composed with no cells.
 */
@Composable
fun MobileHorizontalSection(
    title: String,
    emptyText: String,
    items: List<LibraryItem>,
    poster: Boolean,
    onPlay: (LibraryItem) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, Modifier.padding(horizontal = 16.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (items.isEmpty()) {
            Text(emptyText, Modifier.padding(horizontal = 16.dp), color = UrbeColors.Muted, fontSize = 13.sp)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys are item ids, which must be unique within the row, since Compose rejects
            // duplicate keys in one lazy list.
            items(
                count = items.size,
                key = MobileHorizontalSectionItemKey({ it.id }, items),
                contentType = MobileHorizontalSectionItemContentType(
                    MobileHorizontalSectionDefaultContentType,
                    items,
                ),
            ) { index ->
                MobileMiniCard(items[index], poster, onPlay)
            }
        }
    }
}

/** A poster (2:3) or wide (16:9) card of a home row. */
@Composable
fun MobileMiniCard(item: LibraryItem, poster: Boolean, onPlay: (LibraryItem) -> Unit) {
    // Card width sets the size. A 112 dp poster at 2:3 is 168 dp tall, and a 168 dp wide card at
    // 16:9 is 94.5 dp tall.
    Column(
        Modifier
            .width(if (poster) 112.dp else 168.dp)
            .clickable { onPlay(item) },
    ) {
        RemoteArtwork(
            item.imageUrl,
            { Icon(kindIcon(item.kind), null, tint = UrbeColors.Muted) },
            Modifier.fillMaxWidth().aspectRatio(if (poster) 2f / 3f else 16f / 9f),
        )
        Spacer(Modifier.height(6.dp))
        Text(item.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Row of category chips keyed by category name. Selection comes in as a parameter, so the caller
 * owns which chip is lit and changes it in onSelect.
 */
@Composable
fun MobileCategoryChips(
    items: List<CuratedCategory>,
    selected: CuratedCategory,
    onSelect: (CuratedCategory) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(
            count = items.size,
            key = MobileCategoryChipsItemKey({ it.name }, items),
            contentType = MobileCategoryChipsItemContentType(
                MobileCategoryChipsDefaultContentType,
                items,
            ),
        ) { index ->
            val category = items[index]
            // Equality decides the selected chip; the click lambda is kept while onSelect and the
            // category stay the same.
            MobileChip(category.label, selected == category, remember(onSelect, category.ordinal) { { onSelect(category) } })
        }
    }
}

@Composable
fun MobileChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) rounds the corners by 50 percent, so the chip is a pill at any size.
    // Selected chips switch to a UrbeColors.Mint background with UrbeColors.Night text.
    Box(
        Modifier
            .background(if (selected) UrbeColors.Mint else UrbeColors.Raised, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (selected) UrbeColors.Night else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** Live, movie or series tab: category chips over the paged list or grid of that catalog. */
@Composable
private fun MobileCatalogTab(
    repository: LibraryRepository,
    kind: CatalogKind,
    kidsMode: Boolean,
    onOpen: (LibraryItem) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // synced resets only when kind changes. A kids-mode switch keeps it true, so items reload at
    // once for the new category while the categories refresh.
    var synced by remember(kind) { mutableStateOf(false) }
    // Until the sync effect ends, only ALL is offered.
    var categories by remember(kind, kidsMode) { mutableStateOf(listOf(CuratedCategory.ALL)) }
    // The reset on kind or kidsMode puts kids mode on KIDS and normal mode back on ALL.
    var category by remember(kind, kidsMode) { mutableStateOf(if (kidsMode) CuratedCategory.KIDS else CuratedCategory.ALL) }
    // Paging state is keyed on kind and category, so picking another chip starts again from an
    // empty, unloaded list with the spinner.
    var items by remember(kind, category) { mutableStateOf<List<LibraryItem>>(emptyList()) }
    var loaded by remember(kind, category) { mutableStateOf(false) }
    // A page shorter than PAGE_SIZE is the last one.
    var endReached by remember(kind, category) { mutableStateOf(false) }
    var loadingMore by remember(kind, category) { mutableStateOf(false) }

    LaunchedEffect(kind, kidsMode) {
        // A failed sync still shows whatever the catalog already holds.
        runCatching { repository.ensureSynced(kind) }
        // In kids mode the chip row holds only KIDS, whatever the catalog contains.
        categories = if (kidsMode) listOf(CuratedCategory.KIDS) else repository.availableCategories(kind)
        synced = true
    }
    // synced is one of the keys, so this effect runs again once the sync effect sets it to true.
    // Before that it returns straight away.
    LaunchedEffect(kind, category, synced) {
        if (!synced) return@LaunchedEffect
        items = repository.page(kind, category, null, 0)
        // endReached is set from the size of the first page, so a single short page never triggers
        // loadMore.
        endReached = items.size < LibraryRepository.PAGE_SIZE
        loaded = true
    }
    // loadMore does nothing while a page is in flight or after the end is reached. Otherwise the
    // next page starts at the current count: after three full pages, the offset is 3 × PAGE_SIZE.
    val loadMore: () -> Unit = {
        if (!loadingMore && !endReached) {
            loadingMore = true
            scope.launch {
                val next = repository.page(kind, category, null, items.size)
                endReached = next.size < LibraryRepository.PAGE_SIZE
                // New items are appended after the current ones.
                items = items + next
                loadingMore = false
            }
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Selecting a chip replaces category, which resets the paging state above.
        MobileCategoryChips(categories, category) { category = it }
        when {
            !loaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = UrbeColors.Mint)
            }
            items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No hay contenido en esta categoría.", color = UrbeColors.Muted, fontSize = 15.sp)
            }
            // Live items use a text list. Movies and series use the poster grid, and only movies
            // get the play badge.
            kind == CatalogKind.LIVE -> MobileLiveList(items, onOpen, loadMore)
            else -> MobilePosterGrid(items, kind == CatalogKind.MOVIES, onOpen, loadMore)
        }
    }
}

@Composable
fun MobileLiveList(items: List<LibraryItem>, onPlay: (LibraryItem) -> Unit, onLoadMore: () -> Unit) {
    val state = rememberLazyListState()
    // nearEnd turns true once the last visible row is within 12 of the end; with 60 items, that
    // happens when row 48 is visible. remember(items) rebuilds the derived state for each new
    // list, so the threshold follows its size.
    val nearEnd by remember(items) {
        derivedStateOf { (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= items.size - 12 }
    }
    // items.size is also a key, so if the user is still near the end after a page is appended,
    // loading is requested again. loadMore's own checks stop duplicate requests.
    LaunchedEffect(nearEnd, items.size) { if (nearEnd) onLoadMore() }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(
            count = items.size,
            key = MobileLiveListItemKey({ it.id }, items),
            contentType = MobileLiveListItemContentType(
                MobileLiveListDefaultContentType,
                items,
            ),
        ) { index ->
            MobileLiveRow(items[index], onPlay)
        }
    }
}

@Composable
fun MobileLiveRow(item: LibraryItem, onPlay: (LibraryItem) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(UrbeColors.Panel, UrbeSmallShape)
            .clickable { onPlay(item) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteArtwork(
            item.imageUrl,
            { Icon(Icons.Default.LiveTv, null, tint = UrbeColors.Muted) },
            Modifier.width(72.dp).aspectRatio(16f / 9f),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                item.currentProgram ?: item.category.label,
                color = UrbeColors.Muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The quality label appears only for items that have one.
        item.quality?.let {
            Spacer(Modifier.width(8.dp))
            Text(it.label, color = UrbeColors.Mint, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
fun MobilePosterGrid(
    items: List<LibraryItem>,
    playable: Boolean,
    onPlay: (LibraryItem) -> Unit,
    onLoadMore: () -> Unit,
) {
    val state = rememberLazyGridState()
    val nearEnd by remember(items) {
        // Same near-end rule as MobileLiveList: loading is requested once the last visible cell is
        // within 12 of the end.
        derivedStateOf { (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= items.size - 12 }
    }
    LaunchedEffect(nearEnd, items.size) { if (nearEnd) onLoadMore() }
    val content = MobilePosterGridItemContent(items, playable, onPlay)
    // Adaptive(108.dp) fits as many columns of at least 108 dp as the width allows. For example,
    // 328 dp inside the padding with 10 dp gaps gives 2 columns, because 3 columns would need 344
    // dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(108.dp),
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // No key is passed, so cells are identified by position.
        items(
            count = items.size,
            contentType = MobilePosterGridItemContentType(
                MobilePosterGridDefaultContentType,
                items,
            ),
        ) { index ->
            content.invoke(this, index)
        }
    }
}

/** A catalog poster; a playable one (a movie) carries a play badge. */
@Composable
fun MobilePosterCard(item: LibraryItem, playable: Boolean, onPlay: (LibraryItem) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onPlay(item) }) {
        Box {
            RemoteArtwork(
                item.imageUrl,
                { Icon(kindIcon(item.kind), null, tint = UrbeColors.Muted) },
                Modifier.fillMaxWidth().aspectRatio(2f / 3f),
            )
            // The badge is drawn over the artwork inside the Box, in its bottom-right corner.
            if (playable) {
                Icon(
                    Icons.Default.PlayArrow,
                    null,
                    tint = UrbeColors.Night,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(26.dp)
                        .background(UrbeColors.Mint, CircleShape),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.name, color = Color.White, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun MobileMovieDetails(
    item: LibraryItem,
    repository: LibraryRepository,
    accountStore: UrbeAccountStore,
    accountClient: UrbeAccountClient,
    credentials: ProviderCredentials,
    onBack: () -> Unit,
    onPlay: (fromBeginning: Boolean) -> Unit,
) {
    // The context is passed on to the report block.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Raw state objects, so the favorite and report closures can write them after this
    // composition.
    val favorite = remember(item.id) { mutableStateOf(false) }
    val reportOpen = remember(item.id) { mutableStateOf(false) }
    // The saved position starts at 0, so only the plain Ver button shows until the effect reads
    // progress.
    var savedPositionMs by remember(item.id) { mutableStateOf(0L) }

    BackHandler(onBack = onBack)
    LaunchedEffect(item.id) {
        // If the local repository marks the movie as favorite, no network call is made. Otherwise,
        // with an account token, the panel's vodItem answer is used. A failed request or a missing
        // token counts as not favorite.
        favorite.value = repository.isFavorite(item.id) || accountStore.token()?.let { token ->
            runCatching { accountClient.vodItem(token, item.id).favorite }.getOrDefault(false)
        } == true
        // The position is looked up for the playback item built from this movie; if no item can be
        // built, it stays 0.
        savedPositionMs = PlaybackItemFactory.fromLibrary(item, credentials)?.let { repository.position(it) } ?: 0L
    }

    LazyColumn(Modifier.fillMaxSize().background(UrbeColors.Night)) {
        item { MobileDetailsHeader(item, onBack) }
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Resume is offered from ten seconds of saved progress on, as on TV.
                if (savedPositionMs >= 10_000L) {
                    // Continuar resumes by passing fromBeginning as false, while both Ver buttons
                    // start over. For example, 9,500 ms saved shows only Ver, and 10,000 ms shows
                    // both Continuar and Ver desde el inicio.
                    MobileActionButton("Continuar", Icons.Default.PlayArrow, primary = true) { onPlay(false) }
                    MobileActionButton("Ver desde el inicio", Icons.Default.Replay) { onPlay(true) }
                } else {
                    MobileActionButton("Ver", Icons.Default.PlayArrow, primary = true) { onPlay(true) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    MobileActionButton(
                        if (favorite.value) "En favoritos" else "Favorito",
                        if (favorite.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        Modifier.weight(1f),
                    ) {
                        // The toggle runs in this scope and receives the favorite state object
                        // itself, along with the repository, account store and client.
                        scope.launch(
                            block = ToggleMobileMovieFavorite(repository, item, accountStore, favorite, accountClient),
                        )
                    }
                    MobileActionButton("Reportar", Icons.Default.ReportProblem, Modifier.weight(1f)) { reportOpen.value = true }
                }
            }
        }
    }
    // The dialog is present only while reportOpen is true. The send block receives that state and
    // the chosen reason.
    if (reportOpen.value) {
        MobileReportDialog(item.name, { reportOpen.value = false }) { reason ->
            scope.launch(
                block = SendMobileMovieReport(accountStore, context, reportOpen, accountClient, item, reason),
            )
        }
    }
}

@Composable
fun MobileSeriesDetails(
    item: LibraryItem,
    repository: LibraryRepository,
    accountStore: UrbeAccountStore,
    accountClient: UrbeAccountClient,
    credentials: ProviderCredentials,
    onBack: () -> Unit,
    onPlayEpisode: (SeriesSeason, Int) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One XtreamClient is kept for as long as this page stays in composition.
    val client = remember { XtreamClient() }
    // All page state is keyed on item.id, so opening another series starts fresh.
    val favorite = remember(item.id) { mutableStateOf(false) }
    val reportOpen = remember(item.id) { mutableStateOf(false) }
    val detailsState = remember(item.id) { mutableStateOf<SeriesDetails?>(null) }
    val selectedSeason = remember(item.id) { mutableIntStateOf(0) }
    var error by remember(item.id) { mutableStateOf<String?>(null) }

    BackHandler(onBack = onBack)
    LaunchedEffect(item.id) {
        // Unlike the movie page, favorite state here comes only from the local repository.
        favorite.value = repository.isFavorite(item.id)
        // providerItemId is preferred, and the library id is the fallback. On failure, an error
        // message replaces the season list.
        runCatching { client.fetchSeriesDetails(credentials, item.providerItemId ?: item.id, item.name) }
            .onSuccess { detailsState.value = it }
            .onFailure { error = "No pudimos cargar los episodios de esta serie." }
    }

    val details = detailsState.value
    LazyColumn(Modifier.fillMaxSize().background(UrbeColors.Night)) {
        item { MobileDetailsHeader(item, onBack) }
        item {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MobileActionButton(
                    if (favorite.value) "En favoritos" else "Favorito",
                    if (favorite.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    Modifier.weight(1f),
                ) {
                    scope.launch(
                        block = ToggleMobileSeriesFavorite(repository, item, accountStore, favorite, accountClient),
                    )
                }
                MobileActionButton("Reportar", Icons.Default.ReportProblem, Modifier.weight(1f)) { reportOpen.value = true }
            }
        }
        when {
            // The error branch comes first because details stay null after a failure; otherwise
            // the loading text would keep showing.
            error != null -> item { Text(error ?: "", Modifier.padding(16.dp), color = Color.White, fontWeight = FontWeight.Bold) }
            details == null -> item {
                Text("Cargando temporadas…", Modifier.padding(16.dp), color = UrbeColors.Muted)
            }
            else -> {
                val seasons = details.seasons
                // The stored selection is clamped to the season range; for example, 5 with three
                // seasons picks index 2.
                val season = seasons[selectedSeason.intValue.coerceIn(seasons.indices)]
                item {
                    // The chip content reads detailsState to find each season's position. That
                    // read is valid because this branch runs only once details are loaded.
                    val seasonTab = MobileSeasonChipsItemContent(seasons, selectedSeason, detailsState)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(
                            count = seasons.size,
                            contentType = MobileSeasonChipsItemContentType(
                                MobileSeasonChipsDefaultContentType,
                                seasons,
                            ),
                        ) { index ->
                            seasonTab.invoke(this, index)
                        }
                    }
                }
                // index is the episode's position within season.episodes, and MobileVelviLiaApp
                // uses it as the queue start.
                itemsIndexed(season.episodes) { index, episode ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .background(UrbeColors.Panel, UrbeSmallShape)
                            .clickable { onPlayEpisode(season, index) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.PlayArrow, null, tint = UrbeColors.Mint)
                        Spacer(Modifier.width(10.dp))
                        // Episode 3 titled X shows as "3. X".
                        Text(
                            "${episode.episodeNumber}. ${episode.title}",
                            color = Color.White,
                            fontSize = 14.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
    if (reportOpen.value) {
        MobileReportDialog(item.name, { reportOpen.value = false }) { reason ->
            scope.launch(
                block = SendMobileSeriesReport(accountStore, context, reportOpen, accountClient, item, reason),
            )
        }
    }
}

/** Backdrop with a back button, title, facts line and synopsis of a movie or series. */
@Composable
private fun MobileDetailsHeader(item: LibraryItem, onBack: () -> Unit) {
    Column {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            // The backdrop falls back to the poster image URL, and an empty lambda is passed as
            // the other content.
            RemoteArtwork(item.backdropUrl ?: item.imageUrl, {}, Modifier.fillMaxSize())
            IconButton(
                onClick = onBack,
                modifier = Modifier.statusBarsPadding().padding(8.dp).background(Color(0x99000000), CircleShape),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color.White)
            }
        }
        Column(Modifier.padding(horizontal = 16.dp).padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.category.label.uppercase(), color = UrbeColors.Mint, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
            Text(item.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, lineHeight = 30.sp)
            // Null and blank facts are dropped before joining. Year 2019, no rating and genre
            // Drama give "2019  ·  Drama"; a rating of 7.5 would add "★ 7.5" between them.
            val facts = listOfNotNull(item.year, item.rating?.let { "★ $it" }, item.genre).filter { it.isNotBlank() }.joinToString("  ·  ")
            if (facts.isNotEmpty()) {
                Text(facts, color = UrbeColors.Mint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // The overview text appears only when it is non-blank.
            item.overview?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFFD3DAE1), fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}

@Composable
private fun MobileActionButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // fillMaxWidth comes after the caller's modifier, so inside a Row the weight decides each
    // button's share and the button fills that share.
    Row(
        modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(if (primary) UrbeColors.Mint else UrbeColors.Raised, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label share one colour: UrbeColors.Night on the primary UrbeColors.Mint
        // background, white otherwise.
        val content = if (primary) UrbeColors.Night else Color.White
        Icon(icon, null, tint = content)
        Spacer(Modifier.width(8.dp))
        Text(label, color = content, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun MobileReportDialog(title: String, onDismiss: () -> Unit, onReport: (String) -> Unit) {
    // Only the cancel and reason buttons act, since confirmButton is empty. A reason button calls
    // onReport with its label as written and doesn't close the dialog itself; only onDismiss or
    // the caller's reportOpen state does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { MobileActionButton("Cancelar", Icons.Default.Replay, onClick = onDismiss) },
        containerColor = UrbeColors.Panel,
        title = { Text("Reportar contenido", color = UrbeColors.Mint, fontSize = 16.sp, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                listOf(
                    "No reproduce",
                    "Audio incorrecto / sin audio",
                    "Idioma incorrecto",
                    "Subtítulos incorrectos",
                    "Contenido equivocado",
                ).forEach { reason ->
                    MobileActionButton(reason, Icons.Default.ReportProblem) { onReport(reason) }
                }
            }
        },
    )
}

/**
 * The when is exhaustive over the three catalog kinds, so a new kind won't compile until it gets
 * an icon.
 */
private fun kindIcon(kind: CatalogKind): ImageVector = when (kind) {
    CatalogKind.LIVE -> Icons.Default.LiveTv
    CatalogKind.MOVIES -> Icons.Default.Movie
    CatalogKind.SERIES -> Icons.Default.VideoLibrary
}
