package ru.torrazo.launcher.instance

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.model.Instance

/**
 * NeoForge libraries.
 *
 * NeoForge разрешается через стандартный VersionResolver.
 */

internal suspend fun resolveNeoForgeLibraries(
    instance: Instance, mcDir: Path, log: LogCallback
): List<Path> = withContext(Dispatchers.IO) {
    val cp = mutableListOf<Path>()

    // The argument (the game folder) is ignored; the lookup always uses mcDir and
    // instance.mcVersion, the same search the install step uses.
    val forgeLibs = VersionResolver.resolveLibrariesWithProfile(
        instance, mcDir, log,
        profileDirProvider = { _ -> NeoForgeResolver.findNeoForgeProfile(mcDir, instance.mcVersion) }
    )
    cp.addAll(forgeLibs)

    cp
}
