/*
 * Loads a catalog of one kind, returning a fresh cached copy when allowed; otherwise it fetches
 * from the saved provider and caches the result. If the fetch fails, any cached copy is returned
 * and marked as stale.
 */
package com.velvilia.player.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(context: Context) {
    private val store = ProviderStore(context.applicationContext)
    private val cache = CatalogCache(context.applicationContext)
    private val client = XtreamClient()

    /**
     * Runs on the IO dispatcher. forceRefresh only skips the freshness shortcut; the cache is
     * still read so it can serve as a fallback.
     */
    suspend fun load(kind: CatalogKind, forceRefresh: Boolean = false): CatalogResult = withContext(Dispatchers.IO) {
        val cached = cache.load(kind)
        if (!forceRefresh && cached != null && cached.isFresh()) {
            return@withContext CatalogResult(cached.snapshot, CatalogSource.CACHE, cached.updatedAt)
        }

        // With no saved provider this throws IllegalStateException before the try block, so even a
        // stale cached copy is not returned.
        val session = store.load() ?: error("Añade un proveedor desde Ajustes.")
        try {
            val snapshot = client.fetchCatalog(session.credentials, kind)
            val updatedAt = System.currentTimeMillis()
            cache.save(snapshot, updatedAt)
            CatalogResult(snapshot, CatalogSource.NETWORK, updatedAt)
        } catch (error: Throwable) {
            // Fall back to the cached copy, even if stale, when the network fetch fails
            if (cached != null) {
                CatalogResult(cached.snapshot, CatalogSource.STALE_CACHE, cached.updatedAt)
            } else {
                // Rethrows the original failure only when no cached copy exists.
                throw error
            }
        }
    }

    suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        cache.clear()
    }
}
