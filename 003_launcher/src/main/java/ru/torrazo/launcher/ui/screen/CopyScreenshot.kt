/*
 * Copies the screenshot to the clipboard on the IO dispatcher, then reports the outcome through
 * status as a success or failure message.
 */
package ru.torrazo.launcher.ui.screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.screenshot.Screenshot

internal suspend fun copyScreenshot(
    shot: Screenshot,
    status: (String) -> Unit,
) {
    val ok = withContext(Dispatchers.IO) { copyToClipboard(shot) }
    status(if (ok) "Скопировано — вставьте в Discord или чат" else "Не удалось скопировать")
}
