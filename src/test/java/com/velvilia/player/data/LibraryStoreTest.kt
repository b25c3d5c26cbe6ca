/*
 * Tests LibraryRepository over its SQLite library store under Robolectric, with StubHost started
 * before each test. Catalog rows are written per kind under a sync token and stay hidden until
 * finishSync names that token, so the tests stage batches, then finish or abandon them and check
 * pages, counts, filters and search. Play history, favorites and saved positions go through the
 * repository and are read back from both the repository and the store. The progress test also
 * reads what StubHost's panel received once the repository is signed in.
 */
package com.velvilia.player.data

import android.net.Uri
import com.velvilia.player.data.CatalogKind.LIVE
import com.velvilia.player.data.CatalogKind.MOVIES
import com.velvilia.player.data.CatalogKind.SERIES
import com.velvilia.player.data.CuratedCategory.ALL
import com.velvilia.player.data.CuratedCategory.KIDS
import com.velvilia.player.data.CuratedCategory.NEWS
import com.velvilia.player.data.CuratedCategory.SPORTS
import com.velvilia.player.data.StreamQuality.FHD
import com.velvilia.player.data.StreamQuality.HD
import com.velvilia.player.data.StreamQuality.SD
import com.velvilia.player.host.StubHost
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LibraryRepository over the real SQLite store: pages, search, history, favorites, positions. */
@RunWith(RobolectricTestRunner::class)
class LibraryStoreTest {
    /**
     * Lazy, so the repository and its database are only built on first use inside a test body.
     */
    private val repository by lazy { LibraryRepository(app) }
    /**
     * A getter, so it always returns the library of that same lazy repository.
     */
    private val store get() = repository.library

    @Before fun start() = StubHost.start()

    /**
     * Defaults give a live NEWS item named after its id with no quality, so each call only spells
     * out what a case checks.
     */
    private fun item(id: String, name: String = id, kind: CatalogKind = LIVE, category: CuratedCategory = NEWS, quality: StreamQuality? = null) =
        LibraryItem(id, kind, name, category, quality, null, null)

    /**
     * The title is the id, and the fifth argument is true only for LIVE, so callers pick just the
     * id and type.
     */
    private fun played(id: String, type: PlaybackType = PlaybackType.MOVIE) =
        PlaybackItem(id, id, Uri.EMPTY, type, type == PlaybackType.LIVE, "mp4")

    /**
     * Makes a token active in one step: a single batch at offset 0, then finishSync with both
     * totals equal to the item count.
     */
    private fun install(kind: CatalogKind, token: String, vararg items: LibraryItem) {
        store.insertBatch(kind, token, 0, items.toList())
        store.finishSync(kind, token, items.size, items.size)
    }

    @Test fun pagesCountsCategoriesAndQualitiesFollowTheActiveSync() = runBlocking {
        store.insertBatch(LIVE, "A", 0, listOf(item("1", quality = HD), item("2", category = SPORTS, quality = SD)))
        store.insertBatch(LIVE, "A", 2, listOf(item("3", quality = FHD)))
        // Two staged batches under "A" are invisible until the sync finishes.
        assertEquals(0, repository.count(LIVE, ALL, null))
        store.finishSync(LIVE, "A", 5, 3)
        assertEquals(listOf("1", "2", "3"), repository.page(LIVE, ALL, null, 0).map { it.id })
        // Starting at row 1 leaves "2" and "3" of the three rows.
        assertEquals(listOf("2", "3"), repository.page(LIVE, ALL, null, 1, 5).map { it.id })
        // NEWS plus FHD leaves only "3", because "1" is NEWS but HD.
        assertEquals(listOf("3"), repository.page(LIVE, NEWS, FHD, 0).map { it.id })
        // A null quality applies no quality filter, so both NEWS rows "1" and "3" count.
        assertEquals(2, repository.count(LIVE, NEWS, null))
        assertEquals(listOf(ALL, SPORTS, NEWS), repository.availableCategories(LIVE))
        assertEquals(listOf(FHD, HD, SD), repository.availableQualities(LIVE))

        // A sync in progress changes nothing until it finishes; then the old rows go.
        store.insertBatch(LIVE, "B", 0, listOf(item("4", category = KIDS, quality = SD)))
        // "B" is staged but unfinished, so the three "A" rows still count.
        assertEquals(3, repository.count(LIVE, ALL, null))
        store.finishSync(LIVE, "B", 1, 1)
        // Finishing "B" drops every "A" row, leaving only "4".
        assertEquals(listOf("4"), repository.page(LIVE, ALL, null, 0).map { it.id })
        assertEquals(listOf(ALL, KIDS) to listOf(SD), repository.availableCategories(LIVE) to repository.availableQualities(LIVE))
        store.insertBatch(LIVE, "C", 0, listOf(item("5")))
        store.abandonSync(LIVE, "C")
        // After "C" is abandoned the raw count is 1, so its staged row is gone and "B" stays.
        assertEquals(1, store.rows(LIVE))
        // Quality filters live channels only.
        install(MOVIES, "M", item("m", kind = MOVIES, category = KIDS))
        // The movie has no quality, yet it counts under HD, so the quality filter does not narrow
        // MOVIES.
        assertEquals(1, repository.count(MOVIES, KIDS, HD))
    }

