/*
 * Shows a button that opens a dialog presenting a diagnostic report, which the user can copy to
 * the clipboard, save to a file or upload to get a share link. The share link can also be revoked
 * and replaced. Dialog state lives in remembered Compose state: open, busy, the current link, the
 * last status message, an operation counter and the running upload job. Uploads run in the
 * composition's coroutine scope through the private helpers at the bottom, which call
 * LauncherServicesApi with a token from TokenSession. Each upload records the counter value and
 * the token generation when it starts, and its result is applied only if both still match when it
 * finishes.
 */
package ru.torrazo.launcher.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.api.LauncherServicesApi
import ru.torrazo.launcher.api.ServiceResult
import ru.torrazo.launcher.api.SharedReport
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.diagnostic.DiagnosticReport
import ru.torrazo.launcher.ui.glass.GlassLevel
import ru.torrazo.launcher.ui.glass.glass
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraShapes

/**
 * The dialog cannot be dismissed by tapping outside while an upload is in
 * progress. Copying and saving the report work without signing in.
 */
@Composable
fun SupportReportButton(
    report: DiagnosticReport,
    accountKey: String?,
    initiallyOpen: Boolean = false,
) {
    // This only checks that an account key is present; the token itself is fetched later by
    // accessToken(), so an upload can still fail with the generic message.
    val authenticated = accountKey != null
    // All dialog actions share these colours, so every button turns muted at once while busy.
    val actionColors = ButtonDefaults.textButtonColors(
        contentColor = AlteraColors.primaryLight,
        disabledContentColor = AlteraColors.textMuted,
    )
    // initiallyOpen is read only on first composition; later changes to the parameter are ignored
    // because remember has no key.
    var open by remember { mutableStateOf(initiallyOpen) }
    var busy by remember { mutableStateOf(false) }
    // This is keyed on report and accountKey, so a new report or account drops a stored link on
    // recomposition, while message and open survive.
    var shared by remember(report, accountKey) {
        mutableStateOf<SharedReport?>(null)
    }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Incremented at the start of each upload and on account change; a coroutine that finds a
    // different value on completion treats itself as superseded. Example: create starts with epoch
    // 1, the account changes and makes it 2, and create finishes, sees 2 ≠ 1 and returns without
    // touching any state.
    var operationEpoch by remember { mutableLongStateOf(0L) }
    // Only the most recent upload job is kept, which is enough because busy disables starting a
    // second one.
    var operation by remember { mutableStateOf<Job?>(null) }
    // LaunchedEffect also runs on first composition; comparing with this remembered key makes that
    // first run a no-op, so initiallyOpen is not immediately reset.
    var previousAccountKey by remember { mutableStateOf(accountKey) }
    // When the account changes, cancel any running operation and reset the
    // dialog so a result obtained for one account is not shown for another.
    LaunchedEffect(accountKey) {
        if (previousAccountKey != accountKey) {
            previousAccountKey = accountKey
            // The epoch is bumped before cancel because runCatching in the upload also catches
            // cancellation; the epoch check is what stops a cancelled job from writing a failure
            // message.
            operationEpoch += 1L
            operation?.cancel()
            open = false
            // busy must be cleared here because the superseded coroutine returns before its own
            // busy = false.
            busy = false
            message = null
            shared = null
        }
    }

    // This stays visible while the dialog is open; clicking it only sets open, which is already
    // true.
    OutlinedButton(
        onClick = { open = true },
        shape = AlteraShapes.control,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = AlteraColors.primaryLight,
        ),
    ) {
        Text(
            text = "Сообщить о проблеме",
        )
    }

    // Returning here skips composing the dialog, but state remembered above persists, so reopening
    // shows the last message and link.
    if (!open) return
    AlertDialog(
        onDismissRequest = { if (!busy) open = false },
        modifier = Modifier.glass(
            level = GlassLevel.PANEL,
            shape = AlteraShapes.panel,
        ),
        title = {
            Text(
                text = "Сообщение о проблеме",
            )
        },
        text = {
            // Keep the body bounded and scrollable so the action rows stay
            // visible.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "В отчёт войдут только данные ниже. Ник, чат, " +
                        "адреса, пути и исходный лог в него не включаются.",
                )
                // The same readable() text is what the copy and save actions write out, so the
                // user sees exactly what leaves the launcher.
                Text(
                    text = report.readable(),
                    color = AlteraColors.textSecondary,
                )
                Text(
                    text = "Ссылка доступна каждому, кому вы её передадите, " +
                        "и действует до 24 часов.",
                    color = AlteraColors.textSecondary,
                )
                if (!authenticated) {
                    Text(
                        text = "Для отправки ссылкой войдите в аккаунт. " +
                            "Копирование и сохранение доступны без входа.",
                    )
                }
                // Holds the outcome of whichever action ran last; each action overwrites it.
                message?.let {
                    Text(
                        text = it,
                        color = AlteraColors.textSecondary,
                    )
                }
                shared?.let {
                    Text(
                        text = "Ссылка готова. Нажмите «Копировать ссылку» и " +
                            "передайте её поддержке.",
                    )
                }
            }
        },
        confirmButton = {
            Column(
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Copies the share link once it exists, otherwise the
                    // readable report itself.
                    TextButton(
                        onClick = {
                            val text = shared?.url ?: report.readable()
                            val ok = runCatching {
                                // runCatching turns clipboard errors, such as a headless
                                // environment, into the failure message instead of an exception in
                                // the click handler.
                                Toolkit.getDefaultToolkit().systemClipboard
                                    .setContents(StringSelection(text), null)
                            }.isSuccess
                            message = if (ok) "Скопировано" else
                                "Не удалось скопировать"
                        },
                        enabled = !busy,
                        colors = actionColors,
                    ) {
                        // The label follows the same shared check as the copy action above.
                        Text(
                            text = if (shared == null)
                                "Копировать отчёт" else "Копировать ссылку",
                        )
                    }
                    // Uses the operating system's native save dialog.
                    TextButton(
                        onClick = {
                            val dialog = FileDialog(
                                null as Frame?,
                                "Сохранить отчёт",
                                FileDialog.SAVE,
                            )
                            try {
                                // This presets the suggested file name.
                                dialog.file = "altera-support.txt"
                                // A modal save dialog blocks here until the user confirms or
                                // cancels; on cancel, directory and file read back as null.
                                dialog.isVisible = true
                                val directory = dialog.directory
                                val fileName = dialog.file
                                // On cancel nothing is written and the previous message is kept.
                                if (
                                    directory != null && fileName != null
                                ) scope.launch {
                                    // The write runs on the IO dispatcher. This job is not tracked
                                    // by operation or the epoch, so it is neither cancelled by an
                                    // account change nor reflected in busy.
                                    val saved = runCatching {
                                        withContext(Dispatchers.IO) {
                                            File(directory, fileName)
                                                .writeText(report.readable())
                                        }
                                    }.isSuccess
                                    message = if (saved) "Отчёт сохранён" else
                                        "Не удалось сохранить отчёт"
                                }
                            } finally {
                                // dispose runs even if showing the dialog throws; the path was
                                // already copied into locals, so the pending write is unaffected.
                                dialog.dispose()
                            }
                        },
                        enabled = !busy,
                        colors = actionColors,
                    ) {
                        Text(
                            text = "Сохранить в файл",
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Create is enabled only when signed in, idle and no link exists yet; after
                    // success it stays disabled and Refresh takes over.
                    TextButton(
                        onClick = {
                            busy = true
                            message = null
                            val expectedGeneration = TokenSession.generation
                            val expectedEpoch = operationEpoch + 1L
                            operationEpoch = expectedEpoch
                            operation = scope.launch {
                                // createSharedReport throws both when no token is available and
                                // when the service answers with anything but Ok; runCatching makes
                                // both a failure result.
                                val result = runCatching {
                                    createSharedReport(report)
                                }
                                // Drop results of superseded operations.
                                if (operationEpoch != expectedEpoch) return@launch
                                // busy is cleared only by the current operation, so a stale job
                                // cannot re-enable the buttons during a newer one.
                                busy = false
                                // If the token session changed during the request, the result is
                                // dropped silently: no link and no message, but the dialog is
                                // usable again.
                                if (TokenSession.generation != expectedGeneration) {
                                    return@launch
                                }
                                result
                                    .onSuccess { shared = it }
                                    .onFailure {
                                        message = "Не удалось создать ссылку"
                                    }
                            }
                        },
                        enabled = authenticated && !busy && shared == null,
                        colors = actionColors,
                    ) {
                        // busy is shared by create and refresh, so this label also reads
                        // "Отправляем…" while a refresh runs.
                        Text(
                            text = if (busy) "Отправляем…" else "Создать ссылку",
                        )
                    }
                    if (shared != null) {
                        // The current link is captured as old before launching; unlike create,
                        // this does not clear the previous message.
                        TextButton(
                            onClick = {
                                val old = shared ?: return@TextButton
                                busy = true
                                val expectedGeneration =
                                    TokenSession.generation
                                val expectedEpoch = operationEpoch + 1L
                                operationEpoch = expectedEpoch
                                operation = scope.launch {
                                    val result = runCatching {
                                        // Revoke runs first and then a new upload; a failure in
                                        // either step leaves shared unchanged and shows the update
                                        // failure message.
                                        refreshSharedReport(old, report)
                                    }
                                    // Drop results of superseded operations.
                                    if (operationEpoch != expectedEpoch) return@launch
                                    busy = false
                                    if (TokenSession.generation != expectedGeneration) {
                                        return@launch
                                    }
                                    result
                                        .onSuccess { shared = it }
                                        .onFailure {
                                            message = "Не удалось обновить ссылку"
                                        }
                                }
                            },
                            enabled = !busy,
                            colors = actionColors,
                        ) {
                            Text(
                                text = "Обновить",
                            )
                        }
                    }
                    // Close is disabled while busy, like dismissing from outside, so the dialog
                    // cannot be closed mid-upload.
                    TextButton(
                        onClick = { open = false },
                        enabled = !busy,
                        colors = actionColors,
                    ) {
                        Text(
                            text = "Закрыть",
                        )
                    }
                }
            }
        },
        dismissButton = null,
        containerColor = Color.Transparent,
    )
}

/** Ссылка на отчёт; любой ответ, кроме Ok, — исключение, и диалог показывает сообщение. */
private suspend fun createSharedReport(report: DiagnosticReport): SharedReport =
    LauncherServicesApi.share(accessToken(), report).okOrThrow()

/** Обновить ссылку: отозвать старую и отправить отчёт заново. */
private suspend fun refreshSharedReport(old: SharedReport, report: DiagnosticReport): SharedReport {
    // okOrThrow stops here on a non-Ok revoke, so no new link is created.
    LauncherServicesApi.revoke(accessToken(), old).okOrThrow()
    return createSharedReport(report)
}

/**
 * A null token becomes an IllegalStateException, which the dialog reports only as its generic
 * failure text.
 */
private suspend fun accessToken() = TokenSession.ensureAccessToken() ?: error("нет входа")

/**
 * Any result other than Ok throws with the result's string form in the message, and so does an Ok
 * whose value is null.
 */
private fun <T> ServiceResult<T>.okOrThrow(): T = (this as? ServiceResult.Ok)?.value ?: error("сервис ответил $this")
