package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.State
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.mod.ContentDrop
import ru.torrazo.launcher.model.Instance

/**
 * Puts each dropped file into the game directory of the latest instance and reports the result per item.
 */
internal suspend fun CoroutineScope.reportContentDrops(
    items: List<Pair<Path, ContentDrop.Kind>>,
    latestInstance: State<Instance>,
): List<Triple<Path, ContentDrop.Kind, Result<Path>>> {
    // The instance is read once, so every item in this call goes to the same game directory even
    // if the instance state changes while files are being put.
    val gameDir = InstanceRegistryManager.getGameDir(latestInstance.value)
    return items.map { (file, kind) ->
        val r = runCatching { ContentDrop.put(file, kind, gameDir) }
        Triple(file, kind, r)
    }
}
