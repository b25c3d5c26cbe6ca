/*
 * Wraps the account store's token lookup as a suspending action that returns whatever token()
 * yields, possibly null.
 */
package com.velvilia.player

import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope

/** Reads the saved account token. */
internal class ReadAccountToken(
  private val accountStore: UrbeAccountStore,
) : suspend (CoroutineScope) -> String? {
  override suspend fun invoke(scope: CoroutineScope): String? = accountStore.token()
}
