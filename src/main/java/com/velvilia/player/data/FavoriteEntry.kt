/*
 * Records a favorited item id, its CatalogKind and an update timestamp.
 */
package com.velvilia.player.data

data class FavoriteEntry(
    val itemId: String,
    val kind: CatalogKind,
    val updatedAt: Long
)
