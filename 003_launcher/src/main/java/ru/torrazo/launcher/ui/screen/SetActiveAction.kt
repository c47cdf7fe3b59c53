/*
 * Click handler that marks its bound instance active by id and calls no play callback.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

internal class SetActiveAction(private val viewModel: InstancesViewModel, private val instance: Instance) : () -> Unit {
    override fun invoke() {
        viewModel.setActive(instance.id)
    }
}
