package ru.torrazo.launcher.instance

import java.nio.file.Path

import ru.torrazo.launcher.model.Instance

/**
 * Assembles the classpath, failing if Fabric is not installed:
 * - fabric-loader jar
 * - libraries from the vanilla version, minus other fabric-loader jars
 */
suspend fun resolveLoaderLibraries(mcDir: Path, instance: Instance, log: (String) -> Unit): List<Path> {
    val cp = mutableListOf<Path>()

    // Fabric loader
    val loaderJar = VersionResolver.findFabricLoader(mcDir, instance.mcVersion)
    // A missing loader throws instead of falling back to vanilla, because a classpath without the
    // loader cannot start Fabric.
    if (loaderJar != null) {
        cp.add(loaderJar)
        log("  Fabric: ${loaderJar.fileName}")
    } else {
        throw Exception("Fabric не установлен. Перезапустите лаунчер.")
    }

    // Vanilla deps
    cp += VersionResolver.resolveLibraries(instance, mcDir, log)
        .filter { !it.fileName.toString().startsWith("fabric-loader-") }

    return cp
}
