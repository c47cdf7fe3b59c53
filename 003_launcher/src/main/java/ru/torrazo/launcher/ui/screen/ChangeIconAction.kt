/*
 * Click handler that lets the user pick a PNG and sets it as the instance's icon, reporting any
 * failure through iconError.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState

import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

internal class ChangeIconAction(
    private val viewModel: InstancesViewModel,
    private val instance: Instance,
    private val iconError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val picked = pickPng()
        // A null pick changes nothing, and iconError is only written when setIcon fails; a null
        // exception message falls back to fixed text.
        if (picked != null) {
            viewModel.setIcon(instance.id, picked)
                .onFailure { iconError.value = "Иконка не сменилась: ${it.message ?: "ошибка файла"}" }
        }
    }
}
