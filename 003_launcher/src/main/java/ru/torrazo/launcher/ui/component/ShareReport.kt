/*
 * Uploads a diagnostic report with a fresh access token and stores the returned SharedReport, or
 * picks a message by failure kind; results from an outdated session generation are discarded.
 */
package ru.torrazo.launcher.ui.component

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.torrazo.launcher.api.LauncherServicesApi
import ru.torrazo.launcher.api.ServiceResult
import ru.torrazo.launcher.api.SharedReport
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.diagnostic.DiagnosticReport

private suspend fun shareReport(
    expectedGeneration: Long,
    report: DiagnosticReport,
    expectedEpoch: Long,
    shared: MutableState<SharedReport?>,
    message: MutableState<String?>,
    operationEpoch: MutableLongState,
    busy: MutableState<Boolean>,
) {
    try {
        val token = TokenSession.ensureAccessToken(expectedGeneration = expectedGeneration)
        // A null token, or a generation change during refresh, skips the upload and is handled as
        // Unauthorized, which prompts the user to sign in again.
        val result = if (token != null && TokenSession.generation == expectedGeneration) {
            LauncherServicesApi.share(token, report)
        } else ServiceResult.Unauthorized
        // Returning here skips all state updates, though finally still checks the epoch.
        if (TokenSession.generation != expectedGeneration) return
        // Unauthorized and RateLimited get their own messages; any other non-Ok result falls
        // through to the generic message.
        when {
            result is ServiceResult.Ok<SharedReport> -> setShared(shared, result.value)
            result == ServiceResult.Unauthorized -> setMessage(message, "Войдите в аккаунт повторно")
            result == ServiceResult.RateLimited ->
                setMessage(message, "Лимит отправки исчерпан. Сохраните отчёт и передайте его файлом.")
            else ->
                setMessage(message, "Отправка недоступна. Отчёт можно скопировать или сохранить.")
        }
    } finally {
        // Only the operation that still owns the current epoch may clear busy.
        if (operationEpoch.longValue == expectedEpoch) {
            setBusy(busy, false)
        }
    }
}
