/*
 * Authenticates the given credentials and, on success, makes the returned session the active
 * provider. It empties both repositories, saves the session, writes it to savedSession and hands
 * it to onProviderChanged. The loading flag stays true for the whole attempt. message and isError
 * describe the outcome for the UI.
 */
package com.velvilia.player.ui

import androidx.compose.runtime.MutableState
import com.velvilia.player.data.CatalogRepository
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.XtreamClient
import kotlinx.coroutines.CoroutineScope

internal class ConnectProvider(
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val client: XtreamClient,
    private val credentials: ProviderCredentials,
    private val catalogRepository: CatalogRepository,
    private val libraryRepository: LibraryRepository,
    private val store: ProviderStore,
    private val onProviderChanged: (ProviderSession) -> Unit,
    private val savedSession: MutableState<ProviderSession?>,
    private val isError: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        // The old message is cleared first, so a stale result isn't shown while the new attempt
        // runs.
        message.value = null
        val result = runCatching { client.authenticate(credentials) }
        if (result.isSuccess) {
            val session = result.getOrThrow()
            // Both repositories are cleared before the new session is saved and announced.
            catalogRepository.clear()
            libraryRepository.clear()
            store.save(session)
            savedSession.value = session
            onProviderChanged(session)
            isError.value = false
            message.value = "Conexión correcta. El nuevo proveedor ya está activo."
        }
        // result holds only exceptions thrown by authenticate; these set isError and a readable
        // message instead of the success text.
        result.exceptionOrNull()?.let { exception ->
            isError.value = true
            message.value = exception.readableConnectionError()
        }
        loading.value = false
    }
}
