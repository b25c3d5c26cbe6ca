/*
 * Pairs a catalog summary with where that summary came from.
 */
package com.velvilia.player.data

data class LibrarySyncState(val summary: LibrarySummary, val source: CatalogSource)
