/*
 * Chooses one instance from the loaded registry, repairs it and reports through two Compose
 * states: a status key, "done" or "error", and a user-facing text that also shows live progress of
 * the file check. Any exception thrown along the way ends in "error" with the exception message.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import ru.torrazo.launcher.instance.InstallVerifier
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.mod.ModManager
import ru.torrazo.launcher.mod.repairManaged

/** Починка одной сборки: активной, иначе первой управляемой сервером, иначе
 *  первой в реестре. У управляемой сначала чинятся моды, затем проверяются
 *  и восстанавливаются файлы. */
internal suspend fun repairInstances(
    repairStatus: MutableState<String>,
    repairText: MutableState<String>,
) {
    try {
        val reg = InstanceRegistryManager.load()
        val inst = reg.instances.firstOrNull { it.id == reg.activeId }
            ?: reg.instances.firstOrNull { it.serverManaged }
            ?: reg.instances.firstOrNull()
        // Reached only when the registry holds no instances, because the last fallback takes any
        // first entry.
        if (inst == null) {
            repairStatus.value = "error"
            repairText.value = "Сборок нет — чинить нечего"
            return
        }
        val dir = InstanceRegistryManager.getGameDir(inst)
        // Сначала моды…
        if (inst.serverManaged) ModManager.repairManaged(dir)
        // …потом файлы.
        val report = InstallVerifier.verifyAndRepair(
            inst = inst,
            gameDir = dir,
            onProgress = { done, total ->
                repairText.value = "«${inst.name}»: проверено $done из $total"
            },
        )
        // Status is "done" only when report.failed is empty; a single failed file is enough for
        // "error".
        repairStatus.value = if (report.failed.isEmpty()) "done" else "error"
        repairText.value = report.summary() +
            (if (inst.serverManaged) ". Моды переустановятся при запуске" else "") +
            (report.failed.firstOrNull()?.let { ". Например: $it" } ?: "")
    } catch (e: Exception) {
        repairStatus.value = "error"
        // When the exception has no message, the text asks the user to close the game and try
        // again.
        repairText.value = "Не удалось: ${e.message ?: "закройте игру и попробуйте снова"}"
    }
}
