/*
 * Click handler that stores the instance in deleteConfirm without deleting anything itself.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState

import ru.torrazo.launcher.model.Instance

internal class ConfirmDeleteAction(private val instance: Instance, private val deleteConfirm: MutableState<Instance?>) :
    () -> Unit {
    override fun invoke() {
        deleteConfirm.value = instance
    }
}
