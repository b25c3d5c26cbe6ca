/*
 * Wraps the on-device library store so that every read and write runs on the IO dispatcher, and
 * hands catalog loading and syncing to task objects that receive this repository. Those tasks
 * reach the lazily built provider, client and catalog members through it. Saving playback progress
 * always writes locally first. It then may also push the progress to the remote account, throttled
 * per item through a shared concurrent map of send times.
 */
package com.velvilia.player.data

import android.content.Context
import com.velvilia.player.playback.PlaybackItem
import com.velvilia.player.playback.PlaybackType
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryRepository(context: Context) {
    private val appContext = context.applicationContext
    internal val library = LibraryStore(appContext)
    /**
     * Lazy, so each dependency is built only on first access, for example by a sync task or by
     * savePosition reaching the account store.
     */
    internal val store by lazy { ProviderStore(appContext) }
    internal val client by lazy { XtreamClient() }
    internal val curatedLive by lazy { CuratedLiveCatalog(appContext) }
    internal val curatedVod by lazy { CuratedVodCatalog() }
    internal val accountStore by lazy { UrbeAccountStore(appContext) }
    internal val accountClient by lazy { UrbeAccountClient() }
    /**
     * Holds the last remote send time per item id; it is a concurrent map because savePosition
     * calls can run at once on IO pool threads.
     */
    private val lastRemoteProgressSync = ConcurrentHashMap<String, Long>()

    /**
     * The repository passes itself so the loading task can use the internal stores and clients.
     */
    suspend fun cached(kind: CatalogKind): LibrarySyncState? =
        withContext(Dispatchers.IO, LoadCachedCatalog(kind, this))

    suspend fun ensureSynced(kind: CatalogKind, forceRefresh: Boolean = false): LibrarySyncState =
        withContext(Dispatchers.IO, EnsureCatalogSynced(kind, this, forceRefresh))

    suspend fun page(kind: CatalogKind, category: CuratedCategory, quality: StreamQuality?, offset: Int, limit: Int = PAGE_SIZE): List<LibraryItem> =
        withContext(Dispatchers.IO) { library.page(kind, category, quality, offset, limit) }

    suspend fun count(kind: CatalogKind, category: CuratedCategory, quality: StreamQuality?): Int =
        withContext(Dispatchers.IO) { library.count(kind, category, quality) }

    suspend fun availableCategories(kind: CatalogKind): List<CuratedCategory> =
        withContext(Dispatchers.IO) {
            val stored = library.availableCategories(kind)
            // Keeps the taxonomy's order and always keeps ALL, even when no stored item has any
            // category.
            LibraryTaxonomy.categories(kind).filter { it == CuratedCategory.ALL || it in stored }
        }

    suspend fun availableQualities(kind: CatalogKind): List<StreamQuality> =
        withContext(Dispatchers.IO) {
            val stored = library.availableQualities(kind)
            // Results follow enum declaration order, limited to qualities that stored items
            // actually have.
            StreamQuality.entries.filter { it in stored }
        }

    suspend fun recent(type: PlaybackType): List<HistoryEntry> =
        withContext(Dispatchers.IO) { library.recent(type) }

    suspend fun recentItems(type: PlaybackType, limit: Int = 12): List<LibraryItem> =
        withContext(Dispatchers.IO) { library.recentItems(type, limit) }

    suspend fun item(kind: CatalogKind, itemId: String): LibraryItem? =
        withContext(Dispatchers.IO) { library.item(kind, itemId) }

    suspend fun favorites(limit: Int = 18): List<LibraryItem> =
        withContext(Dispatchers.IO) { library.favorites(limit) }

    suspend fun isFavorite(itemId: String): Boolean =
        withContext(Dispatchers.IO) { library.isFavorite(itemId) }

    suspend fun setFavorite(item: LibraryItem, enabled: Boolean): Unit =
        withContext(Dispatchers.IO) { library.setFavorite(item, enabled) }

    suspend fun record(item: PlaybackItem): Unit = withContext(Dispatchers.IO) { library.record(item) }

    suspend fun position(item: PlaybackItem): Long =
        withContext(Dispatchers.IO) { library.position(item) }

    suspend fun savePosition(item: PlaybackItem, positionMs: Long, durationMs: Long): Unit =
        withContext(Dispatchers.IO) {
            library.savePosition(item, positionMs, durationMs)
            // With no account token, progress stays local only.
            val token = accountStore.token() ?: return@withContext
            val now = System.currentTimeMillis()
            // A default of 0 makes the first save for an item always eligible for sending.
            val lastSent = lastRemoteProgressSync[item.id] ?: 0L
            // An id with two or more colons, such as "a:b:c", counts as VOD; other items never
            // sync remotely.
            val isVod = item.id.count { it == ':' } >= 2
            // Remote sync at most every 30 s, unless playback is within the last minute
            if (!isVod || now - lastSent < 30_000L && positionMs < durationMs - 60_000L) return@withContext
            // Reached only for VOD items. With duration 600000, position 100000 sent 10 s ago is
            // skipped, while position 560000 is sent anyway.
            runCatching { accountClient.saveVodHistory(token, item.id, positionMs, durationMs) }
            // The time is stored even when the call failed, because runCatching swallows the
            // error, so the next attempt waits 30 s.
            lastRemoteProgressSync[item.id] = now
        }

    suspend fun search(query: String, limit: Int = PAGE_SIZE): List<LibraryItem> =
        withContext(Dispatchers.IO) { library.search(query, limit) }

    suspend fun clear(): Unit = withContext(Dispatchers.IO) { library.clearLibrary() }

    companion object {
        /**
         * Default page limit for page and search.
         */
        const val PAGE_SIZE = 120
    }
}
