/*
 * Delegates to the target's openFolder and returns its result unchanged.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.anticheat.ScanTarget

internal suspend fun openFolderCheck(target: ScanTarget) = target.openFolder()
