/*
 * Opens the target's folder on the IO dispatcher and stores the negated result, so the flag is
 * true when opening failed.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.anticheat.ScanTarget

private suspend fun folderErrorUpdate(target: ScanTarget, folderError: MutableState<Boolean>) {
    folderError.value = !withContext(Dispatchers.IO) { openFolderCheck(target) }
}
