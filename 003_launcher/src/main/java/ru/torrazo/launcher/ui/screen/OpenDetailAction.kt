/*
 * Click handler that passes its bound instance to the onOpenDetail callback.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.model.Instance

internal class OpenDetailAction(private val onOpenDetail: (Instance) -> Unit, private val instance: Instance) : () -> Unit {
    override fun invoke() {
        onOpenDetail(instance)
    }
}
