package ru.torrazo.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import ru.torrazo.launcher.ui.viewmodel.HomeViewModel
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel

/**
 * Dispose effect result dla MainContent
 */
private class MainContentDisposable(
    private val homeViewModel: HomeViewModel,
    private val instancesViewModel: InstancesViewModel,
    private val modsViewModelDelegate: MutableState<ModsViewModel?>,
    private val shadersViewModelDelegate: MutableState<ModsViewModel?>
) : DisposableEffectResult {
    override fun dispose() {
        homeViewModel.dispose()
        instancesViewModel.dispose()
        // The mods and shaders view models may never have been created, so they are disposed only
        // when their state holds one.
        modsViewModelDelegate.value?.dispose()
        shadersViewModelDelegate.value?.dispose()
    }
}
