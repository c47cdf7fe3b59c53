/*
 * Brings the launcher window forward for each incoming auto-launch event and stores that event's
 * selection in shared Compose state.
 */
package ru.torrazo.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector
import ru.torrazo.launcher.ui.AutoLaunch

internal class AutoLaunchCollector(
    private val windowState: WindowState,
    private val frameWindow: FrameWindowScope,
    private val autoLaunch: MutableState<AutoLaunch?>
) : FlowCollector<Pair<Long, AutoLaunch?>> {

    override suspend fun emit(value: Pair<Long, AutoLaunch?>) {
        val selected = value.second
        windowState.isMinimized = false
        frameWindow.window.toFront()
        frameWindow.window.requestFocus()
        // A null selection still raises the window but keeps the earlier value, and the Long in
        // the pair is never read here.
        if (selected != null) autoLaunch.value = selected
    }

}
