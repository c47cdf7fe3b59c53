package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Общая инфраструктура для запуска Java-инсталлеров: таймаут и фильтрация env.
 */
object InstallerUtils {

    /** Жёсткий предел работы установщика. */
    private const val INSTALLER_TIMEOUT_MINUTES = 5L

    /**
     * Переменные окружения JVM, которые убираются при запуске инсталлера.
     */
    private val FILTERED_ENV_VARS = setOf("JAVA_HOME", "JRE_HOME", "_JAVA_OPTIONS")

    /** Создать пустой launcher_profiles.json, если его нет. */
    fun ensureLauncherProfiles(mcDir: Path) {
        val profilesFile = mcDir.resolve("launcher_profiles.json")
        // An existing file is never overwritten, so profiles written by other launchers or earlier
        // runs survive.
        if (!Files.exists(profilesFile)) {
            Files.createDirectories(mcDir)
            Files.writeString(profilesFile, """
                {
                  "profiles": {},
                  "selectedProfile": "default",
                  "clientToken": "00000000-0000-0000-0000-000000000000",
                  "launcherVersion": {
                    "name": "Altera Launcher",
                    "format": 21
                  }
                }
            """.trimIndent())
        }
    }

    /**
     * Запустить Java-инсталлер с защитными мерами:
     *  - жёсткий таймаут [INSTALLER_TIMEOUT_MINUTES] (иначе killed)
     *  - фильтрация переменных JAVA_HOME/JRE_HOME/_JAVA_OPTIONS
     *  - логирование stdout инсталлера через [log]
     *
     * @return exit code инсталлера (0 = успех)
     * @throws InstallerTimeoutException если таймаут истёк
     */
    fun runInstaller(
        javaPath: String,
        jarPath: Path,
        args: List<String>,
        mcDir: Path,
        tag: String,
        log: (String) -> Unit,
    ): Int {
        val command = mutableListOf(javaPath, "-jar", jarPath.toString())
        command.addAll(args)

        val pb = ProcessBuilder(command)
        pb.directory(mcDir.toFile())
        // Merging stderr into stdout lets the single reader thread below drain everything, so
        // neither stream can fill up and stall the process.
        pb.redirectErrorStream(true)

        val env = pb.environment()
        // Removing these stops inherited JVM settings from overriding the chosen javaPath or
        // injecting options into the installer JVM.
        FILTERED_ENV_VARS.forEach { env.remove(it) }

        val process = pb.start()

        // Output is drained on a separate thread so a full pipe buffer cannot block the installer
        // while waitFor runs; read errors after the process is killed are ignored.
        Thread.ofVirtual().name("$tag-installer").start {
            try {
                process.inputStream.bufferedReader().forEachLine { line ->
                    if (line.isNotBlank()) log("  [$tag] $line")
                }
            } catch (_: Exception) { }
        }

        // Returns false after five minutes if the process is still running; only then is it killed
        // and the timeout exception thrown instead of an exit code.
        val completed = process.waitFor(INSTALLER_TIMEOUT_MINUTES, TimeUnit.MINUTES)
        if (!completed) {
            process.destroyForcibly()
            log("  [$tag] ⚠ Installer timed out after $INSTALLER_TIMEOUT_MINUTES minutes — killed")
            throw InstallerTimeoutException(tag, INSTALLER_TIMEOUT_MINUTES)
        }
        return process.exitValue()
    }
}
