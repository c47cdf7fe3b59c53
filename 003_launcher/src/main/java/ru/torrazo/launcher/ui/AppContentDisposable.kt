package ru.torrazo.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.torrazo.launcher.ui.viewmodel.UpdateViewModel

// ==================== DISPOSABLE KLASY ====================

private class AppContentDisposable(
    private val updateViewModel: UpdateViewModel
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition; disposing here ties the update view model's
     * lifetime to that effect.
     */
    override fun dispose() {
        updateViewModel.dispose()
    }
}
