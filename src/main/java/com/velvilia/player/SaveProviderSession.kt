/*
 * Persists the provider session built from a session response into the provider store when invoked
 * as a suspending action, returning nothing.
 */
package com.velvilia.player

import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeSessionResponse
import kotlinx.coroutines.CoroutineScope

/** Saves the provider session carried by the response. */
internal class SaveProviderSession(
  private val providerStore: ProviderStore,
  private val response: UrbeSessionResponse,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    providerStore.save(response.provider.session())
  }
}
