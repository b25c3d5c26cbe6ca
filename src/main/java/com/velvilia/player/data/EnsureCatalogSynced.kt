/*
 * Decides where a catalog's summary comes from for one sync request: the local cache, the account
 * client, or a batched download from the user's provider. The result is tagged with a
 * CatalogSource. LIVE and the other kinds take separate branches. When a refresh is attempted and
 * fails, any existing summary is returned as STALE_CACHE, and the error is rethrown only when
 * nothing is cached.
 */
package com.velvilia.player.data

import kotlinx.coroutines.CoroutineScope

internal class EnsureCatalogSynced(
    private val kind: CatalogKind,
    private val repository: LibraryRepository,
    private val forceRefresh: Boolean,
) : suspend (CoroutineScope) -> LibrarySyncState {
    override suspend fun invoke(scope: CoroutineScope): LibrarySyncState =
        if (kind == CatalogKind.LIVE) {
            val existing = repository.library.summary(kind)
            val token = repository.accountStore.token()
            if (token == null) {
                // With no account token, a stored live summary is reported as STALE_CACHE. The
                // built-in fallback catalog, installed only when nothing is stored, is reported as
                // CACHE.
                LibrarySyncState(existing ?: repository.curatedLive.installFallbackIfNeeded(repository.library), if (existing != null) CatalogSource.STALE_CACHE else CatalogSource.CACHE)
            } else if (!forceRefresh && existing?.isFresh() == true) {
                LibrarySyncState(existing, CatalogSource.CACHE)
            } else {
                try {
                    LibrarySyncState(repository.curatedLive.installRemote(repository.library, repository.accountClient.liveCatalog(token)), CatalogSource.NETWORK)
                } catch (error: Throwable) {
                    if (existing == null) throw error
                    LibrarySyncState(existing, CatalogSource.STALE_CACHE)
                }
            }
        } else {
            val token = repository.accountStore.token()
            val existing = repository.library.summary(kind)
            if (token != null) {
                // A summary counts as fresh for six hours after its last finished sync, as
                // LibrarySummary.isFresh defines.
                if (forceRefresh || existing?.isFresh() != true) {
                    try {
                        LibrarySyncState(repository.curatedVod.install(repository.library, kind, repository.accountClient.vodCatalog(token, kind)), CatalogSource.NETWORK)
                    } catch (error: Throwable) {
                        if (existing == null) throw error
                        LibrarySyncState(existing, CatalogSource.STALE_CACHE)
                    }
                } else LibrarySyncState(existing, CatalogSource.CACHE)
            } else if (!forceRefresh && existing?.isFresh() == true) {
                LibrarySyncState(existing, CatalogSource.CACHE)
            } else {
                // Without an account, stream the catalog from the user's own provider in batches.
                val credentials = repository.store.load()?.credentials ?: error("Añade un proveedor desde Ajustes.")
                val syncId = repository.library.beginSync(kind)
                // Running total of items already written, so each page's rows get positions that
                // follow on from the previous pages.
                var offset = 0
                try {
                    val export = repository.client.streamFilteredCatalog(credentials, kind) { page ->
                        repository.library.insertBatch(kind, syncId, offset, page)
                        offset += page.size
                    }
                    // Writing the summary is what makes the new rows visible to readers. On any
                    // failure, abandonSync deletes only the rows tagged with this syncId, and the
                    // previous sync stays active.
                    repository.library.finishSync(kind, syncId, export.totalProviderItems, export.totalVisibleItems)
                    LibrarySyncState(repository.library.summary(kind) ?: error("No se pudo completar la biblioteca."), CatalogSource.NETWORK)
                } catch (error: Throwable) {
                    repository.library.abandonSync(kind, syncId)
                    if (existing == null) throw error
                    LibrarySyncState(existing, CatalogSource.STALE_CACHE)
                }
            }
        }
}
