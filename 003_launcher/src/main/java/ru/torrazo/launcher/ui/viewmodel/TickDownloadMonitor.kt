/*
 * Calls tick every 250 ms until the scope is cancelled; the first tick comes only after one delay.
 */
package ru.torrazo.launcher.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import ru.torrazo.launcher.api.DownloadMonitor

internal suspend fun CoroutineScope.tickDownloadMonitor(downloadMonitor: DownloadMonitor) {
    while (isActive) {
        delay(250)
        downloadMonitor.tick()
    }
}
