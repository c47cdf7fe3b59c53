/*
 * Runs one pack import inside an InstancesViewModel coroutine: it creates a registry entry for the
 * candidate, finds that entry by comparing ids before and after, then lets PackImporter fill its
 * game directory while progress flows into the import state. Success publishes Done with the
 * importer report and the candidate warnings. Cancellation and other failures both delete the
 * entry created here, if any, and reload the registry; cancellation resets to Idle and is rethrown
 * so the coroutine still ends as cancelled.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.pack.ImportCandidate
import ru.torrazo.launcher.pack.ImportProgress
import ru.torrazo.launcher.pack.PackImporter

internal suspend fun InstancesViewModel.confirmImportCoroutine(candidate: ImportCandidate) {
    // Уникальный id новой записи — запоминаем, чтобы при отмене/ошибке удалить ровно её
    val before = InstanceRegistryManager.load().instances.map { it.id }.toSet()
    var createdId: String? = null
    try {
        val after = InstanceRegistryManager.createCustom(
            name = candidate.name.take(32),
            mcVersion = candidate.mcVersion,
            loaderType = candidate.loader,
            loaderVersion = candidate.loaderVersion,
        )
        // Throws if no new id appeared; the Exception branch then reports Failed with nothing to
        // delete, since createdId is still null.
        val created = after.instances.first { it.id !in before }
        createdId = created.id
        _registry.value = after
        val gameDir = InstanceRegistryManager.getGameDir(created)
        val report = PackImporter.import(candidate, gameDir, onProgress = { progress: ImportProgress ->
            _import.update { if (it is ImportUiState.Running) it.copy(progress = progress) else it }
        })
        _registry.value = InstanceRegistryManager.load()
        _import.value = ImportUiState.Done(created, report, candidate.warnings)
    } catch (e: CancellationException) {
        // Импорт отменён — откатываем созданную запись
        createdId?.let { runCatching { InstanceRegistryManager.delete(it) } }
        _registry.value = InstanceRegistryManager.load()
        _import.value = ImportUiState.Idle
        throw e
    } catch (e: Exception) {
        createdId?.let { runCatching { InstanceRegistryManager.delete(it) } }
        _registry.value = InstanceRegistryManager.load()
        _import.value = ImportUiState.Failed("Не получилось перенести: ${e.message ?: e::class.java.simpleName}")
    }
}
