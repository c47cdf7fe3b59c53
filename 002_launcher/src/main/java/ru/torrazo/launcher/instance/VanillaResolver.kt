/*
 * Vanilla version of LoaderResolver: install only logs a message, and libraries come straight from
 * VersionResolver. The main class is fixed, and there is no loader profile, so getProfileDir
 * always returns null.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Path

import ru.torrazo.launcher.model.Instance

object VanillaResolver : LoaderResolver {
    override suspend fun install(instance: Instance, mcDir: Path, javaPath: String, log: (String) -> Unit) {
        log("  [OK] Vanilla — загрузчик не требуется")
    }

    override suspend fun resolveLibraries(instance: Instance, mcDir: Path, log: (String) -> Unit): List<Path> {
        return VersionResolver.resolveLibraries(instance, mcDir, log)
    }

    override fun getMainClass(instance: Instance): String = VANILLA_MAIN

    override fun getProfileDir(mcDir: Path, mcVersion: String): Path? = null

    private const val VANILLA_MAIN = "net.minecraft.client.main.Main"
}
