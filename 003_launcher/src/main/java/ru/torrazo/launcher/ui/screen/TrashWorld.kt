/*
 * Moves a world to the trash on the IO dispatcher. Success posts a notice and reloads the list.
 * Failure stores the world in the hard-delete prompt state.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.instance.WorldSaves.World
import ru.torrazo.launcher.model.Instance

// Переносит мир в корзину; если не вышло — спрашиваем о безвозвратном удалении.
internal suspend fun trashWorld(
    world: World,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    instance: Instance,
    worlds: MutableState<List<World>>,
    askHardDelete: MutableState<World?>,
) {
    val moved = withContext(Dispatchers.IO) { moveToTrash(world.path.toFile()) }
    if (moved) {
        notice.value = "«${world.folderName}» в корзине"
        // The reload happens only after a successful move.
        reloadWorlds(scope, instance, worlds)
    } else {
        // A failed move leaves the folder untouched and only sets this state.
        askHardDelete.value = world
    }
}
