/*
 * Opens one world's save folder by passing its path to openFolder as a File.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.instance.WorldSaves.World

internal class OpenWorldFolderAction(
    private val world: World,
) : () -> Unit {
    override fun invoke() = openFolder(world.path.toFile())
}
