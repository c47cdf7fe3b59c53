/*
 * Revokes a shared report link on the server and writes the outcome into dialog state, clearing
 * the shared report on success, with busy released in finally.
 */
package ru.torrazo.launcher.ui.component

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.torrazo.launcher.api.LauncherServicesApi
import ru.torrazo.launcher.api.ServiceResult
import ru.torrazo.launcher.api.SharedReport
import ru.torrazo.launcher.auth.TokenSession

private suspend fun revokeReport(
    expectedGeneration: Long,
    old: SharedReport,
    expectedEpoch: Long,
    shared: MutableState<SharedReport?>,
    message: MutableState<String?>,
    operationEpoch: MutableLongState,
    busy: MutableState<Boolean>,
) {
    try {
        val token = TokenSession.ensureAccessToken(expectedGeneration = expectedGeneration)
        // A missing token, or a generation change while obtaining it, skips the call and counts as
        // Unauthorized, which gives the failure message.
        val result = if (token != null && TokenSession.generation == expectedGeneration) {
            LauncherServicesApi.revoke(token, old)
        } else ServiceResult.Unauthorized
        // If the session switched during the request, shared and message stay untouched, but
        // finally still runs.
        if (TokenSession.generation != expectedGeneration) return
        if (result is ServiceResult.Ok<*>) {
            setShared(shared, null)
            setMessage(message, "Ссылка удалена")
        } else {
            setMessage(message, "Не удалось удалить ссылку. Попробуйте позже.")
        }
    } finally {
        // Only the operation that still owns the current epoch may clear busy.
        if (operationEpoch.longValue == expectedEpoch) {
            setBusy(busy, false)
        }
    }
}
