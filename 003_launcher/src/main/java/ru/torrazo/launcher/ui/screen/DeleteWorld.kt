/*
 * Deletes a world save off the main thread, reports the outcome through a shared notice state,
 * then refreshes the world list.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.instance.WorldSaves
import ru.torrazo.launcher.model.Instance

/** Удаляет мир в IO, пишет итог в уведомление и перечитывает список миров. */
internal suspend fun deleteWorld(
    world: WorldSaves.World,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    instance: Instance,
    worlds: MutableState<List<WorldSaves.World>>,
) {
    // Only the success flag of the result is kept, so any failure cause is dropped.
    val ok = withContext(Dispatchers.IO) { deleteWorldResult(world).isSuccess }
    notice.value = if (ok) "«${world.folderName}» удалён" else "Не удалось удалить — закройте игру и попробуйте снова"
    // The reload runs even after a failed delete, and it is launched in scope rather than awaited.
    reloadWorlds(scope, instance, worlds)
}
