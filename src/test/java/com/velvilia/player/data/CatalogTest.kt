/*
 * Exercises LibraryRepository, LibraryStore and the curated catalog installers against StubHost.
 * It covers the bundled live list when signed out, and the panel's live export when signed in,
 * including keeping it when the panel cannot be reached. It also checks that live exports are
 * refused for a wrong schema version or when no channel survives filtering. VOD exports are tested
 * per kind, including refusal of one with no approved category. Each test reads back order, counts
 * and sync source.
 */
package com.velvilia.player.data

import com.velvilia.player.data.CatalogKind.LIVE
import com.velvilia.player.data.CatalogKind.MOVIES
import com.velvilia.player.data.CatalogKind.SERIES
import com.velvilia.player.data.CuratedCategory.ALL
import com.velvilia.player.host.StubHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Curated catalogs: the bundled live list, the panel's live and VOD exports. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * Starts StubHost before each test; the offline test also calls it in finally after pointing
     * the API URL at closedUrl().
     */
    @Before fun start() = StubHost.start()

    @Test fun signedOutTheBundledLiveListIsInstalledOnce() = runBlocking {
        val repository = LibraryRepository(app)
        // Signed out, the cache already holds six bundled channels in a fixed order.
        val first = repository.cached(LIVE)!!
        assertEquals(CatalogSource.CACHE to 6, first.source to first.summary.totalVisible)
        val channels = repository.page(LIVE, ALL, null, 0)
        assertEquals(listOf("3001", "1001", "1002", "4001", "2001", "2002"), channels.map { it.id })
        assertEquals("Noticiero central" to 1767261600000L, channels[1].currentProgram to channels[1].currentStart)
        // tick() runs before the second ensureSynced. The list is then reported as STALE_CACHE
        // with an unchanged summary, and installFallbackIfNeeded returns that same summary.
        tick()
        // Asked again, the installed list stays as it was: not installed a second time.
        assertEquals(LibrarySyncState(first.summary, CatalogSource.STALE_CACHE), repository.ensureSynced(LIVE))
        assertEquals(first.summary, CuratedLiveCatalog(app).installFallbackIfNeeded(repository.library))
    }

    @Test fun signedInThePanelLiveExportIsInstalledAndKeptWhenARefreshFails() = runBlocking {
        val repository = LibraryRepository(app)
        repository.signIn()
        // Signing in switches to the panel export: 11 channels come from the network, and a second
        // call is served from the cache.
        val synced = repository.ensureSynced(LIVE)
        assertEquals(CatalogSource.NETWORK to 11, synced.source to synced.summary.totalVisible)
        val channels = repository.page(LIVE, ALL, null, 0)
        assertEquals(listOf("501", "701", "801", "401", "601", "102", "101", "103", "301", "201", "202"), channels.map { it.id })
        assertEquals("Noticiero Central", channels.first { it.id == "101" }.currentProgram)
        assertEquals(CatalogSource.CACHE, repository.ensureSynced(LIVE).source)

        // With the API URL at a closed address, a forced refresh fails. A new repository keeps the
        // 11 installed channels and reports STALE_CACHE.
        System.setProperty("velvilia.api.url", closedUrl())
        try {
            val offline = LibraryRepository(app)
            assertEquals(LibrarySyncState(synced.summary, CatalogSource.STALE_CACHE), offline.ensureSynced(LIVE, forceRefresh = true))
            assertEquals(11, offline.count(LIVE, ALL, null))
        } finally {
            // In finally so later tests get StubHost started again even when an assertion above
            // fails.
            StubHost.start()
        }
    }

    @Test fun liveExportsWithAWrongSchemaOrOnlyUnknownChannelsAreRefused() {
        val store = LibraryStore(app)
        val catalog = CuratedLiveCatalog(app)
        fun channel(id: String, category: String = "NEWS", quality: String = "HD", position: Int = 1) =
            CuratedLiveChannel(id, "Canal $id", category, quality, position, null, null, null, null)
        // Six channels go in and only 5, 6, 4 and 1 remain in that order. The WEATHER channel and
        // the UHD channel are dropped.
        catalog.installRemote(store, CuratedLiveExport(1, "a", null, listOf(
            channel("1", position = 2), channel("2", category = "WEATHER"), channel("3", quality = "UHD"),
            channel("4"), channel("5", category = "NATIONAL", quality = "SD"), channel("6", quality = "FHD", position = 5),
        )))
        val installed = listOf("5", "6", "4", "1")
        assertEquals(installed, store.page(LIVE, ALL, null, 0, 50).map { it.id })
        // A version-2 export and an export whose only channel is 4K both throw with the messages
        // shown. The earlier installed list stays unchanged.
        assertEquals("La selección de canales tiene una versión incompatible.",
            runCatching { catalog.installRemote(store, CuratedLiveExport(2, "b", null, listOf(channel("7")))) }.exceptionOrNull()?.message)
        assertEquals("La selección de canales está vacía.",
            runCatching { catalog.installRemote(store, CuratedLiveExport(1, "c", null, listOf(channel("8", quality = "4K")))) }.exceptionOrNull()?.message)
        assertEquals(installed, store.page(LIVE, ALL, null, 0, 50).map { it.id })
    }

    /**
     * Signed in, movies and series come from separate panel exports. An export whose items are all
     * WESTERN is refused without touching the stored movies.
     */
    @Test fun vodCatalogsComeFromThePanelPerKindAndAnExportWithNothingApprovedIsRefused() = runBlocking {
        val repository = LibraryRepository(app)
        val token = repository.signIn().token
        val movies = repository.ensureSynced(MOVIES)
        assertEquals(CatalogSource.NETWORK to 9, movies.source to movies.summary.totalVisible)
        val page = repository.page(MOVIES, ALL, null, 0)
        // Ids 2001 through 2008 followed by 2099, each with the 1:movie: prefix.
        assertEquals(((2001..2008) + 2099).map { "1:movie:$it" }, page.map { it.id })
        assertEquals(listOf(CuratedCategory.ACTION, CuratedCategory.COMEDY), page.take(2).map { it.category })
        // The playback URL is the provider base URL followed by a path with the provider
        // credentials and the item number.
        assertEquals("/movie/urbe_lucia/LzP4821k/2001.mp4", page[0].playbackUrl?.substringAfter(StubHost.provider.baseUrl))
        repository.ensureSynced(SERIES)
        assertEquals(listOf("1:series:3001", "1:series:3002", "1:series:3003"), repository.page(SERIES, ALL, null, 0).map { it.id })

        val export = repository.accountClient.vodCatalog(token, MOVIES)
        val unapproved = export.copy(version = "next", items = export.items.map { it.copy(category = "WESTERN") })
        assertEquals("Todavía no hay contenido aprobado para esta sección.",
            runCatching { repository.curatedVod.install(repository.library, MOVIES, unapproved) }.exceptionOrNull()?.message)
        // Summary and count keep the earlier sync's values, so the refused install left the movie
        // catalog as it was.
        assertEquals(movies.summary, repository.library.summary(MOVIES))
        assertEquals(9, repository.count(MOVIES, ALL, null))
    }
}
