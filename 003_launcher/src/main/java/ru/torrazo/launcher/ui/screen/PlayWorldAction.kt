/*
 * Passes the world's folder name to an optional play callback and does nothing when there is no
 * callback.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.instance.WorldSaves.World

internal class PlayWorldAction(
    private val onPlayWorld: ((String) -> Unit)?,
    private val world: World,
) : () -> Unit {
    override fun invoke() =
        onPlayWorld?.invoke(world.folderName)?:run {}
}
