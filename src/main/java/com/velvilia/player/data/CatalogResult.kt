/*
 * Pairs a snapshot with its source and its save time in milliseconds.
 */
package com.velvilia.player.data

data class CatalogResult(
    val snapshot: CatalogSnapshot,
    val source: CatalogSource,
    val updatedAt: Long,
)
