/*
 * Click handler that asks the view model to create a shortcut for its bound instance.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

internal class CreateShortcutAction(
    private val viewModel: InstancesViewModel,
    private val instance: Instance,
    private val notice: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        // ShortcutCreatedCallback later turns the result into a success or error notice.
        viewModel.createShortcut(instance, ShortcutCreatedCallback(instance, notice))
    }
}
