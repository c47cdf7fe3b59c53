package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.screenshot.Screenshot

/** Показывает файл скриншота в его папке. */
internal fun revealScreenshot(shot: Screenshot) {
    // Only the file path is passed; the folder is opened around it.
    revealInFolder(shot.path.toFile())
}
