/*
 * Runs the launcher's self-update cycle: a background coroutine sends an optional telemetry ping,
 * cleans up after a previous update, then calls checkOnce every RECHECK_INTERVAL_MS until dispose
 * cancels the scope. A found update is either shown as Available or staged at once, first trying a
 * Windows delta patch and otherwise downloading the full installer. Staged work is registered with
 * PendingUpdate, and apply later runs it. All progress goes to the UI through one StateFlow, and
 * dismiss records a version so later checks stay quiet about it.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.model.UpdateInfo
import ru.torrazo.launcher.system.AppVersion
import ru.torrazo.launcher.update.DeltaUpdater
import ru.torrazo.launcher.update.PendingUpdate
import ru.torrazo.launcher.update.UpdateChecker

/** ViewModel автообновления с фоновым скачиванием и периодической перепроверкой. */
class UpdateViewModel(
    launcherDir: Path,
    private val currentVersion: String = AppVersion.current,
) {
    private val checker = UpdateChecker(currentVersion, launcherDir)
    /**
     * SupervisorJob keeps a failed child, such as a download started by download(), from
     * cancelling the recheck loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * Volatile because dismiss may run on the UI thread while checkOnce reads the field on an IO
     * thread.
     */
    @Volatile private var dismissedVersion: String? = null

    /**
     * Запускает фоновую проверку обновлений и пинг телеметрии. Перепроверяет каждые
     * [RECHECK_INTERVAL_MS].
     */
    fun checkForUpdate() {
        scope.launch {
            // runCatching keeps a failed ping or config load from stopping the cleanup and the
            // recheck loop.
            runCatching { if (ConfigStore.load().sendTelemetry) AlteraApi.ping() }
            runCatching {
                DeltaUpdater.cleanupAfterStart(currentVersion) { release, local ->
                    checker.isNewer(release, local)
                }
            }
            while (isActive) {
                // Any exception from one check is swallowed, so the loop tries again after the
                // next delay.
                runCatching { checkOnce() }
                delay(RECHECK_INTERVAL_MS)
            }
        }
    }

    private suspend fun checkOnce() {
        // A download or install in progress must not be restarted or overwritten by a periodic
        // check.
        when (_state.value) {
            is UpdateState.Downloading, is UpdateState.ReadyToInstall, is UpdateState.Installing -> return
            else -> Unit
        }
        val info = checker.check() ?: return
        val mandatory = checker.isMandatory(info)
        // Mandatory updates ignore the checkUpdates setting.
        if (!mandatory && !ConfigStore.load().checkUpdates) return
        // Уже скачан, но пользователь закрыл баннер — не мучаем.
        if (!mandatory && info.version == dismissedVersion && PendingUpdate.isReady()) return

        val autoDownload = mandatory || ConfigStore.load().autoDownloadUpdates
        if (!autoDownload) {
            _state.value = UpdateState.Available(info, mandatory)
            return
        }
        stageInBackground(info, mandatory)
    }

    /**
     * Скачивает и подготавливает обновление без прерывания работы.
     */
    private suspend fun stageInBackground(info: UpdateInfo, mandatory: Boolean) {
        // Progress starts at 0f, and the fourth argument is the negation of mandatory.
        _state.value = UpdateState.Downloading(info, 0f, mandatory, !mandatory)

        // Дельта-канал предпочтительнее полной установки; без него скачивается полный установщик.
        val staged = tryStageDelta(info)
        if (staged != null) {
            PendingUpdate.set(PendingUpdate.Kind.Delta(staged))
            // A delta has no installer file, so file is null and delta is true.
            _state.value = UpdateState.ReadyToInstall(info, file = null, mandatory = mandatory, delta = true)
            return
        }

        val installer = checker.download(info) { p ->
            _state.value = UpdateState.Downloading(info, p, mandatory, !mandatory)
        }
        if (installer != null) {
            PendingUpdate.set(PendingUpdate.Kind.Installer(installer, checker))
            _state.value = UpdateState.ReadyToInstall(info, installer, mandatory)
        } else {
            // PendingUpdate is left unset here, so apply() returns false until a new staging
            // succeeds.
            _state.value = UpdateState.Error("Не удалось подготовить обновление. Перезапустите лаунчер для повторной попытки")
        }
    }

    /**
     * Пытается скачать и подготовить дельта-патч для Windows. Возвращает null, если дельта недоступна
     * или отключена, — тогда вызывающий переходит на полную установку.
     */
    private suspend fun tryStageDelta(info: UpdateInfo): DeltaUpdater.StagedDelta? {
        val channels = info.delta ?: return null
        val windows = channels["windows"] ?: return null
        // A missing delta map, a missing "windows" channel, the deltaUpdates setting being off or
        // an unsupported platform each fall back to the full installer.
        if (!ConfigStore.load().deltaUpdates) return null
        if (!DeltaUpdater.isSupported()) return null
        return runCatching {
            DeltaUpdater.stage(channel = windows, targetVersion = info.version) { p ->
                (_state.value as? UpdateState.Downloading)?.let { cur ->
                    _state.value = cur.copy(progress = p)
                }
            }
        }.getOrNull()
    }

    /** Запускает скачивание и подготовку обновления в фоне. */
    fun download(info: UpdateInfo) {
        // Prevents a second parallel staging. A call while in ReadyToInstall still stages again.
        if (_state.value is UpdateState.Downloading) return
        scope.launch { stageInBackground(info, checker.isMandatory(info)) }
    }

    /** Применяет скачанное обновление. */
    fun apply(): Boolean {
        // Only a staged update can be applied. Any other state returns false without touching the
        // state.
        if (_state.value !is UpdateState.ReadyToInstall) return false
        // relaunch is passed, so after a successful apply the Installing state may never be
        // seen.
        val ok = PendingUpdate.apply(relaunch = true)
        _state.value = if (ok) UpdateState.Installing
        else UpdateState.Error("Не удалось запустить установку")
        return ok
    }

    fun dismiss() {
        (_state.value as? UpdateState.ReadyToInstall)?.let { dismissedVersion = it.info.version }
        (_state.value as? UpdateState.Available)?.let { dismissedVersion = it.info.version }
        _state.value = UpdateState.Dismissed
    }

    fun dispose() {
        // Stops the recheck loop and any running download. Later launches on this scope do not
        // run.
        scope.cancel()
    }

    private companion object {
        // Проверять каждые 4 часа, пока лаунчер запущен.
        const val RECHECK_INTERVAL_MS = 4L * 60L * 60L * 1000L
    }
}
