/*
 * Signs out by clearing the account, provider and catalog stores, then dropping the selected movie
 * and series and navigating to Home. Unlike SignOut, it leaves the terms and message state alone.
 */
package com.velvilia.player

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the account, provider and catalog on IO, then returns to Home. */
internal class SignOutToHome(
  private val accountStore: UrbeAccountStore,
  private val providerStore: ProviderStore,
  private val repository: LibraryRepository,
  private val account: MutableState<UrbeAccount?>,
  private val providerSession: MutableState<ProviderSession?>,
  private val selectedMovie: MutableState<LibraryItem?>,
  private val selectedSeries: MutableState<LibraryItem?>,
  private val selected: MutableState<Destination>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // All three clears run in this order on the IO dispatcher before any state changes. A failure
    // stops the later clears and skips the reset below.
    withContext(Dispatchers.IO) {
      accountStore.clear()
      providerStore.clear()
      repository.clear()
    }
    account.value = null
    providerSession.value = null
    selectedMovie.value = null
    selectedSeries.value = null
    // Navigation is set last, after both selections are nulled, so the Home screen is shown with
    // no movie or series selected.
    selected.value = Destination.Home
  }
}
