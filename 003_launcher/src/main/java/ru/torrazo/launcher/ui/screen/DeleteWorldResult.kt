/*
 * Deletes a world folder recursively and returns a Result so the caller can handle failure.
 */
package ru.torrazo.launcher.ui.screen

import ru.torrazo.launcher.instance.WorldSaves
import ru.torrazo.launcher.instance.WorldSaves.World

internal fun deleteWorldResult(world: World) = runCatching { WorldSaves.deleteRecursively(world.path) }
