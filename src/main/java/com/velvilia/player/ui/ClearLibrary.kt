/*
 * Suspending callable that clears the library repository when invoked; its (CoroutineScope)
 * signature lets it serve as a launch block.
 */
package com.velvilia.player.ui

import com.velvilia.player.data.LibraryRepository
import kotlinx.coroutines.CoroutineScope

internal class ClearLibrary(
    private val libraryRepository: LibraryRepository
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        libraryRepository.clear()
    }
}
