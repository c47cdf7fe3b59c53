/*
 * Writes a report's readable text to a file off the main thread and shows a success or failure
 * message; small setters for dialog state follow.
 */
package ru.torrazo.launcher.ui.component

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.api.SharedReport
import ru.torrazo.launcher.diagnostic.DiagnosticReport

private suspend fun saveReport(
    directory: String,
    name: String,
    report: DiagnosticReport,
    message: MutableState<String?>,
) {
    // Any exception from writing, such as a missing directory, becomes false instead of
    // propagating.
    val ok = withContext(Dispatchers.IO) {
        runCatching { File(directory, name).writeText(report.readable()) }.isSuccess
    }
    // The message is set after withContext returns, back on the caller's dispatcher.
    setMessage(message, if (ok) "Отчёт сохранён" else "Не удалось сохранить отчёт")
}

// Сеттеры состояний диалога отчёта (shareReport, revokeReport, saveReport).
internal fun setShared(shared: MutableState<SharedReport?>, value: SharedReport?) { shared.value = value }
internal fun setMessage(message: MutableState<String?>, value: String?) { message.value = value }
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
