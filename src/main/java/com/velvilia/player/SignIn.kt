package com.velvilia.player

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.TermsAcceptanceStore
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Signs in, stores the account and provider session, then opens Home.
 * A failed login is shown through the auth message.
 */
internal class SignIn(
    private val authBusy: MutableState<Boolean>,
    private val authMessage: MutableState<String?>,
    private val accountClient: UrbeAccountClient,
    private val context: Context,
    private val username: String,
    private val password: String,
    private val termsStore: TermsAcceptanceStore,
    private val accountStore: UrbeAccountStore,
    private val providerStore: ProviderStore,
    private val account: MutableState<UrbeAccount?>,
    private val providerSession: MutableState<ProviderSession?>,
    private val termsAccepted: MutableState<Boolean>,
    private val selected: MutableState<Destination>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs on the caller's dispatcher; only the two store writes move to IO, so every state write
     * here happens on the calling thread.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // authBusy is set before the login and cleared after both outcomes, since runCatching and
        // mapCatching keep any exception, a failed store write included, from skipping the reset.
        authBusy.value = true
        // Clears the previous error so an old message never shows during or after a new attempt.
        authMessage.value = null
        // Errors from login itself and from the mapCatching block both reach onFailure, so they
        // all become an auth message instead of propagating.
        runCatching { accountClient.login(context, username, password) }
            .mapCatching { login ->
                val provider = login.provider.session()
                // Both stores are written before any state changes, so Home is never opened with
                // an account that was not saved.
                withContext(Dispatchers.IO) {
                    // The token and account are saved before the provider session. If the second
                    // save throws, the account stays stored without a provider and no state is
                    // changed.
                    accountStore.save(login.token, login.account)
                    providerStore.save(provider)
                }
                account.value = login.account
                // This is the same session object that was saved, derived once from
                // login.provider.
                providerSession.value = provider
                // Terms acceptance is looked up per username, so switching accounts can bring back
                // a different answer.
                termsAccepted.value = termsStore.accepted(login.account.username)
                // Set last, after account, session and terms are filled in, so Home never sees
                // them empty.
                selected.value = Destination.Home
            }
            .onFailure { authMessage.value = readableAuthError(it) }
        authBusy.value = false
    }
}
