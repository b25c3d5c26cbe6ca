package com.velvilia.player.data

/**
 * A provider category as listed by the catalog: its provider id and display name.
 */
data class CatalogCategory(
    val id: String,
    val name: String,
)
