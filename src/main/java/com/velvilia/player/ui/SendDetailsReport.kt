/*
 * Sends a content report for one LibraryItem and then closes the report dialog. It reads the
 * session token first; with none, it shows a toast and closes the dialog without calling
 * accountClient. With a token, it calls report with the item id and reason. runCatching turns any
 * thrown exception into the failure toast, and the dialog closes on both outcomes.
 */
package com.velvilia.player.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore

import kotlinx.coroutines.CoroutineScope

internal class SendDetailsReport(
    private val accountStore: UrbeAccountStore,
    private val context: Context,
    private val reportDialogVisible: MutableState<Boolean>,
    private val accountClient: UrbeAccountClient,
    private val item: LibraryItem,
    private val reason: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val token = accountStore.token()
        if (token == null) {
            Toast.makeText(context, "No hay sesión activa para reportar.", Toast.LENGTH_SHORT).show()
            reportDialogVisible.value = false
            return
        }
        val result = runCatching { accountClient.report(token, item.id, reason) }
        Toast.makeText(context, if (result.isSuccess) "Reporte enviado. Gracias." else "No se pudo enviar el reporte.", Toast.LENGTH_SHORT).show()
        reportDialogVisible.value = false
    }
}
