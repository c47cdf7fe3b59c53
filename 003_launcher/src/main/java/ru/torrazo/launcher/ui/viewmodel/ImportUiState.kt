/*
 * Models the import flow as a sealed set of states, so the compiler checks that a `when` over them
 * is exhaustive.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Path

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.pack.ImportCandidate
import ru.torrazo.launcher.pack.ImportProgress
import ru.torrazo.launcher.pack.ImportReport

/** Состояние импорта по шагам. */
sealed interface ImportUiState {
    data object Idle : ImportUiState
    data class Choose(val places: List<Pair<String, Path>>) : ImportUiState
    data object Detecting : ImportUiState
    data class Preview(val candidates: List<ImportCandidate>, val selected: Int) : ImportUiState
    /**
     * `progress` is nullable, so a running import can be shown before any `ImportProgress` value
     * is known.
     */
    data class Running(val name: String, val progress: ImportProgress?) : ImportUiState
    data class Done(
        val instance: Instance,
        val report: ImportReport,
        val warnings: List<String>,
    ) : ImportUiState

    data class Failed(val message: String) : ImportUiState
}
