/*
 * Asks for confirmation before deleting one world by publishing that world into shared state.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import ru.torrazo.launcher.instance.WorldSaves.World

internal class AskDeleteWorldAction(
    private val world: World,
    private val askDelete: MutableState<World?>,
) : () -> Unit {
    override fun invoke() {
        askDelete.value = world
    }
}
