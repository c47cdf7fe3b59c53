/*
 * Drives the launcher home screen. It publishes news, server status, site feed, KOTH and profile
 * as read-only StateFlows, fed by background loops that loadData starts. launchGame runs the whole
 * launch pipeline, moving _launchState from Idle through Launching steps (online check, season
 * version alignment, mod sync and staging, ticket, process start) to Running. It then waits for
 * the game to exit and ends in Idle or in an Error built by reportAndError. Console lines pass
 * through appendConsole into one shared ConsoleBuffer and reach consoleOutput throttled, and all
 * work runs on a single scope that dispose cancels.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.torrazo.launcher.anticheat.ScanFailure
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.api.DownloadMonitor
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.diagnostic.ConsoleBuffer
import ru.torrazo.launcher.diagnostic.ConsolePrivacy
import ru.torrazo.launcher.diagnostics.CrashDiagnoser
import ru.torrazo.launcher.error.AlteraException
import ru.torrazo.launcher.error.LauncherError
import ru.torrazo.launcher.feed.LauncherFeed
import ru.torrazo.launcher.feed.SiteFeed
import ru.torrazo.launcher.instance.InstanceLauncher
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.mod.BundledModProvisioner
import ru.torrazo.launcher.mod.ModManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.model.NewsItem
import ru.torrazo.launcher.model.PlayerProfile
import ru.torrazo.launcher.model.ServerStatus
import ru.torrazo.launcher.social.DiscordPresence
import ru.torrazo.launcher.update.PendingUpdate

class HomeViewModel {

    private companion object {
        /**
         * The status loop waits 30 000 ms between polls, so the status tile can lag the real
         * server by that long plus the request time.
         */
        const val SERVER_POLL_INTERVAL_MS = 30_000L

    }

    /**
     * SupervisorJob keeps a failure in one child, such as a poll loop or a launch, from cancelling
     * its siblings; Dispatchers.IO suits the blocking file and process calls made inside.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("HomeVM"))

    private val _news = MutableStateFlow<List<NewsItem>>(emptyList())
    val news = _news.asStateFlow()
    /**
     * Starts true so the UI can show a loader before loadNews runs; loadNews sets it false even
     * when the fetch fails.
     */
    private val _isLoadingNews = MutableStateFlow(true)
    val isLoadingNews = _isLoadingNews.asStateFlow()

    private val _serverStatus = MutableStateFlow<ServerStatus?>(null)
    val serverStatus = _serverStatus.asStateFlow()
    /**
     * Set false after the first poll attempt whether it succeeded or not; a failed poll keeps the
     * previous status, which is null before any success.
     */
    private val _isLoadingStatus = MutableStateFlow(true)
    val isLoadingStatus = _isLoadingStatus.asStateFlow()

    private val _feed = MutableStateFlow<LauncherFeed?>(null)
    val feed = _feed.asStateFlow()

    private val _koth = MutableStateFlow<KothSnapshot?>(null)
    val koth = _koth.asStateFlow()

    private val _profile = MutableStateFlow<PlayerProfile?>(null)
    val profile = _profile.asStateFlow()

    /**
     * Internal so code outside this class body can write it; launchGame relies on compareAndSet on
     * it to admit one launch at a time.
     */
    internal val _launchState = MutableStateFlow<LaunchState>(LaunchState.Idle)
    val launchState = _launchState.asStateFlow()

    private val _consoleOutput = MutableStateFlow<List<String>>(emptyList())
    val consoleOutput = _consoleOutput.asStateFlow()
    private val consoleBuffer = ConsoleBuffer()
    /**
     * True while a delayed flush is scheduled, so at most one flush coroutine is pending however
     * many lines are throttled.
     */
    private val flushPending = java.util.concurrent.atomic.AtomicBoolean()

    /**
     * Filled while a launch downloads and reset to null once the process starts or the launch
     * ends.
     */
    internal val _downloadMetrics = MutableStateFlow<DownloadMonitor.Snapshot?>(null)
    val downloadMetrics = _downloadMetrics.asStateFlow()

    @Volatile private var gameProcess: Process? = null
    // The game the user stopped: its exit (143 after SIGTERM, 1 on Windows) is no crash.
    @Volatile private var stoppedProcess: Process? = null

    /**
     * News loads once; the other three loops run until dispose cancels the scope. Each call starts
     * a new set of loops.
     */
    fun loadData() {
        scope.launch { loadNews() }
        scope.launch { pollServerStatus() }
        scope.launch { pollKoth() }
        scope.launch { pollFeed() }
    }

    /**
     * Returns at once, and the pipeline runs on scope. verifyMods selects strict mode: no
     * connection or a failed mod sync becomes an error instead of a warning, and ModManager gets
     * forceVerify.
     */
    fun launchGame(
        instance: Instance,
        nickname: String,
        session: AuthSession?,
        world: String? = null,
        verifyMods: Boolean = false,
    ) {
        val current = _launchState.value
        // A launch in progress or a running game ignores the request; both Idle and Error may
        // start a new one.
        if (current is LaunchState.Launching || current is LaunchState.Running) return
        if (!AlteraApi.isValidNickname(nickname)) {
            _launchState.value = LaunchState.Error(
                "Укажите ник: 3–16 символов, латиница, цифры и _"
            )
            return
        }
        // compareAndSet against the value read above settles a race between two quick calls: only
        // a call that still sees the same state moves to Launching.
        if (!_launchState.compareAndSet(current, LaunchState.Launching("Подготовка..."))) return

        val downloadMonitor = DownloadMonitor()
        // The monitor joins the coroutine context, so code in this coroutine can read it from
        // there; metricsJob is a child, so cancelling the launch also stops it.
        scope.launch(downloadMonitor) {
            // Параллельный сборщик метрик: тикает монитор и пушит его состояние в StateFlow.
            val metricsJob = launch { collectDownloadMetrics(this@HomeViewModel, downloadMonitor) }
            // Each launch starts with an empty console, so the crash diagnosis reads only this
            // run's lines.
            consoleBuffer.clear()
            _consoleOutput.value = emptyList()

            try {
                val gameDir = InstanceRegistryManager.getGameDir(instance)
                val sharedDir = InstanceRegistryManager.sharedDir

                // Защита от повторного запуска той же сборки.
                if (!InstanceRegistryManager.acquireLock(instance)) {
                    _launchState.value = LaunchState.Error(
                        "Сборка \"${instance.name}\" уже запущена"
                    )
                    // Returning here still runs finally, which publishes the console and stops
                    // metrics, but skips releaseLock because the lock belongs to the other launch.
                    return@launch
                }

                // ── Онлайн-проверка ───────────────────────────────────────────
                // Простой ping сервера лаунчера.
                val isOnline = try {
                    // Any response counts as online; the returned update info is ignored, and any
                    // exception means offline.
                    AlteraApi.checkUpdate()
                    true
                } catch (e: Exception) {
                    false
                }
                if (!isOnline) {
                    // Строгий режим: без связи с сервером запуск не продолжаем
                    if (verifyMods) throw AlteraException(LauncherError.NET_NO_CONNECTION)
                    appendConsole("  [WARN] Нет подключения к серверу — офлайн режим")
                }

                // ── Сверка MC-версии с сезоном ────────────────────────────────
                // Серверная сборка играет на mcVersion текущего сезона; при расхождении
                // обновляем instance перед дальнейшим использованием.
                var liveInstance = instance
                // Season info is fetched only for server-managed instances while online; a failed
                // fetch yields null and keeps the stored version.
                val seasonInfo = if (instance.serverManaged && isOnline) {
                    try {
                        AlteraApi.getSeasonInfo()
                    } catch (e: Exception) {
                        null
                    }
                } else null
                if (seasonInfo != null && seasonInfo.mcVersion.isNotBlank()
                    && seasonInfo.mcVersion != instance.mcVersion) {
                    appendConsole("  [Сезон] версия обновлена: ${instance.mcVersion} → ${seasonInfo.mcVersion}")
                    // liveInstance carries the new version for the rest of this launch even if
                    // saving it below fails. Example: stored 1.20.1 and season 1.21.1 means mods
                    // are synced and the game is started for 1.21.1.
                    liveInstance = instance.copy(mcVersion = seasonInfo.mcVersion)
                    try {
                        // The update is keyed by id and copies only mcVersion, so other registry
                        // fields stay as the registry holds them; a failed save is ignored.
                        InstanceRegistryManager.update(instance.id) { it.copy(mcVersion = seasonInfo.mcVersion) }
                    } catch (e: Exception) {
                    }
                }

                // ── Подготовка модов ──────────────────────────────────────────
                if (liveInstance.serverManaged && isOnline) {
                    _launchState.value = LaunchState.Launching("Синхронизация модов...")
                    try {
                        val modsDir = gameDir.resolve("mods")
                        Files.createDirectories(modsDir)

                        // Если старая папка ".server" осталась — переносим моды в modsDir и удаляем её.
                        val legacyServerDir = modsDir.resolve(".server")
                        if (Files.isDirectory(legacyServerDir)) {
                            appendConsole("  [migrate] переношу моды из mods/.server → mods/")
                            try {
                                Files.list(legacyServerDir).use { stream ->
                                    stream.forEach { f ->
                                        runCatching {
                                            val target = modsDir.resolve(f.fileName)
                                            // Each move sits in its own runCatching so one failed
                                            // file does not stop the rest; REPLACE_EXISTING lets
                                            // the legacy copy overwrite a same-named file already
                                            // in mods.
                                            Files.move(f, target, StandardCopyOption.REPLACE_EXISTING)
                                        }
                                    }
                                }
                                // deleteIfExists throws on a non-empty directory and the catch
                                // swallows it, so if any move failed the folder stays and
                                // migration runs again next launch.
                                Files.deleteIfExists(legacyServerDir)
                            } catch (e: Exception) {
                            }
                        }

                        // The cache lives under sharedDir, outside the instance's own game
                        // directory.
                        val cacheDir = sharedDir.resolve("mod-cache")
                        // The loader name is passed in lowercase, so FABRIC becomes fabric.
                        ModManager.syncFromServer(
                            modsDir = modsDir,
                            cacheDir = cacheDir,
                            mcVersion = liveInstance.mcVersion,
                            loader = liveInstance.loaderType.name.lowercase(),
                            log = ::appendConsole,
                            forceVerify = verifyMods
                        )
                    } catch (e: Exception) {
                        // Cancellation must pass through so that stopping or disposing ends the
                        // launch instead of being logged as a sync warning.
                        if (e is CancellationException) throw e
                        // Строгая проверка: сбой синхронизации — фатал, иначе продолжаем
                        if (verifyMods) throw e
                        appendConsole("  [WARN] Синхронизация модов не удалась: ${e.message}")
                    }
                } else if (liveInstance.serverManaged) {
                    appendConsole("  [WARN] Оффлайн — используются кэшированные моды")
                }

                if (liveInstance.serverManaged) {
                    // Bundled mods are staged for every server-managed instance, online or
                    // offline; runCatching keeps a staging failure from aborting the launch.
                    runCatching { BundledModProvisioner.stage(gameDir.resolve("mods"), liveInstance.mcVersion, ::appendConsole) }
                } else if (liveInstance.alteraClient) {
                    // Кастомная сборка с Altera Client: ставим Fabric Kotlin, Fabric API и сам клиент.
                    runCatching { stageAlteraClientForCustom(liveInstance, gameDir, sharedDir, isOnline) }
                }

                // ── Тикет ─────────────────────────────────────────────────────
                _launchState.value = LaunchState.Launching("Запуск Minecraft...")
                // Taken before the ticket request and passed to CrashDiagnoser, so the recorded
                // play time also includes ticket and startup time.
                val launchStartMs = System.currentTimeMillis()
                // A ticket is requested only when online with a session, with 15 s allowed; a
                // timeout gives null, and the game then starts without a ticket.
                val ticket = if (isOnline && session != null) withTimeoutOrNull(15_000L) { joinTicket() } else null
                // Сообщаем серверу об исходе тикета.
                if (isOnline && session != null) {
                    // A timeout reports ticket_none the same way as a missing ticket.
                    AlteraApi.reportSso(if (ticket != null) "ticket_ok" else "ticket_none")
                }

                // ── Запуск ────────────────────────────────────────────────────
                val proc = InstanceLauncher.launch(
                    inst = liveInstance,
                    gameDir = gameDir,
                    nick = nickname,
                    uuid = session?.uuid,
                    joinTicket = ticket,  // null = без тикета
                    worldName = world,
                    log = { line ->
                        appendConsole(line)
                        if (line.contains("[DL]") || line.contains("Запуск") || line.contains("Launching")) {
                            // Status text goes through ConsolePrivacy and is cut to 60 characters;
                            // compareAndSet replaces it only while the same Launching value is
                            // current, so a newer state is not overwritten.
                            val sanitized = ConsolePrivacy.line(line).trim().take(60)
                            (_launchState.value as? LaunchState.Launching)?.let { m ->
                                _launchState.compareAndSet(m, m.copy(status = sanitized))
                            }
                        }
                    },
                    onProgress = { p ->
                        _launchState.value = LaunchState.Launching(
                            "Загрузка Java ${(p * 100).toInt()}%", p.coerceIn(0f, 1f)
                        )
                    },
                )
                // The process is published before Running, so stopGame can act as soon as the UI
                // shows Running.
                gameProcess = proc
                metricsJob.cancel()
                _downloadMetrics.value = null
                // Running holds the game's process id.
                _launchState.value = LaunchState.Running(proc.pid())
                DiscordPresence.start(launchStartMs)  // статус в Discord на время игры
                // If an exception is thrown after this point, the catch also resets
                // gameRunning = false. That keeps auto-update from staying blocked after a
                // failed run.
                PendingUpdate.gameRunning = true   // блокируем автообновление на время игры

                // Запоминаем время последнего запуска сборки.
                try {
                    // lastPlayed and totalPlayTime are written with instance.id through update
                    // lambdas, not by saving liveInstance. This keeps the registry's own fields,
                    // including a season version written earlier.
                    InstanceRegistryManager.update(instance.id) {
                        it.copy(lastPlayed = System.currentTimeMillis())
                    }
                } catch (e: Exception) {
                }

                // Suspends until the game exits, and this coroutine keeps the instance lock and
                // the gameRunning flag for the whole session.
                val exitCode = withContext(Dispatchers.IO) { waitForExitCode(proc) }

                // Игра закрылась — снимаем блокировки
                DiscordPresence.stop()
                gameProcess = null
                PendingUpdate.gameRunning = false
                // Released here on a normal exit; the catch block releases it on the failure
                // paths.
                InstanceRegistryManager.releaseLock(instance)

                // Плюсуем время игры к сборке.
                try {
                    // coerceAtLeast guards against the clock moving backwards during play: start
                    // 10 000 and end 9 000 adds 0, not −1 000.
                    val playedMs = (System.currentTimeMillis() - launchStartMs).coerceAtLeast(0L)
                    InstanceRegistryManager.update(instance.id) { it.copy(totalPlayTime = it.totalPlayTime + playedMs) }
                } catch (e: Exception) {
                }
                // ── Диагностика падения: лог → известная причина → репорт на сервер ──
                val diagnosed = if (stoppedProcess === proc) null else CrashDiagnoser.fromGameExit(
                    mcDir = gameDir,
                    exitCode = exitCode,
                    recentOutput = consoleBuffer.snapshot(),
                    launchStartMs = launchStartMs,
                )
                // The identity check skips diagnosis only for the exact process stopGame targeted,
                // not for a later run. When the game was stopped, or the diagnoser returns null
                // for the exit, the state goes back to Idle; any diagnosed failure is reported and
                // shown.
                _launchState.value = if (diagnosed != null) reportAndError(diagnosed.error) else LaunchState.Idle
            } catch (e: Exception) {
                PendingUpdate.gameRunning = false
                try {
                    // Errors from releaseLock are ignored so the error state below is always set.
                    InstanceRegistryManager.releaseLock(instance)
                } catch (e2: Exception) {
                }
                if (e is CancellationException) {
                    // Cancellation ends in Idle rather than an error, and is rethrown so the
                    // coroutine finishes as cancelled.
                    _launchState.value = LaunchState.Idle
                    throw e
                }
                val diagnosed = CrashDiagnoser.fromException(e)
                // instanceId is attached only on this exception path, tying the error to the
                // instance that failed.
                _launchState.value = reportAndError(diagnosed.error, diagnosed.scanFailure)
                    .copy(instanceId = instance.id)
            } finally {
                // Runs on every exit path, including the early lock return. It publishes the full
                // buffer, bypassing the throttle, and clears the metrics.
                _consoleOutput.value = consoleBuffer.snapshot()
                metricsJob.cancel()
                _downloadMetrics.value = null
            }
        }
    }

    /**
     * Ставит Altera Client в кастомную Fabric-сборку: зависимости с Modrinth и сам мод
     * через BundledModProvisioner. Пропускает, если офлайн или версия MC не совпадает
     * с версией сезона на сервере.
     */
    private suspend fun stageAlteraClientForCustom(
        instance: Instance, gameDir: Path, sharedDir: Path, isOnline: Boolean,
    ) {
        if (instance.loaderType != LoaderType.FABRIC) {
            appendConsole("  [Мод] Altera Client требует Fabric — пропуск")
            return
        }
        if (!isOnline) {
            appendConsole("  [Мод] Офлайн — Altera Client не проверен, пропуск")
            return
        }
        // Клиент собран под версию сезона — сверяем с сервером
        val seasonInfo = try {
            AlteraApi.getSeasonInfo()
        } catch (e: Exception) {
            null
        }
        // Any doubt means skipping: no season info, a blank version or a mismatch. Example: season
        // 1.21.1 with instance 1.20.4 logs that version and returns; a failed fetch logs ?
        // instead.
        if (seasonInfo == null || seasonInfo.mcVersion.isBlank() || seasonInfo.mcVersion != instance.mcVersion) {
            val supported = seasonInfo?.mcVersion ?: "?"
            appendConsole("  [Мод] Altera Client собран под MC $supported — на ${instance.mcVersion} пропуск")
            return
        }
        // Both dependencies are installed before BundledModProvisioner runs. A throw from either
        // propagates, and the caller's runCatching then drops the rest of staging.
        val modsDir = gameDir.resolve("mods")
        val cacheDir = sharedDir.resolve("mod-cache")
        // Зависимости — с Modrinth.
        ensureModrinthDep("Ha28R6CL", "fabric-language-kotlin-", instance, modsDir, cacheDir) // Fabric Kotlin
        ensureModrinthDep("P7dR8mSH", "fabric-api-", instance, modsDir, cacheDir)             // Fabric API
        // Сам мод Altera Client ставит BundledModProvisioner.
        BundledModProvisioner.stage(modsDir, instance.mcVersion, ::appendConsole)
    }

    /** Ставит зависимость с Modrinth, если в mods её ещё нет. */
    private suspend fun ensureModrinthDep(
        projectId: String, filePrefix: String, instance: Instance, modsDir: Path, cacheDir: Path,
    ) {
        // Presence is decided by file name alone: fabric-api-0.92.jar matches the prefix
        // fabric-api- whatever its version. A missing or unreadable mods folder counts as absent,
        // so an install is tried.
        val have = try {
            Files.list(modsDir).use { s -> s.anyMatch { it.fileName.toString().let { n -> n.startsWith(filePrefix) && n.endsWith(".jar") } } }
        } catch (e: Exception) {
            false
        }
        if (have) return
        // The loader is fixed to fabric because the caller reaches here only for Fabric instances.
        ModManager.installModToCustom(projectId, instance.mcVersion, "fabric", modsDir, cacheDir, ::appendConsole)
    }

    /**
     * Телеметрия и авто-лечение не должны мешать показать ошибку: их сбои глушатся,
     * а состояние ошибки строится в любом случае.
     */
    private fun reportAndError(
        error: LauncherError,
        scanFailure: ScanFailure? = null,
    ): LaunchState.Error {
        // Telemetry follows the sendTelemetry setting and sends only the error code.
        runCatching {
            val cfg = ConfigStore.load()
            if (cfg.sendTelemetry) AlteraApi.reportError(error.code, null)
            // Авто-лечение: при ошибке драйвера GPU отключаем принудительный выбор GPU
            // для следующих запусков.
            if (error == LauncherError.LAUNCH_GPU_DRIVER && !cfg.disableGpuForce) {
                // Saved only when the flag is not yet set, so repeated GPU driver errors write the
                // config once.
                ConfigStore.save(cfg.copy(disableGpuForce = true))
            }
        }
        // A scan failure's own message takes precedence over the generic message for the error
        // code.
        val userMessage = scanFailure?.userMessage ?: error.userMessage
        return LaunchState.Error(
            message       = userMessage,
            code          = error.code,
            retryable     = error.retryable,
            diagnosticCode = scanFailure?.diagnosticCode,
            scanFailure   = scanFailure,
        )
    }

    /**
     * Кнопка "🔧 Исправить": отключает проблемный файл из последней ошибки.
     */
    fun disableProblemFile() {
        // Each guard returns silently: no error state, no scan failure, no target file, a failure
        // that cannot be disabled, or a file already disabled.
        val state = _launchState.value as? LaunchState.Error ?: return
        val failure = state.scanFailure ?: return
        val target = failure.target ?: return
        // Защита от повторного нажатия.
        if (!failure.canDisable || state.fileDisabled) return
        // Leaving Error at once also makes a second press fail the first guard while the work
        // runs.
        _launchState.value = LaunchState.Launching("Отключаем проблемный файл…")
        scope.launch { runDisableProblemFile(target, state) }
    }

    private fun appendConsole(line: String) {
        // A null result from append means the line is held back (throttled): one flush publishes it
        // 250 ms later, so the game's last lines show while it runs.
        val snapshot = consoleBuffer.append(line)
        // A non-null snapshot is published at once. For throttled lines, only the caller that
        // flips flushPending from false to true schedules the flush.
        if (snapshot != null) _consoleOutput.value = snapshot
        else if (flushPending.compareAndSet(false, true)) scope.launch {
            // Clearing the flag before taking the snapshot means a line throttled just afterwards
            // schedules its own flush instead of waiting for a later line.
            delay(250L); flushPending.set(false); _consoleOutput.value = consoleBuffer.snapshot()
        }
    }

    private suspend fun loadNews() {
        _isLoadingNews.value = true
        try {
            // A failed fetch keeps the previous list, and the loading flag still clears.
            _news.value = AlteraApi.fetchNews()
        } catch (e: Exception) {
        }
        _isLoadingNews.value = false
    }

    private suspend fun pollServerStatus() {
        while (true) {
            try {
                // Failures are swallowed so the loop keeps polling.
                _serverStatus.value = AlteraApi.getServerStatus()
            } catch (e: Exception) {
            }
            _isLoadingStatus.value = false
            delay(SERVER_POLL_INTERVAL_MS)
        }
    }

    /** Фид с сайта: сначала кэш, затем обновление раз в 15 минут. */
    private suspend fun pollFeed() {
        // The cached snapshot is read on IO before the first network load so a feed can show
        // early; a missing or broken cache yields null.
        val cached = withContext(Dispatchers.IO) {
            runCatching { loadFeedSnapshot() }.getOrNull()
        }
        cached?.let { _feed.value = it.feed }
        while (true) {
            SiteFeed.load()?.let { _feed.value = it.feed }
            // A null from SiteFeed.load keeps the current feed; 900 000 ms is the 15-minute
            // interval.
            delay(900_000L)
        }
    }

    /** КОТХ: опрос раз в 5 минут. */
    private suspend fun pollKoth() {
        while (true) {
            // A null result keeps the previous snapshot; each success is stamped with the time it
            // arrived, and the loop waits 5 × 60 × 1000 = 300 000 ms.
            AlteraApi.getKoth()?.let { _koth.value = KothSnapshot(it, System.currentTimeMillis()) }
            delay(5 * 60 * 1000L)
        }
    }

    fun stopGame() {
        // stoppedProcess is set before stopping so the exit that follows is not diagnosed as a
        // crash. Stopping runs on IO so the caller does not block, and nothing happens when no
        // game is tracked.
        gameProcess?.let { p -> stoppedProcess = p; scope.launch(Dispatchers.IO) { p.destroyProcess() } }
    }
    fun clearError() {
        // Only an Error is cleared; Launching and Running are left as they are.
        if (_launchState.value is LaunchState.Error) _launchState.value = LaunchState.Idle
    }

    /**
     * Cancels the poll loops and any launch in progress; the launch's catch then sets Idle and
     * releases the instance lock.
     */
    fun dispose() = scope.cancel()
}
