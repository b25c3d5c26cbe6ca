/*
 * Pairs a catalog snapshot with its save time; isFresh is true while under thirty minutes old.
 */
package com.velvilia.player.data

internal data class CachedCatalog(
    val snapshot: CatalogSnapshot,
    val updatedAt: Long
) {
    /**
     * Example: updatedAt 1,000,000 and now 2,700,000 differ by 1,700,000 ms, under 1,800,000, so
     * the catalog is fresh.
     */
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean = now - updatedAt < CACHE_VALIDITY_MS

    private companion object {
        const val CACHE_VALIDITY_MS = 30 * 60 * 1000L
    }
}
