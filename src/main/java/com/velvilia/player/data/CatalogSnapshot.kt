/*
 * Summarises one catalog kind as categories, a total item count and preview items.
 */
package com.velvilia.player.data

data class CatalogSnapshot(
    val kind: CatalogKind,
    val categories: List<CatalogCategory>,
    val totalItems: Int,
    val preview: List<CatalogPreview>,
)
