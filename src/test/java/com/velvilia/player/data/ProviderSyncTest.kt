/*
 * Checks how LibraryRepository syncs VOD catalogs from the account saved in its ProviderStore
 * against StubHost, and how LibraryTaxonomy classifies items. The first test drives ensureSynced
 * through a network fetch, a cache hit and a reply that breaks off, and checks that the stored
 * rows survive the failure. The second syncs series, then calls classify directly with a kind, a
 * name and a provider category.
 */
package com.velvilia.player.data

import com.velvilia.player.data.CatalogKind.LIVE
import com.velvilia.player.data.CatalogKind.MOVIES
import com.velvilia.player.data.CatalogKind.SERIES
import com.velvilia.player.data.CuratedCategory.ADULT
import com.velvilia.player.data.CuratedCategory.ALL
import com.velvilia.player.data.CuratedCategory.COMEDY
import com.velvilia.player.data.CuratedCategory.DRAMA
import com.velvilia.player.data.CuratedCategory.HORROR
import com.velvilia.player.data.CuratedCategory.KIDS
import com.velvilia.player.data.CuratedCategory.NATIONAL
import com.velvilia.player.data.CuratedCategory.OTHER
import com.velvilia.player.data.CuratedCategory.SPORTS
import com.velvilia.player.data.CuratedCategory.THRILLER
import com.velvilia.player.data.StreamQuality.FHD
import com.velvilia.player.data.StreamQuality.HD
import com.velvilia.player.data.StreamQuality.SD
import com.velvilia.player.host.StubHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Without a panel account, VOD catalogs stream from the user's own provider (the provider stand-in). */
@RunWith(RobolectricTestRunner::class)
class ProviderSyncTest {
    @Before fun start() = StubHost.start()

    @Test fun providerCatalogStreamsInBatchesWithTotalsAndAFailedSyncKeepsTheOldRows() = runBlocking {
        val repository = LibraryRepository(app)
        // With no provider saved, ensureSynced fails with the message that asks the user to add
        // one.
        assertEquals("Añade un proveedor desde Ajustes.", runCatching { repository.ensureSynced(MOVIES) }.exceptionOrNull()?.message)
        // 600 movies, every 100th without a name: three batches.
        repository.store.save(provider("urbe_grande", "Gr6620mm"))
        val synced = repository.ensureSynced(MOVIES)
        assertEquals(CatalogSource.NETWORK, synced.source)
        // 600 items come from the provider and 594 are visible: the six nameless ones at 99, 199,
        // … 599 are dropped.
        assertEquals(600 to 594, synced.summary.totalProvider to synced.summary.totalVisible)
        val names = (0 until 600).filter { it % 100 != 99 }.map { "Pelicula $it" }
        // A page size of 1,000 covers the whole catalog, and the names come back in provider
        // order.
        assertEquals(names, repository.page(MOVIES, ALL, null, 0, 1_000).map { it.name })
        // Every synced movie was classified COMEDY, so only ALL and COMEDY are offered.
        assertEquals(listOf(ALL, COMEDY), repository.availableCategories(MOVIES))
        // A second call without forceRefresh is served from the stored rows.
        assertEquals(CatalogSource.CACHE, repository.ensureSynced(MOVIES).source)

        // This reply breaks off after the first batch was stored.
        repository.store.save(provider("urbe_cortado", "Ct3391pp"))
        // The forced refresh fails midway. The result keeps the previous summary and is marked
        // STALE_CACHE.
        assertEquals(LibrarySyncState(synced.summary, CatalogSource.STALE_CACHE), repository.ensureSynced(MOVIES, forceRefresh = true))
        // The raw count is still 594 under any token, so the batch stored before the break was
        // discarded.
        assertEquals(594, repository.library.rows(MOVIES))
        assertEquals(names, repository.page(MOVIES, ALL, null, 0, 1_000).map { it.name })
    }

    @Test fun itemsAreClassifiedByTheTaxonomy() = runBlocking {
        val repository = LibraryRepository(app)
        repository.store.save(provider("urbe_lucia", "LzP4821k"))
        repository.ensureSynced(SERIES)
        assertEquals(mapOf("3001" to DRAMA, "3002" to THRILLER, "3003" to KIDS),
            repository.page(SERIES, ALL, null, 0).associate { it.id to it.category })

        fun classify(kind: CatalogKind, name: String, category: String? = "") = LibraryTaxonomy.classify(kind, name, category)
        // Adult words come first, for live and VOD alike; VOD has no quality.
        assertEquals(Classification(ADULT, SD), classify(LIVE, "Sexy Sport", "Deportes"))
        // VOD gets no quality even with "4K" in the name, and a null category is accepted.
        assertEquals(Classification(ADULT, null), classify(MOVIES, "XXX Comedy 4K", null))
        assertEquals(ADULT, classify(LIVE, "Canal 18+").category)
        // Live rules in their order, accents ignored, OTHER when nothing matches.
        assertEquals(NATIONAL, classify(LIVE, "C5N", "Noticias").category)
        // The sports rule comes before the kids rule, so "ESPN Kids" is SPORTS.
        assertEquals(SPORTS, classify(LIVE, "ESPN Kids").category)
        // The accent in "Niños" does not stop the kids rule.
        assertEquals(KIDS, classify(LIVE, "Niños TV").category)
        assertEquals(OTHER, classify(LIVE, "Canal Raro").category)
        // VOD priority: kids, horror, thriller, comedy, romance, action, documentary, drama; DRAMA by default.
        assertEquals(HORROR, classify(MOVIES, "Comedia de terror").category)
        // The provider category alone, "Familia", is enough for KIDS.
        assertEquals(KIDS, classify(SERIES, "Aventura", "Familia").category)
        assertEquals(DRAMA, classify(MOVIES, "Sin pistas", "Varios").category)
        // Quality tiers: 4K/UHD/1080/full hd are FHD, hd/720 HD, the rest SD.
        assertEquals(listOf(FHD, FHD, FHD, HD, HD, SD),
            listOf("Cine 4K", "Canal Full HD", "Deportes 1080", "Canal HD", "Canal 720", "Canal").map { classify(LIVE, it).quality })
    }
}
