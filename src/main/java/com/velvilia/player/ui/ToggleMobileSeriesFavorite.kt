/*
 * Toggles a series' favorite flag. The local repository is written first, the account is updated
 * only when a token exists, and the Compose state changes last.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope

internal class ToggleMobileSeriesFavorite(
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
        // runCatching discards the result, so a failed remote call neither throws nor reverts the
        // local repository write.
        runCatching { accountClient.favorite(token, item.id, next) }
        favorite.value = next
    }
}
