/*
 * Hosts the whole Compose UI in one activity and drives it from state held in App. A startup check
 * of the saved account token runs first, then login, terms acceptance and provider choice gate the
 * main screens. After those gates the phone flavor hands control to MobileVelviLiaApp. The TV
 * flavor draws a sidebar of Destination entries next to a content pane that shows a catalog,
 * search, info, or a movie or series detail screen. Playback requests go through
 * openLibraryPlayback, which either records the item and sets the playback queue or parks the
 * queue until ParentalPinDialog accepts the PIN.
 */
package com.velvilia.player

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.velvilia.player.data.CatalogKind
import com.velvilia.player.data.CatalogPreview
import com.velvilia.player.data.CuratedCategory
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ParentalControlsStore
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.StreamQuality
import com.velvilia.player.data.TermsAcceptanceStore
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore
import com.velvilia.player.playback.PlaybackItemFactory
import com.velvilia.player.playback.PlaybackQueue
import com.velvilia.player.playback.PlaybackScreen
import com.velvilia.player.ui.DialogButton
import com.velvilia.player.ui.InfoScreen
import com.velvilia.player.ui.KidsHomeScreen
import com.velvilia.player.ui.LoginScreen
import com.velvilia.player.ui.MediaDetailsScreen
import com.velvilia.player.ui.RecordEpisodeAndSeries
import com.velvilia.player.ui.MobileVelviLiaApp
import com.velvilia.player.ui.PinField
import com.velvilia.player.ui.ProviderScreen
import com.velvilia.player.ui.RecentHomeScreen
import com.velvilia.player.ui.SearchResultCard
import com.velvilia.player.ui.SearchScreen
import com.velvilia.player.ui.SeriesDetailsScreen
import com.velvilia.player.ui.UrbeColors
import com.velvilia.player.ui.UrbeSmallShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only sets window-level options; every screen and all app state live in App.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Outside the mobile flavor the orientation is forced to landscape.
        if (!BuildConfig.IS_MOBILE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}

/**
 * One app for both flavors: start (saved token refreshed from the panel), login, terms and the
 * device's provider come first; then the TV screens, or the phone app when IS_MOBILE is set.
 */
