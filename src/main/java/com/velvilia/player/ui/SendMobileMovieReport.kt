/*
 * Reports a movie to the account service and dismisses the report dialog afterwards on every path.
 */
package com.velvilia.player.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore
import kotlinx.coroutines.CoroutineScope

internal class SendMobileMovieReport(
    private val accountStore: UrbeAccountStore,
    private val context: Context,
    private val reportDialogVisible: MutableState<Boolean>,
    private val accountClient: UrbeAccountClient,
    private val item: LibraryItem,
    private val reason: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val token = accountStore.token()
        // Without a stored token no request is made; the user sees the no-session toast and the
        // dialog still closes.
        if (token == null) {
            Toast.makeText(context, "No hay sesión activa para reportar.", Toast.LENGTH_SHORT).show()
            reportDialogVisible.value = false
            return
        }
        // Only isSuccess is kept: any exception from report counts as failure and selects the
        // failure message, so nothing propagates to the caller.
        val ok = runCatching { accountClient.report(token, item.id, reason) }.isSuccess
        Toast.makeText(
            context,
            if (ok) "Reporte enviado. Gracias." else "No se pudo enviar el reporte.",
            Toast.LENGTH_SHORT,
        ).show()
        reportDialogVisible.value = false
    }
}
