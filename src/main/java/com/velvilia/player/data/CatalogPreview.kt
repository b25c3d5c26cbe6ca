/*
 * Holds one catalog item's id, name and optional category, image and extension.
 */
package com.velvilia.player.data

data class CatalogPreview(
    val id: String,
    val name: String,
    val categoryId: String?,
    val imageUrl: String?,
    val extension: String?,
)
