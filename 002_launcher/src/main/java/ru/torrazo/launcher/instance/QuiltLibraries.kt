/*
 * Builds the Quilt launch classpath with the loader jar first, followed by the profile libraries.
 * It throws if no loader jar is found, so the install step must run before this.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Path

import ru.torrazo.launcher.model.Instance

suspend internal fun quiltResolveLibraries(mcDir: Path, instance: Instance, log: (String) -> Unit): List<Path> {
    val cp = mutableListOf<Path>()
    val quiltJar = QuiltResolver.findQuiltLoader(mcDir, instance.mcVersion)
        ?: throw Exception("Quilt не установлен. Перезапустите лаунчер.")
    cp.add(quiltJar)
    log("  Quilt: ${quiltJar.fileName}")
    val baseLibs = VersionResolver.resolveLibrariesWithProfile(instance, mcDir, log) {
        QuiltResolver.findQuiltProfileDir(mcDir, instance.mcVersion)
    }
    // The loader jar is already first on the classpath; skip duplicates from the profile
    baseLibs.filterTo(cp) { !it.fileName.toString().startsWith("quilt-loader-") }
    return cp
}
