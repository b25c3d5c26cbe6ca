package com.velvilia.player.data

data class LibrarySummary(val kind: CatalogKind, val totalProviderItems: Int, val totalVisibleItems: Int, val updatedAt: Long) {
    /**
     * Fresh means updated less than six hours ago (21,600,000 ms).
     */
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean = now - updatedAt < 6L * 60 * 60 * 1000
}
