/*
 * Reads the world saves in an instance's game directory and falls back to an empty list on any
 * exception. It can also refresh a shared state with that list from a coroutine scope.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.instance.WorldSaves
import ru.torrazo.launcher.model.Instance

/** Список миров сборки; при ошибке — пустой. */
internal suspend fun loadWorlds(instance: Instance): List<WorldSaves.World> =
    runCatching { WorldSaves.list(InstanceRegistryManager.getGameDir(instance)) }.getOrDefault(emptyList())

/** Перечитывает список миров сборки в [scope]. */
internal fun reloadWorlds(scope: CoroutineScope, instance: Instance, worlds: MutableState<List<WorldSaves.World>>) {
    // The assignment happens inside the launched coroutine, so the caller returns before the list
    // is updated.
    scope.launch { worlds.value = loadWorlds(instance) }
}
