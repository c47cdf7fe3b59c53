/*
 * Drives an observable phase for checking and updating an instance's mods. check runs
 * checkLocalMods on the IO dispatcher and turns its result into a message or a Ready list.
 * updateOne and updateAll launch run, which marks each item as working, then removes it on success
 * or records a short error. busy is derived from phase and blocks new actions.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.mod.ModUpdater
import ru.torrazo.launcher.model.Instance

/**
 * Проверка и обновление модов инстанса.
 */
class ModUpdatesState(
    private val scope: CoroutineScope,
    internal val instance: Instance,
    private val onChanged: (Set<String>) -> Unit,
) {
    sealed interface Phase {
        data object Idle : Phase
        data object Checking : Phase
        data class Message(val text: String) : Phase

        data class Ready(val items: List<Item>) : Phase
    }

    data class Item(
        val update: ModUpdater.Update,
        val working: Boolean = false,
        val error: String? = null,
    )

    /**
     * Single source of state: busy and each Item's status are read from it, and every change
     * assigns a new value so observers see it.
     */
    var phase: Phase by mutableStateOf(Phase.Idle)
        private set

    fun check(files: List<Path>) {
        if (busy) return
        phase = Phase.Checking
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                checkLocalMods(files)
            }
            // Unreachable becomes a network hint; Found with no updates becomes a message;
            // otherwise each update becomes an Item with working false and no error.
            phase = when (result) {
                ModUpdater.CheckResult.Unreachable ->
                    Phase.Message("Modrinth не ответил. Проверьте интернет — иногда нужен VPN")

                is ModUpdater.CheckResult.Found ->
                    if (result.updates.isEmpty()) {
                        Phase.Message("Все моды свежие")
                    } else {
                        Phase.Ready(result.updates.map(::Item))
                    }
            }
        }
    }

    fun dismiss() {
        if (!busy) phase = Phase.Idle
    }

    fun updateOne(item: Item) {
        if (busy) return
        scope.launch { run(listOf(item)) }
    }

    fun updateAll() {
        // Acts only while a Ready list is shown; this snapshot of items is processed in full even
        // if phase changes meanwhile.
        val items = (phase as? Phase.Ready)?.items ?: return
        if (busy) return
        scope.launch { run(items) }
    }

    // Занято, пока идёт проверка или хотя бы один мод скачивается
    val busy: Boolean
        get() = phase == Phase.Checking ||
            (phase as? Phase.Ready)?.items?.any { it.working } == true

    private suspend fun run(items: List<Item>) {
        val cache = InstanceRegistryManager.sharedDir.resolve("mod-cache")
        val touched = LinkedHashSet<String>()

        // Items are applied one by one, and a failure on one does not stop the rest.
        for (item in items) {
            replace(item) { it.copy(working = true, error = null) }
            runCatching {
                ModUpdater.apply(item.update, cache)
            }.onSuccess { newPath ->
                touched += item.update.path.fileName.toString()
                // Both old and new names are recorded, so updating a.jar to b.jar adds both; the
                // LinkedHashSet keeps order and drops repeats.
                touched += newPath.fileName.toString()
                remove(item)
            }.onFailure { e ->
                replace(item) { it.copy(working = false, error = e.message?.take(80) ?: "Не скачалось") }
            }
        }

        // The list gives way to the success message only when no items remain; failed items stay
        // visible with their error.
        val left = (phase as? Phase.Ready)?.items.orEmpty()
        if (left.isEmpty()) phase = Phase.Message("Готово: моды обновлены")

        if (touched.isNotEmpty()) onChanged(touched)
    }

    private fun replace(item: Item, change: (Item) -> Item) {
        val ready = phase as? Phase.Ready ?: return
        // Items are matched by update path, because copies differ in working and error.
        phase = Phase.Ready(ready.items.map { if (it.update.path == item.update.path) change(it) else it })
    }

    private fun remove(item: Item) {
        val ready = phase as? Phase.Ready ?: return
        phase = Phase.Ready(ready.items.filterNot { it.update.path == item.update.path })
    }
}
