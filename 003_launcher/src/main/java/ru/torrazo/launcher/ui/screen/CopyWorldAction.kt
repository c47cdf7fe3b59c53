/*
 * Copies one world save on the IO dispatcher while marking it busy, then posts a notice with the
 * result and reloads the world list.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.instance.WorldSaves
import ru.torrazo.launcher.instance.WorldSaves.World
import ru.torrazo.launcher.model.Instance

internal class CopyWorldAction(
    private val world: World,
    private val busy: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val scope: CoroutineScope,
    private val instance: Instance,
    private val worlds: MutableState<List<World>>,
) : () -> Unit {
    override fun invoke() {
        // The folder name marks which world is busy until the copy ends, whether it succeeds or
        // fails.
        busy.value = world.folderName
        scope.launch {
            // runCatching turns a failed copy into a Result so the notice can report it.
            val result = withContext(Dispatchers.IO) { runCatching { WorldSaves.copy(world.path) } }
            busy.value = null
            notice.value = result.fold(
                { "Копия готова: «${it.fileName}»" },
                { err -> "Не удалось скопировать: ${err.message ?: "ошибка диска"}" },
            )
            // The reload runs after either outcome.
            reloadWorlds(scope, instance, worlds)
        }
    }
}
