/*
 * Holds one catalog entry as a read-only value, with required identity, kind, name and category
 * fields plus optional media, descriptive and current/next program fields.
 */
package com.velvilia.player.data

/**
 * Equality and copy() cover every field, and only the first seven parameters have no default
 * value.
 */
data class LibraryItem(
    val id: String,
    val kind: CatalogKind,
    val name: String,
    val category: CuratedCategory,
    val quality: StreamQuality?,
    val imageUrl: String?,
    val extension: String?,
    val playbackUrl: String? = null,
    val providerItemId: String? = null,
    val sourceId: Int? = null,
    val backdropUrl: String? = null,
    val overview: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val currentProgram: String? = null,
    val currentDescription: String? = null,
    val currentStart: Long? = null,
    val currentEnd: Long? = null,
    val nextProgram: String? = null,
)
