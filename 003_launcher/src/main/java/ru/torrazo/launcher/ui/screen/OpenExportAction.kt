/*
 * Click handler that asks the view model to open export for its bound instance.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

internal class OpenExportAction(private val viewModel: InstancesViewModel, private val instance: Instance) :
    () -> Unit {
    override fun invoke() {
        viewModel.openExport(instance)
    }
}
