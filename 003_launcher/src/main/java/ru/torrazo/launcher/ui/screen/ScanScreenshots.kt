/*
 * Calls loadSources once per call, scans the result, then prunes the preview cache before
 * returning the list the scan produced.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.screenshot.ScreenshotLibrary
import ru.torrazo.launcher.screenshot.ScreenshotSource

/** Сканирует источники, а следом чистит кэш превью. */
internal fun scanScreenshots(loadSources: () -> List<ScreenshotSource>): List<Screenshot> {
    val found = ScreenshotLibrary.scan(loadSources())
    ScreenshotLibrary.pruneCache()
    return found
}
