/*
 * Moves the screenshot file to the trash on the IO dispatcher; success goes to onDeleted, while
 * failure closes the confirmation through confirmDelete(false) and posts a status.
 */
package ru.torrazo.launcher.ui.screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.screenshot.Screenshot

internal suspend fun confirmDeleteScreenshot(
    shot: Screenshot,
    onDeleted: (Screenshot) -> Unit,
    confirmDelete: (Boolean) -> Unit,
    status: (String) -> Unit,
) {
    val ok = withContext(Dispatchers.IO) { moveToTrash(shot.path.toFile()) }
    if (ok) onDeleted(shot) else {
        confirmDelete(false)
        status("Не удалось удалить — файл занят?")
    }
}
