/*
 * Suspending callable that clears the catalog repository when invoked; its (CoroutineScope)
 * signature lets it serve as a launch block.
 */
package com.velvilia.player.ui

import com.velvilia.player.data.CatalogRepository
import kotlinx.coroutines.CoroutineScope

internal class ClearCatalogCache(
    private val catalogRepository: CatalogRepository
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        catalogRepository.clear()
    }
}
