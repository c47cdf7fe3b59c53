/*
 * Disables a file flagged for an instance after a launch error and turns the outcome into a new
 * error state. The instance named by the error must exist, contain the file in its game directory
 * and be lockable. The lock is held only while the file is disabled and is released afterwards.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.util.concurrent.CancellationException

import ru.torrazo.launcher.anticheat.ScanTarget
import ru.torrazo.launcher.anticheat.ScanTarget.DisableResult
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance

internal suspend fun HomeViewModel.runDisableProblemFile(target: ScanTarget, error: LaunchState.Error) {
    var locked: Instance? = null
    try {
        val registry = InstanceRegistryManager.load()
        val instance = registry.instances.firstOrNull { it.id == error.instanceId }

        if (instance == null || !target.belongsTo(InstanceRegistryManager.getGameDir(instance))) {
            _launchState.value = error.copy(
                message = "Сборка недоступна или уже запущена. Закройте игру и повторите проверку.",
            )
            return
        }

        // Returning before locked is set keeps finally from releasing a lock this call never took.
        if (!InstanceRegistryManager.acquireLock(instance)) {
            _launchState.value = error.copy(
                message = "Сборка недоступна или уже запущена. Закройте игру и повторите проверку.",
            )
            return
        }
        locked = instance

        // Only DISABLED makes the error dismissible; CHANGED stays retryable so the file can be
        // scanned again.
        val nextState = when (target.disable()) {
            DisableResult.DISABLED -> error.copy(
                message = "Файл отключён и сохранён в папке .altera-disabled внутри сборки. Его можно вернуть обратно.",
                retryable = true,
                dismissible = true,
            )
            DisableResult.CHANGED -> error.copy(
                message = "После проверки файл изменился. Запустите проверку заново — изменённый файл не отключён.",
                retryable = true,
            )
            DisableResult.UNAVAILABLE -> error.copy(
                message = "Не удалось отключить файл. Закройте программы, которые могут его занимать, " +
                    "или откройте папку сборки.",
            )
        }

        _launchState.value = nextState
    } catch (e: CancellationException) {
        // Cancellation restores the original error and rethrows so the coroutine still cancels.
        _launchState.value = error
        throw e
    } catch (e: Exception) {
        _launchState.value = error.copy(
            message = "Не удалось отключить файл. Откройте его папку или напишите в поддержку.",
        )
    } finally {
        // A failing release is ignored so it cannot override the state already set.
        locked?.let { runCatching { InstanceRegistryManager.releaseLock(it) } }
    }
}