@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stores, repository and client are created once and kept by remember, so recomposition reuses
    // the same instances.
    val accountStore = remember { UrbeAccountStore(context) }
    val providerStore = remember { ProviderStore(context) }
    val termsStore = remember { TermsAcceptanceStore(context) }
    val parentalStore = remember { ParentalControlsStore(context) }
    val repository = remember { LibraryRepository(context) }
    val accountClient = remember { UrbeAccountClient() }
    // account, providerSession, termsAccepted and starting together decide which gate the when
    // below shows.
    val account = remember { mutableStateOf<UrbeAccount?>(null) }
    val providerSession = remember { mutableStateOf<ProviderSession?>(null) }
    val termsAccepted = remember { mutableStateOf(false) }
    val authBusy = remember { mutableStateOf(false) }
    val authMessage = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf(Destination.Home) }
    val selectedMovie = remember { mutableStateOf<LibraryItem?>(null) }
    val selectedSeries = remember { mutableStateOf<LibraryItem?>(null) }
    // Read from the store once at first composition; later changes come from code that writes this
    // state, such as the parental helper and MobileVelviLiaApp.
    val parentalState = remember { mutableStateOf(parentalStore.state()) }
    val playbackQueue = remember { mutableStateOf<PlaybackQueue?>(null) }
    // Section the player returns to; openLibraryPlayback sets it before any PIN check.
    val playbackOrigin = remember { mutableStateOf(Destination.Home) }
    // A queue held back for the parental PIN; while it is non-null, ParentalPinDialog is drawn.
    val protectedPlayback = remember { mutableStateOf<PlaybackQueue?>(null) }
    // Keeps a blank Night screen up until the startup effect finishes, so the login screen does
    // not flash before a saved token is checked.
    var starting by remember { mutableStateOf(true) }
    // Bumped on each player exit and passed to RecentHomeScreen as its first argument.
    var homeRefresh by remember { mutableIntStateOf(0) }

    // Runs once, when App first enters composition.
    LaunchedEffect(Unit) {
        // Without a token, or when the panel refuses it, the account stays null and login shows.
        val token = withContext(Dispatchers.IO, ReadAccountToken(accountStore))
        // runCatching swallows a failed session call or save, so no error reaches the UI here;
        // termsAccepted is only looked up for the refreshed username.
        if (token != null) runCatching {
            val response = accountClient.session(token)
            withContext(Dispatchers.IO, SaveProviderSession(providerStore, response))
            account.value = response.account
            termsAccepted.value = termsStore.accepted(response.account.username)
        }
        // Runs after the refresh step, and also when there was no token or the refresh failed.
        providerSession.value = withContext(Dispatchers.IO) { providerStore.load() }
        starting = false
    }

    // Used only by the TV Info screen; the phone flavor signs out through SignOut, which receives
    // termsAccepted and authMessage instead of the detail and section states.
    val logout: () -> Unit = {
        scope.launch(
            block = SignOutToHome(
                accountStore, providerStore, repository, account, providerSession, selectedMovie, selectedSeries, selected,
            )
        )
    }
    // Copied to locals so the null checks in the when below smart-cast them for the later
    // branches.
    val signedIn = account.value
    val session = providerSession.value
    // Branch order is the gate order: each branch can assume every earlier condition failed, e.g.
    // the provider screen only shows for a signed-in user with accepted terms.
    when {
        starting -> Box(Modifier.fillMaxSize().background(UrbeColors.Night))
        signedIn == null -> LoginScreen(authBusy.value, authMessage.value) { username, password ->
            scope.launch(
                block = SignIn(
                    authBusy, authMessage, accountClient, context, username, password, termsStore,
                    accountStore, providerStore, account, providerSession, termsAccepted, selected,
                )
            )
        }
        // Acceptance is stored per username, so another account on the same device sees this
        // screen again.
        !termsAccepted.value -> TermsScreen {
            termsStore.accept(signedIn.username)
            termsAccepted.value = true
        }
        // The chosen session goes straight into state, which moves the when on to the main
        // screens.
        session == null -> ProviderScreen { providerSession.value = it }
        // In this flavor the playbackQueue branch below is never checked; the phone app gets the
        // shared stores and parentalState instead.
        BuildConfig.IS_MOBILE -> MobileVelviLiaApp(
            account = signedIn,
            providerSession = session,
            repository = repository,
            accountStore = accountStore,
            accountClient = accountClient,
            parentalStore = parentalStore,
            parentalState = parentalState,
            onLogout = {
                scope.launch(
                    block = SignOut(
                        accountStore, providerStore, account, providerSession, termsAccepted, authMessage,
                    )
                )
            },
        )
        // The player replaces the whole TV layout, sidebar included; on exit it clears the queue,
        // restores the section saved in playbackOrigin and bumps homeRefresh.
        playbackQueue.value != null -> PlaybackScreen(playbackQueue.value!!) {
            playbackQueue.value = null
            selected.value = playbackOrigin.value
            homeRefresh++
        }
        else -> {
            // These provider credentials are used for every playback item built in this branch.
            val credentials = session.credentials
            val kidsMode = parentalState.value.kidsMode
            // origin is left at its default, so the player returns to whatever section is selected
            // at the moment play is called.
            val play: (LibraryItem, PlaybackQueue) -> Unit = { item, queue ->
                openLibraryPlayback(selected, parentalState, playbackOrigin, protectedPlayback, scope, repository, playbackQueue, item, queue)
            }
            // Live channels go through OpenLiveChannel in a coroutine instead of straight to
            // openLibraryPlayback; it receives the states openLibraryPlayback needs.
            val playLive: (LibraryItem) -> Unit = { item ->
                scope.launch(
                    block = OpenLiveChannel(
                        repository, item, credentials, selected, parentalState, playbackOrigin, protectedPlayback, scope, playbackQueue,
                    )
                )
            }
            // Shared by home and search: live items start playing at once, while movies and series
            // open their detail screens.
            val open: (LibraryItem) -> Unit = { item ->
                when (item.kind) {
                    CatalogKind.LIVE -> playLive(item)
                    CatalogKind.MOVIES -> selectedMovie.value = item
                    CatalogKind.SERIES -> selectedSeries.value = item
                }
            }
            // Returns null when the action succeeds and its new state is stored; otherwise it
            // returns the exception message, or the PIN text when there is none. A failed action
            // leaves parentalState unchanged.
            fun parental(action: () -> ParentalState): String? =
                runCatching { parentalState.value = action() }.exceptionOrNull()?.let { it.message ?: "PIN incorrecto." }

            Row(Modifier.fillMaxSize().background(UrbeColors.Night)) {
                // Fixed 200dp sidebar; the content Box takes the remaining width by weight.
                Column(
                    Modifier.width(200.dp).fillMaxHeight().padding(horizontal = 14.dp, vertical = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Destination.entries.forEach { destination ->
                        val active = destination == selected.value
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(if (active) UrbeColors.MintDark else Color.Transparent, UrbeSmallShape)
                                .clickable {
                                    // Clearing both detail selections on any sidebar tap makes the
                                    // content pane show the tapped section instead of a detail
                                    // screen left open.
                                    selectedMovie.value = null
                                    selectedSeries.value = null
                                    selected.value = destination
                                }
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(destination.icon, null, tint = if (active) UrbeColors.Mint else UrbeColors.Muted)
                            Spacer(Modifier.width(12.dp))
                            Text(destination.label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    val movie = selectedMovie.value
                    val series = selectedSeries.value
                    // A movie detail wins if both selections are set; each detail screen's
                    // BackHandler clears only its own selection, which returns to the section
                    // underneath.
                    when {
                        movie != null -> {
                            BackHandler { selectedMovie.value = null }
                            // When fromLibrary returns null nothing plays; otherwise a one-item
                            // queue starts at index 0, with fromStart passed through.
                            MediaDetailsScreen(
                                movie,
                                onPlay = { fromStart ->
                                    PlaybackItemFactory.fromLibrary(movie, credentials)?.let { play(movie, PlaybackQueue(listOf(it), 0, fromStart)) }
                                },
                                onRelated = { selectedMovie.value = it },
                            )
                        }
                        series != null -> {
                            BackHandler { selectedSeries.value = null }
                            // providerItemId is preferred over the library id when present. The
                            // queue holds every episode of the season and starts at the tapped
                            // index. The series item, not the episode, goes to play, so
                            // openLibraryPlayback checks the series' kind and category.
                            SeriesDetailsScreen(
                                CatalogPreview(series.providerItemId ?: series.id, series.name, null, series.imageUrl, series.extension)
                            ) { season, index ->
                                play(series, PlaybackQueue(season.episodes.map { PlaybackItemFactory.fromEpisode(it, credentials) }, index))
                            }
                        }
                        else -> when (selected.value) {
                            Destination.Home -> if (kidsMode) {
                                // mapNotNull can drop channels, so the start index is coerced into
                                // the remaining range: with 5 channels, one dropped and index 4,
                                // the queue starts at 3, while channels[index] still uses the
                                // original index. An empty result plays nothing.
                                KidsHomeScreen(
                                    onOpenLive = { channels, index ->
                                        val items = channels.mapNotNull { PlaybackItemFactory.fromLibrary(it, credentials) }
                                        if (items.isNotEmpty()) play(channels[index], PlaybackQueue(items, index.coerceIn(items.indices)))
                                    },
                                    onOpenMovie = { selectedMovie.value = it },
                                    onOpenSeries = { selectedSeries.value = it },
                                )
                            } else {
                                // homeRefresh hands this screen a new value after each playback
                                // exit.
                                RecentHomeScreen(homeRefresh, onOpenLive = playLive, onOpenVod = open)
                            }
                            Destination.Live -> CatalogBrowser(CatalogKind.LIVE, repository, playLive)
                            Destination.Movies -> CatalogBrowser(CatalogKind.MOVIES, repository) { selectedMovie.value = it }
                            Destination.Series -> CatalogBrowser(CatalogKind.SERIES, repository) { selectedSeries.value = it }
                            // Search gets the kids flag and routes picks through open.
                            Destination.Search -> SearchScreen(kidsMode, onOpen = open)
                            // In onSwitchProfile, orEmpty reports success as an empty string
                            // rather than null.
                            Destination.Info -> InfoScreen(
                                account = signedIn,
                                parentalState = parentalState.value,
                                onEnableKids = { parental { parentalStore.enableKids(it) } },
                                onDisableKids = { parental { parentalStore.disableKids(it) } },
                                onChangeKidsPin = { current, next -> parental { parentalStore.changePin(current, next) } },
                                onSwitchProfile = { profile, pin -> parental { parentalStore.switchProfile(profile, pin) }.orEmpty() },
                                onLogout = logout,
                            )
                        }
                    }
                }
            }
            // Drawn over the TV layout while a queue waits. A wrong PIN returns the message and
            // keeps the queue parked. A correct one clears it, records the queue's selected item
            // and starts playback, returning to the origin openLibraryPlayback already saved.
            protectedPlayback.value?.let { pending ->
                ParentalPinDialog(onDismiss = { protectedPlayback.value = null }) { pin ->
                    if (!parentalStore.verify(pin)) return@ParentalPinDialog "PIN incorrecto."
                    protectedPlayback.value = null
                    scope.launch { repository.record(pending.selected) }
                    playbackQueue.value = pending
                    null
                }
            }
        }
    }
}

/**
 * Records what plays and opens the player; [playbackOrigin] is where the player returns on exit.
 * While the kids profile is active, an item outside KIDS waits in [protectedPlayback] for the PIN.
 */
internal fun openLibraryPlayback(
    selected: MutableState<Destination>,
    parentalState: MutableState<ParentalState>,
    playbackOrigin: MutableState<Destination>,
    protectedPlayback: MutableState<PlaybackQueue?>,
    scope: CoroutineScope,
    repository: LibraryRepository,
    playbackQueue: MutableState<PlaybackQueue?>,
    item: LibraryItem,
    queue: PlaybackQueue,
    origin: Destination = selected.value,
) {
    // Set before the parental check so playback released later by the PIN dialog still returns to
    // this origin.
    playbackOrigin.value = origin
    // The check uses the item passed in, so for series playback the series' category applies to
    // every episode in the queue.
    if (parentalState.value.kidsMode && item.category != CuratedCategory.KIDS) {
        protectedPlayback.value = queue
        return
    }
    // An episode is recorded together with its series.
    scope.launch(
        block = if (item.kind == CatalogKind.SERIES) {
            RecordEpisodeAndSeries(repository, queue.selected, item)
        } else {
            { repository.record(queue.selected) }
        }
    )
    // Playback starts without waiting for the record coroutine.
    playbackQueue.value = queue
}

/**
 * Maps a sign-in failure to a user message by searching its text case-insensitively. Checks run in
 * order, so a message holding both "HTTP 401" and "timeout" gets the wrong-credentials text. A
 * null message falls through to the generic text.
 */
internal fun readableAuthError(error: Throwable): String {
    val source = error.message.orEmpty()
    return when {
        source.contains("HTTP 401", ignoreCase = true) -> "Usuario o contraseña incorrectos."
        source.contains("HTTP 403", ignoreCase = true) -> "La cuenta no tiene acceso activo."
        source.contains("Unable to resolve host", ignoreCase = true) || source.contains("Failed to connect", ignoreCase = true) ->
            "No se pudo conectar con VelviLia. Revisá la conexión a internet."
        source.contains("timeout", ignoreCase = true) -> "El servidor tardó demasiado en responder."
        else -> "No se pudo iniciar sesión. Intentá de nuevo."
    }
}

/**
 * Offers only an accept button; storing the acceptance is left to the caller's onAccept.
 */
@Composable
private fun TermsScreen(onAccept: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(UrbeColors.Night).padding(horizontal = 64.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Términos y condiciones", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(14.dp))
        Text(
            "Para usar VelviLia en este dispositivo tenés que aceptar los términos y condiciones del servicio.",
            color = UrbeColors.Muted,
            fontSize = 15.sp,
        )
        Spacer(Modifier.height(26.dp))
        DialogButton("Aceptar", true, onAccept)
    }
}

/** Asks for the parental PIN; [onConfirm] returns the error text, or null once the PIN verifies. */
@Composable
private fun ParentalPinDialog(onDismiss: () -> Unit, onConfirm: (String) -> String?) {
    // pin and error exist only while the dialog is in composition, so reopening it starts blank.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(460.dp).background(UrbeColors.Panel, RoundedCornerShape(24.dp)).padding(25.dp),
        ) {
            Text("Contenido protegido", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text("Ingresá el PIN parental para ver este contenido.", color = UrbeColors.Muted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            PinField(pin, "PIN parental") { pin = it }
            error?.let { Text(it, color = UrbeColors.Danger, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp)) }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DialogButton("Cancelar", false, onDismiss)
                // A null result clears the error text; closing the dialog after a correct PIN is
                // left to the caller.
                DialogButton("Ver", true) { error = onConfirm(pin) }
            }
        }
    }
}

