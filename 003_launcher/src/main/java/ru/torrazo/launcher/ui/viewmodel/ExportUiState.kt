/*
 * Models the export flow for the UI: idle, waiting for user confirmation on an instance, running,
 * then either done with a report or failed with a message.
 */
package ru.torrazo.launcher.ui.viewmodel

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.pack.ExportReport
import ru.torrazo.launcher.pack.ImportProgress

/** UI-состояние экспорта. */
sealed interface ExportUiState {
    data object Idle : ExportUiState

    /** Ждём подтверждения у пользователя. */
    data class Ask(val instance: Instance) : ExportUiState

    /**
     * Progress is nullable, so the UI must handle a running export with no progress value.
     */
    data class Running(val instance: Instance, val progress: ImportProgress?) : ExportUiState
    data class Done(val report: ExportReport) : ExportUiState
    data class Failed(val message: String) : ExportUiState
}
