package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import ru.torrazo.launcher.anticheat.InstanceSanitizer
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.attribution.SourceAttribution
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.diagnostic.readBoundedLines
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo
import ru.torrazo.launcher.model.ViolationDto
import ru.torrazo.launcher.patch.EntityCullingInjector
import ru.torrazo.launcher.patch.OptionsInjector
import ru.torrazo.launcher.patch.ServerInjector
import ru.torrazo.launcher.system.GameGcDiagnostics
import ru.torrazo.launcher.system.GpuPreference
import ru.torrazo.launcher.system.JavaFinder
import ru.torrazo.launcher.system.MemoryPolicy
import ru.torrazo.launcher.system.ShortPath
import ru.torrazo.launcher.system.SystemInfo
import ru.torrazo.launcher.util.JvmArgSanitizer

internal suspend fun launchMinecraft(
    nickname: String,
    log: (String) -> Unit,
    instance: Instance,
    onJavaProgress: ((Float) -> Unit)?,
    mcDir: Path,
    enableAnticheat: Boolean,
    joinTicket: String?,
    serverUuid: String,
    quickPlayWorld: String?,
): Process {
    // A blank nickname fails with IllegalArgumentException before any download or file change is
    // made.
    require(nickname.isNotBlank()) { "Nickname is required" }
    val launcherDir = Path.of(System.getProperty("user.home"), ".altera-launcher")
    // Снимок поколения сессии: все отчёты о нарушениях этой игровой сессии
    // передаются с тем же поколением.
    val reportGeneration = TokenSession.generation

    log("─── Запуск Minecraft ${instance.mcVersion} ───")

    val platform = PlatformInfo.detect()

    val javaPath = InstanceLauncher.findJava(instance, log, onJavaProgress)
    log("  Java: $javaPath")

    // Windows: подсказка системе запускать java.exe на высокопроизводительном GPU.
    // Отключается настройкой disableGpuForce.
    if (platform.os == OsType.WINDOWS) {
        val disableGpu = ConfigStore.load().disableGpuForce
        if (disableGpu) {
            // Пользователь явно отключил — чистим запись, если она была.
            GpuPreference.removeWindows(javaPath, log)
        } else {
            GpuPreference.ensureHighPerformanceWindows(javaPath, log)
        }
    }

    // Java-версия: требуется Java 21 и новее.
    val detectedJava = JavaFinder.detectVersion(javaPath)
    // If the version cannot be detected, the check is skipped and the launch proceeds with
    // whatever Java was found.
    if (detectedJava != null) {
        log("  Java version: ${detectedJava.version}")
        if (detectedJava.version < 21) {
            error(
                "Minecraft ${instance.mcVersion} требует Java 21, а у вас Java ${detectedJava.version}.\n" +
                "Скачайте Java 21: https://adoptium.net/temurin/releases/?version=21"
            )
        }
    }

    VersionResolver.ensureClientJar(instance, mcDir, log)
    VersionResolver.ensureNatives(instance, mcDir, log)
    VersionResolver.ensureAssets(instance, mcDir, log)

    val resolver = LoaderResolverFactory.get(instance.loaderType)
    resolver.install(instance, mcDir, javaPath, log)

    // ── Pre-launch патчи ──
    log("─── Патчи ───")

    // Адрес сервера для атрибуции: учитывает, играл ли уже игрок в эту сборку,
    // и настройку отправки телеметрии.
    val serverAddress = SourceAttribution.serverAddress(
        instance.lastPlayed > 0 || instance.totalPlayTime > 0,
        ConfigStore.load().sendTelemetry,
        log,
    )
    // All patches edit files in mcDir and must finish before the process starts, because the game
    // reads these files only at startup.
    ServerInjector.inject(mcDir, serverAddress, log)
    OptionsInjector.inject(mcDir, log)
    OptionsInjector.injectPerformanceDefaults(mcDir, log)
    // Fullscreen: синхронизируем options.txt с полем instance.fullscreen.
    OptionsInjector.syncFullscreen(mcDir, instance.fullscreen, log)
    OptionsInjector.applyGraphicsPreset(mcDir, instance.graphicsPreset, log)
    OptionsInjector.ensureGuiScale(mcDir, log)

    // Для серверных сборок добавляем armor_stand в whitelist EntityCulling.
    if (instance.serverManaged) {
        EntityCullingInjector.ensureArmorStandWhitelisted(mcDir, log)
    }

    // Pre-launch проверка серверной сборки; если что-то отправлено в карантин,
    // сообщаем об этом на сервер.
    if (enableAnticheat && instance.serverManaged) {
        // The scan runs only for server-managed instances with anticheat enabled. A report is sent
        // only when something was quarantined or blocked.
        val scan = InstanceSanitizer.sanitizeManagedInstance(instance, mcDir, log)
        if (!scan.isClean) {
            AlteraApi.reportViolations(
                nickname,
                listOf(
                    ViolationDto(
                        System.currentTimeMillis(),
                        "prelaunch_quarantine",
                        "mods=${scan.modsQuarantined} packs=${scan.resourcePacksBlocked}",
                        "high",
                    ),
                ),
                reportGeneration,
            )
        }
    }

    // Build classpath
    val classpath = InstanceLauncher.buildClasspath(instance, mcDir, log)
    val pathSep = System.getProperty("path.separator")
    val classpathString = classpath.joinToString(pathSep) { it.toString() }

    // joinToString on an empty list yields "", so this stops launches where buildClasspath
    // returned no entries.
    require(classpathString.isNotEmpty()) { "Empty classpath — cannot launch" }

    val command = mutableListOf<String>()
    command.add(javaPath)

    if (platform.os == OsType.MACOS) {
        // On macOS, GLFW must run on the process's main thread, which this flag provides.
        command.add("-XstartOnFirstThread")
    }

    // ── GC и память ──
    val totalRamMb = SystemInfo.totalRamMb
    val availableCpus = SystemInfo.cpuCores

    // Начальная куча (-Xms) считается MemoryPolicy от -Xmx и объёма RAM машины.
    val xms = MemoryPolicy.initialHeapMb(instance.ramMb, totalRamMb)
    // ramMb is in megabytes, so 4096 becomes -Xmx4096M. -Xms comes from MemoryPolicy and may be
    // smaller than that value.
    command.add("-Xmx${instance.ramMb}M")
    command.add("-Xms${xms}M")

    // Адаптивный сборщик, подходящий железу машины, — если пользователь не
    // выбрал свой в JVM args.
    val userPickedGc = Regex("""-XX:\+Use\w*GC""").containsMatchIn(instance.jvmArgs)
    if (!userPickedGc) {
        command.addAll(MemoryPolicy.gcFlags(totalRamMb, availableCpus))
    }

    // Boolean.getBoolean is true only when the system property equals "true", ignoring case. A
    // missing or any other value leaves GC diagnostics off.
    if (java.lang.Boolean.getBoolean("altera.game.gcDiagnostics")) {
        val diagnostics = GameGcDiagnostics.arguments(mcDir)
        command += diagnostics
        log(
            if (diagnostics.isEmpty()) "  [Диагностика] Локальный журнал GC недоступен"
            else "  [Диагностика] Локальный журнал GC включён; отправки нет",
        )
    }

    // Hardened runtime: запрещаем динамическую загрузку агентов и attach
    // самого процесса к себе.
    command.add("-XX:-EnableDynamicAgentLoading")
    command.add("-Djdk.attach.allowAttachSelf=false")

    // Античит: аргумент агента добавляется, если сессия настроена.
    val anticheat = InstanceLauncher.setupAnticheat(launcherDir, nickname, enableAnticheat, log, reportGeneration)
    // A null session, or a session without an agent argument, adds nothing, and the game runs
    // without the agent.
    anticheat?.agentArg?.let { command.add(it) }

    // Join-тикет передаётся не через argv, а через файл в .runtime с правами
    // владельца; игре передаётся только путь. Файл удаляется после выхода игры.
    var joinTicketFile: Path? = null
    if (!joinTicket.isNullOrBlank()) {
        runCatching {
            // The ticket path is fixed, so each launch overwrites the previous file. The content
            // is written before the permissions are narrowed.
            joinTicketFile = launcherDir.resolve(".runtime").resolve(".jt").apply {
                Files.createDirectories(parent)
                Files.writeString(this, joinTicket)
                // setPosixFilePermissions throws UnsupportedOperationException on non-POSIX file
                // systems such as those on Windows. The inner runCatching keeps the written ticket
                // usable there, with default permissions.
                runCatching {
                    Files.setPosixFilePermissions(this, PosixFilePermissions.fromString("rw-------"))
                }
            }
            // The property is added only after the write succeeds. If any step fails, the game
            // still starts, just without a ticket.
            command.add("-Daltera.authTicketFile=${joinTicketFile}")
            log("  [Мост] join-тикет передан игре")
        }.onFailure { error ->
            log("  [Мост] не удалось передать join-тикет: ${error.message}")
        }
    }

    // Таймауты и keep-alive сетевых соединений игры.
    command.add("-Dsun.net.client.defaultConnectTimeout=120000")
    command.add("-Dsun.net.client.defaultReadTimeout=300000")
    command.add("-Dhttp.keepAlive=true")
    command.add("-Dhttp.maxConnections=16")

    // java.library.path — нативы (LWJGL). Путь приводится к ASCII-безопасному
    // виду через ShortPath.
    val nativesDir = mcDir.resolve("versions/${instance.mcVersion}/natives")
    val nativesPathSafe = ShortPath.ascii(nativesDir.toString())
    // The same ASCII-converted path is passed both to the JVM and to LWJGL, so that native
    // libraries resolve even when the user's home path contains non-ASCII characters.
    command.add("-Djava.library.path=${nativesPathSafe}")
    // LWJGL получает тот же каталог через свойство «org.lwjgl.librarypath».
    command.add("-Dorg.lwjgl.librarypath=${nativesPathSafe}")

    // --add-opens — только пакеты java.base.
    listOf(
        "java.base/java.lang",
        "java.base/java.lang.reflect",
        "java.base/java.io",
        "java.base/java.net",
        "java.base/java.nio",
        "java.base/java.util",
        "java.base/sun.nio.ch",
        "java.base/sun.security.ssl",
        "java.base/sun.security.util",
    ).forEach { pkg ->
        command.add("--add-opens=$pkg=ALL-UNNAMED")
    }
    // --add-exports: только sun.security.x509.
    command.add("--add-exports=java.base/sun.security.x509=ALL-UNNAMED")

    // User instance-level JVM args: каждый аргумент проходит через
    // JvmArgSanitizer.
    if (instance.jvmArgs.isNotBlank()) {
        // User arguments are parsed and filtered before they are added. They come after the
        // launcher's own flags and before the profile's flags.
        val filtered = JvmArgSanitizer.sanitize(JvmArgSanitizer.parseUserArgs(instance.jvmArgs), "user", log)
        command.addAll(filtered)
    }

    val profileArgs = InstanceLauncher.readProfileArguments(resolver, instance, mcDir)

    val filteredProfileJvm = JvmArgSanitizer.sanitize(
        profileArgs.jvmArgs,
        "profile:${instance.loaderType}",
        log,
    )
    filteredProfileJvm.forEach(command::add)

    command.add("-cp")
    command.add(classpathString)
    // The main class declared in the loader profile takes priority. The resolver's default is used
    // only when the profile has none.
    command.add(InstanceLauncher.readMainClassFromProfile(resolver, instance, mcDir) ?: resolver.getMainClass(instance))

    // Game arguments — базовые vanilla args + access token (offline mode).
    command.addAll(listOf(
        "--gameDir", mcDir.toString(),
        "--version", instance.mcVersion,
        "--username", nickname,
        "--uuid", InstanceLauncher.resolveUuid(nickname, serverUuid),
        "--accessToken", "0",
        "--assetsDir", mcDir.resolve("assets").toString(),
        "--assetIndex", VersionResolver.getAssetIndex(mcDir, instance.mcVersion),
        "--userType", "legacy",
        "--versionType", "release",
    ))

    // Параметры окна.
    command.addAll(LaunchArgs.window(instance))

    // Quick Play: вход сразу в одиночный мир или сразу на сервер.
    val quickPlay = LaunchArgs.quickPlay(instance, serverAddress, quickPlayWorld)
    if (quickPlay.isNotEmpty()) {
        command.addAll(quickPlay)
        // The first element is the mode flag. For singleplayer, the last element is the world name
        // that gets logged.
        if (quickPlay.first() == "--quickPlaySingleplayer") {
            log("  Вход сразу в мир: ${quickPlay.last()}")
        } else {
            log("  Вход сразу на сервер: ${serverAddress}")
        }
    }

    // Loader extra game args (tweakClass etc.)
    profileArgs.gameArgs.forEach(command::add)

    // Логируем настройки запуска
    log("  Classpath: ${classpath.size} библиотек")
    log("  RAM: ${instance.ramMb} MB (старт ${xms} MB, сборщик: ${if (userPickedGc) "свой" else "G1 адаптивный"})")
    log("  Ник: $nickname")

    val process = ProcessBuilder(command).apply {
        directory(mcDir.toFile())
        // stderr is merged into stdout so that the single reader thread below drains both. An
        // undrained pipe can fill and block the game's output writes.
        redirectErrorStream(true)
    }.start()

    log("  ✓ Minecraft запущен (PID: ${process.pid()})")

    // Захват вывода MC → log (видно пользователю в логах)
    Thread.ofVirtual().name("mc-output").start {
        try {
            process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                readBoundedLines(reader) { line ->
                    log("  [MC] $line")
                }
            }
        } catch (e: Exception) { }
    }

    // После выхода игры останавливаем IPC-сервер античита и удаляем файл тикета.
    if (anticheat != null || joinTicketFile != null) {
        // A cleanup hook is registered only when there is something to stop or delete. Deletion
        // errors are ignored, so a leftover file does not raise anything after exit.
        process.onExit().thenRun {
            anticheat?.server?.stop()
            joinTicketFile?.let { runCatching { Files.deleteIfExists(it) } }
        }
    }

    return process
}
