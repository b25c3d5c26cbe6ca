/*
 * Installs a curated VOD export into a LibraryStore under a catalog kind chosen by the caller. It
 * validates the schema and derives a token from the kind and export version. It reuses the stored
 * summary when that token is active; otherwise it maps, orders, writes and finalizes the items.
 */
package com.velvilia.player.data

class CuratedVodCatalog {
    fun install(
        store: LibraryStore,
        kind: CatalogKind,
        export: CuratedVodExport
    ): LibrarySummary {
        // Unlike the live path, the schema check runs first, so an incompatible export fails even
        // when its token is active.
        require(export.schemaVersion == SCHEMA_VERSION) { "El catálogo VOD tiene una versión incompatible." }
        // A null version is written as the text null, so all unversioned exports of one kind share
        // a token.
        val token = "CURATED-VOD-${kind.name}-${export.version}"
        if (store.isActiveToken(kind, token)) {
            return checkNotNull(store.summary(kind)) { "No se pudo abrir el catálogo VOD." }
        }
        // Items with an unknown category are dropped, and quality is always null.
        val items = export.items.mapNotNull { item ->
            val category = runCatching { CuratedCategory.valueOf(item.category) }.getOrNull()
                ?: return@mapNotNull null
            LibraryItem(
                id = item.id,
                kind = kind,
                name = item.name,
                category = category,
                quality = null,
                imageUrl = item.posterUrl,
                extension = item.extension,
                playbackUrl = item.playbackUrl,
                providerItemId = item.providerItemId,
                sourceId = item.sourceId,
                backdropUrl = item.backdropUrl,
                overview = item.overview,
                year = item.year,
                rating = item.rating,
                genre = item.genre
            ) to item.position
        }.sortedBy { (_, position) -> position }.map { (item, _) -> item }
        require(items.isNotEmpty()) { "Todavía no hay contenido aprobado para esta sección." }
        store.insertBatch(kind, token, 0, items)
        store.finishSync(kind, token, items.size, items.size)
        return checkNotNull(store.summary(kind)) { "No se pudo instalar el catálogo VOD." }
    }

    private companion object { const val SCHEMA_VERSION = 1 }
}
