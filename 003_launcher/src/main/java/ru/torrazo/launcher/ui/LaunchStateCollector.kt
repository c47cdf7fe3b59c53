package ru.torrazo.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.FlowCollector
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.ui.viewmodel.LaunchState

// ==================== COLLECTOR KLASY ====================

/**
 * Collector do obsługi zmian stanu uruchamiania gry.
 * Zależnie od konfiguracji przełącza widok na konsolę i minimalizuje launcher,
 * a po zakończeniu lub błędzie przywraca okno.
 */
private class LaunchStateCollector(
    private val onMinimizeWindow: () -> Unit,
    private val onRestoreWindow: () -> Unit,
    private val hasAutoSwitchedDelegate: MutableState<Boolean>,
    private val navStateDelegate: MutableState<NavState>,
    private val hasMinimizedDelegate: MutableState<Boolean>
) : FlowCollector<LaunchState> {
    private var hasAutoSwitched by hasAutoSwitchedDelegate
    private var navState by navStateDelegate
    private var hasMinimized by hasMinimizedDelegate

    override suspend fun emit(value: LaunchState) {
        when (value) {
            is LaunchState.Launching -> {
                // The console switch happens once per launch; the flag is cleared only on Idle or
                // Error, so repeated Launching emissions keep the current screen.
                if (!hasAutoSwitched) {
                    val config = ConfigStore.load()
                    if (config.showConsole) {
                        hasAutoSwitched = true
                        navState = NavState.SidebarScreen(Screen.CONSOLE)
                    }
                }
            }
            is LaunchState.Running -> {
                // The flag is set before reading the config, so the minimize decision is made once
                // per run even when closeOnLaunch is false.
                if (!hasMinimized) {
                    hasMinimized = true
                    val config = ConfigStore.load()
                    if (config.closeOnLaunch) {
                        onMinimizeWindow()
                    }
                }
            }
            is LaunchState.Idle,
            is LaunchState.Error -> {
                // Idle and Error both end a launch cycle, so both flags reset for the next launch.
                hasAutoSwitched = false
                // The window is restored only if this cycle set hasMinimized, which avoids
                // restoring a window that was never handled here.
                if (hasMinimized) {
                    onRestoreWindow()
                }
                hasMinimized = false
            }
            else -> { }
        }
    }
}
