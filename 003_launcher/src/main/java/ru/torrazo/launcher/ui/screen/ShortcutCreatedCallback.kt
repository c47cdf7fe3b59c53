/*
 * Turns the shortcut Result into a notice: a message paired with a flag that is false on success
 * and true on failure.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState

import java.nio.file.Path

import ru.torrazo.launcher.model.Instance

internal class ShortcutCreatedCallback(private val instance: Instance, private val notice: MutableState<Pair<String, Boolean>?>) :
    (Result<Path>) -> Unit {
    override fun invoke(result: Result<Path>) {
        // A null exception means success. A failure with no message falls back to fixed text.
        val failure = result.exceptionOrNull()
        notice.value =
            if (failure == null) {
                "Ярлык «${instance.name}» — на рабочем столе" to false
            } else {
                "Ярлык не создан: ${failure.message ?: "ошибка"}" to true
            }
    }
}