    @Test fun searchNeedsTwoCharactersEscapesLikeAndListsPrefixMatchesFirst() = runBlocking {
        install(LIVE, "A", item("n", "Noticias Canal"), item("s", "canal Sur"), item("p", "Canal 50% Norte"),
            item("q", "Canal 500"), item("u", "El_Canal"), item("x", "ElXCanal"))
        install(MOVIES, "M", item("m", "Canal Historia", kind = MOVIES))
        store.insertBatch(LIVE, "B", 0, listOf(item("o", "Canal Oculto")))
        // The query is trimmed to a single character, which returns nothing.
        assertEquals(emptyList<String>(), repository.search(" c ").map { it.id })
        // Search spans kinds. The prefix matches p, q, s and the movie m come before the inner
        // matches u, x and n, and case is ignored. "o" is missing because sync "B" never finished.
        assertEquals(listOf("p", "q", "s", "m", "u", "x", "n"), repository.search("canal").map { it.id })
        // "50%" matches only p. Had % worked as a LIKE wildcard, q ("Canal 500") would match too.
        assertEquals(listOf("p"), repository.search("50%").map { it.id })
        // "l_c" matches only u. An unescaped _ would also match x through "lXC".
        assertEquals(listOf("u"), repository.search("l_c").map { it.id })
    }

    @Test fun historyKeeps60RecentItemsFollowTheCatalogAndFavoritesAreMoviesAndSeries() = runBlocking {
        install(LIVE, "L", item("l1"))
        install(MOVIES, "M", item("m1", kind = MOVIES), item("m2", kind = MOVIES))
        install(SERIES, "S", item("s1", kind = SERIES))
        repository.record(played("l1", PlaybackType.LIVE))
        // Waits for the next millisecond, so the following records get later times and the order
        // is certain.
        tick()
        repeat(59) { repository.record(played("x$it")) }
        tick()
        repository.record(played("m1"))
        tick()
        repository.record(played("m2"))
        // After 62 records, the live one recorded first no longer shows, and the store holds 60
        // movie entries.
        assertEquals(0 to 60, repository.recent(PlaybackType.LIVE).size to store.recent(PlaybackType.MOVIE, 100).size)
        assertEquals("m2", repository.recent(PlaybackType.MOVIE).first().id)
        // recentItems keeps only entries found in the catalog, so the "x" ids drop out and m2, the
        // newest, leads.
        assertEquals(listOf("m2", "m1"), repository.recentItems(PlaybackType.MOVIE).map { it.id })
        tick()
        repository.record(played("m1"))
        assertEquals(listOf("m1", "m2"), repository.recentItems(PlaybackType.MOVIE).map { it.id })
        // Replaying m1 moves it to the front without adding an entry; the count stays at 60.
        assertEquals(60, store.recent(PlaybackType.MOVIE, 100).size)

        // A live favorite is accepted and isFavorite reports it, but favorites() lists only movies
        // and series.
        repository.setFavorite(item("l1"), true)
        repository.setFavorite(item("m1", kind = MOVIES), true)
        tick()
        repository.setFavorite(item("s1", kind = SERIES), true)
        // Newest first: s1 was favorited after the tick.
        assertEquals(listOf("s1", "m1"), repository.favorites().map { it.id })
        assertTrue(repository.isFavorite("l1"))
        repository.setFavorite(item("m1", kind = MOVIES), false)
        assertEquals(listOf("s1"), repository.favorites().map { it.id })
        install(SERIES, "S2", item("s2", kind = SERIES))
        // Installing series token "S2" removes s1 from the active catalog, so its favorite no
        // longer lists.
        assertEquals(emptyList<String>(), repository.favorites().map { it.id })
    }

    @Test fun positionsAreKeptForVodOnlyAndProgressReachesThePanelAtMostEvery30Seconds() = runBlocking {
        StubHost.panel.reset()
        val live = played("l1", PlaybackType.LIVE)
        val movie = played("1:movie:2001")
        // Live playback stores no position, so it reads back as 0.
        repository.savePosition(live, 120_000, 600_000)
        assertEquals(0L, repository.position(live))
        repository.savePosition(movie, 120_000, 600_000)
        assertEquals(120_000L, repository.position(movie))
        // A position of 9 s into 600 s is not kept and reads back as 0.
        repository.savePosition(movie, 9_000, 600_000)
        assertEquals(0L, repository.position(movie))
        repository.savePosition(movie, 200_000, 600_000)
        // 545 s of 600 s also reads back as 0, which wipes the 200 s saved just before.
        repository.savePosition(movie, 545_000, 600_000)
        assertEquals(0L, repository.position(movie))
        // Nothing reaches the panel before sign-in.
        assertEquals(null, StubHost.panel.history["lucia"])

        repository.signIn()
        // The seconds and completed flag the panel holds for the movie, or null.
        fun sent() = StubHost.panel.history["lucia"]?.get(movie.id)?.let { it["position_seconds"].asLong to it["completed"].asBoolean }
        repository.savePosition(movie, 100_000, 600_000)
        assertEquals(100L to false, sent())
        repository.savePosition(movie, 200_000, 600_000)
        // A save of 200 s right after 100 s is kept locally (next line) but not sent to the panel.
        assertEquals(100L to false, sent())
        assertEquals(200_000L, repository.position(movie))
        repository.savePosition(movie, 570_000, 600_000)
        // 570 s of 600 s reaches the panel at once, marked completed.
        assertEquals(570L to true, sent())
    }
}
