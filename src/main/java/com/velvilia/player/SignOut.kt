/*
 * Signs out by clearing the account store and provider store, then resetting the shared account,
 * provider session, terms and message state.
 */
package com.velvilia.player

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the account and provider on IO, then resets the session state. */
internal class SignOut(
  private val accountStore: UrbeAccountStore,
  private val providerStore: ProviderStore,
  private val account: MutableState<UrbeAccount?>,
  private val providerSession: MutableState<ProviderSession?>,
  private val termsAccepted: MutableState<Boolean>,
  private val authMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The stores are cleared on the IO dispatcher, and the state changes run only after both
    // clears return, so a clear that throws leaves the UI state unchanged.
    withContext(Dispatchers.IO) {
      accountStore.clear()
      providerStore.clear()
    }
    account.value = null
    providerSession.value = null
    // This is set to true, not false, after sign-out.
    termsAccepted.value = true
    authMessage.value = null
  }
}
