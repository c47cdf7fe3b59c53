package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState

import java.awt.Desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.screenshot.Screenshot

internal suspend fun confirmDeleteScreenshot(
    shot: Screenshot,
    onDeleted: (Screenshot) -> Unit,
    confirmDelete: MutableState<Boolean>,
    status: MutableState<String>,
) {
    val ok = withContext(Dispatchers.IO) {
        // moveToTrash can throw on unsupported platforms; any exception counts as a failed delete.
        runCatching { Desktop.getDesktop().moveToTrash(shot.path.toFile()) }.getOrDefault(false)
    }
    // On success the caller handles removal; on failure the confirmation closes and a status
    // explains why.
    if (ok) onDeleted(shot) else {
        confirmDelete.value = false
        status.value = "Не удалось удалить — файл занят?"
    }
}
