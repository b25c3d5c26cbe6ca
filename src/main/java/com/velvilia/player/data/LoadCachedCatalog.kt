/*
 * Returns the stored catalog summary for a kind, tagged as CACHE, without fetching anything
 * remote. LIVE without an account token installs the built-in fallback when needed, so that path
 * always returns a state. Every other case returns null when nothing is stored.
 */
package com.velvilia.player.data

import kotlinx.coroutines.CoroutineScope

internal class LoadCachedCatalog(
    private val kind: CatalogKind,
    private val repository: LibraryRepository,
) : suspend (CoroutineScope) -> LibrarySyncState? {
    override suspend fun invoke(scope: CoroutineScope): LibrarySyncState? {
        if (kind == CatalogKind.LIVE) {
            if (repository.accountStore.token() == null) {
                return LibrarySyncState(repository.curatedLive.installFallbackIfNeeded(repository.library), CatalogSource.CACHE)
            }
            return repository.library.summary(kind)?.let { LibrarySyncState(it, CatalogSource.CACHE) }
        }
        return repository.library.summary(kind)?.let { LibrarySyncState(it, CatalogSource.CACHE) }
    }
}
