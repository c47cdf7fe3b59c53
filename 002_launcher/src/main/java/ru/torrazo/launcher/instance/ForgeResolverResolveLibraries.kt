/*
 * Collects the library paths VersionResolver resolves for the instance, giving it a lookup of the
 * Forge profile for its Minecraft version.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Path
import ru.torrazo.launcher.model.Instance

suspend fun resolveLibrariesOnIo(
    instance: Instance, mcDir: Path, log: (String) -> Unit
): List<Path> = buildList {
    addAll(VersionResolver.resolveLibrariesWithProfile(instance, mcDir, log) {
        ForgeResolver.findForgeProfile(mcDir, instance.mcVersion)
    })
}
