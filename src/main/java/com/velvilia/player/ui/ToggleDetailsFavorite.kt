/*
 * Flips an item's favorite flag. It computes the negated value, persists it through
 * repository.setFavorite, and then sends it to accountClient.favorite only if a session token
 * exists. The MutableState is updated last on both paths, so the UI shows the new value only after
 * the local write and any remote call have finished.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.MutableState

import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore

import kotlinx.coroutines.CoroutineScope

internal class ToggleDetailsFavorite(
    private val repository: LibraryRepository,
    private val item: LibraryItem,
    private val accountStore: UrbeAccountStore,
    private val favorite: MutableState<Boolean>,
    private val accountClient: UrbeAccountClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val next = !favorite.value
        repository.setFavorite(item, next)
        val token = accountStore.token()
        if (token == null) {
            favorite.value = next
            return
        }
        // The local state follows the toggle even if the remote update fails.
        runCatching { accountClient.favorite(token, item.id, next) }
        favorite.value = next
    }
}
