/*
 * Suspends while it collects the auto-launch flow, handing each non-null pair to an
 * AutoLaunchCollector that raises the window and records the selection.
 */
package ru.torrazo.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import ru.torrazo.launcher.ui.AutoLaunch

internal suspend fun collectAutoLaunch(
    incoming: MutableStateFlow<Pair<Long, AutoLaunch?>?>,
    windowState: WindowState,
    frameWindow: FrameWindowScope,
    autoLaunch: MutableState<AutoLaunch?>
) {
    // Null values never reach the collector.
    incoming.filterNotNull().collect(AutoLaunchCollector(windowState, frameWindow, autoLaunch))
}
