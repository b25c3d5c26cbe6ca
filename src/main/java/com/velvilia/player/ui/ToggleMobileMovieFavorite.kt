/*
 * Negates the current favorite state once and uses that single value for the repository write, the
 * remote call and the final state update, so all three agree.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.MutableState

import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore

import kotlinx.coroutines.CoroutineScope

/**
 * Toggles the favorite flag locally, then syncs it to the account when signed in.
 * A failed remote sync is ignored.
 */
internal class ToggleMobileMovieFavorite(
    private val repository: LibraryRepository,
    private val item: LibraryItem,
    private val accountStore: UrbeAccountStore,
    private val favorite: MutableState<Boolean>,
    private val accountClient: UrbeAccountClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Read once before any suspension, so the toggle is based on the state at invocation time;
        // for example, true becomes false in all three places.
        val nextFavorite = !favorite.value
        repository.setFavorite(item, nextFavorite)
        val token = accountStore.token()
        // Signed out, only the local repository holds the change.
        if (token == null) {
            favorite.value = nextFavorite
            return
        }
        runCatching { accountClient.favorite(token, item.id, nextFavorite) }
        favorite.value = nextFavorite
    }
}
