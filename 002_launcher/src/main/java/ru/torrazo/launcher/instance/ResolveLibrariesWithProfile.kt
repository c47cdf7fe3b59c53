/*
 * Builds the library classpath for an instance from up to two version JSON files, the vanilla one
 * under versions/<mcVersion>/ and an optional profile one, both feeding one insertion-ordered map.
 * If the profile provider returns null, only the vanilla libraries are returned.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path

import ru.torrazo.launcher.model.Instance

suspend fun resolveLibrariesWithProfileIo(
    mcDir: Path,
    instance: Instance,
    log: (String) -> Unit,
    profileDirProvider: (Path) -> Path?
): List<Path> {
    val libMap = LinkedHashMap<String, Path>()
    val libDir = mcDir.resolve("libraries")

    val vanillaJson = mcDir.resolve("versions").resolve(instance.mcVersion)
        .resolve("${instance.mcVersion}.json")
    if (Files.exists(vanillaJson)) {
        VersionResolver.addLibsFromJson(Files.readString(vanillaJson), libDir, libMap, log)
    }

    // The profile JSON is named after its directory, so a profile dir named abc is read as
    // abc/abc.json.
    profileDirProvider(mcDir)?.let { profileDir ->
        val profileJson = profileDir.resolve("${profileDir.fileName}.json")
        if (Files.exists(profileJson)) {
            VersionResolver.addLibsFromJson(Files.readString(profileJson), libDir, libMap, log)
        }
    }

    return libMap.values.toList()
}