/**
 * A catalog kind by curated category (and quality, for live TV), one PAGE_SIZE page at a time.
 */
@Composable
private fun CatalogBrowser(kind: CatalogKind, repository: LibraryRepository, onOpen: (LibraryItem) -> Unit) {
    // Every piece of state is keyed by kind, so switching to another catalog kind starts over:
    // unsynced, page 0, ALL selected.
    var synced by remember(kind) { mutableStateOf(false) }
    var categories by remember(kind) { mutableStateOf(listOf(CuratedCategory.ALL)) }
    var qualities by remember(kind) { mutableStateOf(emptyList<StreamQuality>()) }
    var category by remember(kind) { mutableStateOf(CuratedCategory.ALL) }
    var quality by remember(kind) { mutableStateOf<StreamQuality?>(null) }
    var page by remember(kind) { mutableIntStateOf(0) }
    var total by remember(kind) { mutableIntStateOf(0) }
    var items by remember(kind) { mutableStateOf(emptyList<LibraryItem>()) }

    // Runs once per kind: sync, then read the filter options from the library; setting synced last
    // releases the page effect below.
    LaunchedEffect(kind) {
        // A failed sync still shows whatever the library already holds.
        runCatching { repository.ensureSynced(kind) }
        categories = repository.availableCategories(kind)
        // Quality filters exist only for live TV; for other kinds qualities stays empty and its
        // chip row is hidden.
        if (kind == CatalogKind.LIVE) qualities = repository.availableQualities(kind)
        synced = true
    }
    // Reruns on any filter or page change and queries both count and page, so the page label
    // matches the current filter; the offset is page × PAGE_SIZE, e.g. page 2 starts at 2 ×
    // PAGE_SIZE.
    LaunchedEffect(synced, category, quality, page) {
        if (!synced) return@LaunchedEffect
        total = repository.count(kind, category, quality)
        items = repository.page(kind, category, quality, page * LibraryRepository.PAGE_SIZE)
    }
    // Ceiling division with a floor of 1: total 0 still reads "Página 1 de 1", and a total one
    // above 2 × PAGE_SIZE gives 3 pages.
    val pages = ((total + LibraryRepository.PAGE_SIZE - 1) / LibraryRepository.PAGE_SIZE).coerceAtLeast(1)

    Column(Modifier.fillMaxSize().padding(start = 24.dp, top = 30.dp, end = 30.dp)) {
        Text(kind.label, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
        LazyRow(contentPadding = PaddingValues(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Picking a category or quality resets page to 0 so the offset cannot point past the
            // end of the new result.
            items(categories) { BrowserChip(it.label, it == category) { category = it; page = 0 } }
        }
        if (qualities.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrowserChip("Todas", quality == null) { quality = null; page = 0 }
            qualities.forEach { BrowserChip(it.label, it == quality) { quality = it; page = 0 } }
        }
        when {
            !synced -> Text("Sincronizando catálogo...", color = UrbeColors.Muted, modifier = Modifier.padding(top = 20.dp))
            // This message also shows after sync until the first page query returns.
            items.isEmpty() -> Text("No hay contenido en esta categoría.", color = UrbeColors.Muted, modifier = Modifier.padding(top = 20.dp))
        }
        // Live cards use a wider minimum cell width.
        LazyVerticalGrid(
            GridCells.Adaptive(if (kind == CatalogKind.LIVE) 240.dp else 172.dp),
            Modifier.weight(1f).padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Item ids serve as lazy-grid keys, which Compose requires to be unique within the
            // grid.
            items(items, key = { it.id }) { item -> SearchResultCard(item) { onOpen(item) } }
        }
        Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both buttons keep page between 0 and pages - 1, so taps at either end do nothing.
            BrowserChip("Anterior", false) { if (page > 0) page-- }
            Text("Página ${page + 1} de $pages", color = UrbeColors.Muted, fontSize = 13.sp)
            BrowserChip("Siguiente", false) { if (page + 1 < pages) page++ }
        }
    }
}

/**
 * A clickable Text used for filter chips and pager buttons; an active chip swaps to a Mint
 * background with Night text.
 */
@Composable
private fun BrowserChip(label: String, active: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (active) UrbeColors.Night else Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .background(if (active) UrbeColors.Mint else UrbeColors.Panel, UrbeSmallShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
