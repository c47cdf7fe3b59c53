/*
 * Click handler that marks the instance active in the view model and then passes it to onPlay.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

internal class PlayAction(private val viewModel: InstancesViewModel, private val instance: Instance, private val onPlay: (Instance) -> Unit) :
    () -> Unit {
    override fun invoke() {
        // Activation is requested before onPlay is invoked.
        viewModel.setActive(instance.id)
        onPlay(instance)
    }
}
