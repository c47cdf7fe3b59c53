package ru.torrazo.launcher.instance

import java.nio.file.Path
import ru.torrazo.launcher.model.Instance

/**
 * Strategy для установки и запуска конкретного mod-loader.
 * Каждый loader (vanilla/fabric/quilt/forge/neoforge) реализует
 * свою логику установки, библиотек и аргументов запуска.
 */
interface LoaderResolver {

    /**
     * Called before resolveLibraries and getMainClass, so the loader files they read exist on
     * disk.
     */
    suspend fun install(
        instance: Instance,
        mcDir: Path,
        javaPath: String,
        log: (String) -> Unit,
    )

    fun getMainClass(instance: Instance): String

    /**
     * Returns classpath entries for the launch; the log callback reports download and resolve
     * progress.
     */
    suspend fun resolveLibraries(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit,
    ): List<Path>

    /**
     * Дополнительные JVM-аргументы для запуска. По умолчанию — пустой список.
     */
    fun getExtraJvmArgs(instance: Instance, mcDir: Path): List<String> = emptyList()

    /**
     * Дополнительные игровые аргументы для запуска. По умолчанию — пустой список.
     */
    fun getExtraGameArgs(instance: Instance): List<String> = emptyList()

    /**
     * Каталог профиля loader'а для версии [mcVersion] в [mcDir], либо null.
     */
    fun getProfileDir(mcDir: Path, mcVersion: String): Path?
}

typealias LogCallback = (String) -> Unit
