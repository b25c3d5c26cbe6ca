/*
 * Holds sync totals and time; fresh means synced within six hours.
 */
package com.velvilia.player.data

data class LibrarySummary(val kind: CatalogKind, val totalProvider: Int, val totalVisible: Int, val updatedAtEpochMs: Long) {
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean = now - updatedAtEpochMs < 6L * 60 * 60 * 1000
}
