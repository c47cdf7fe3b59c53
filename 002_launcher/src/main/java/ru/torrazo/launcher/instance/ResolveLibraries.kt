/*
 * Builds the library classpath for an instance from two sources, passing the vanilla version JSON
 * and then the JSON of the Fabric profile (if one is found) through addLibsFromJson into one
 * shared map. Either JSON may be missing and is then skipped, and with neither the result is
 * empty.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.model.Instance

/**
 * Собрать classpath библиотек из JSON-ов vanilla и Fabric.
 */
internal suspend fun resolveLibrariesIo(mcDir: Path, instance: Instance, log: (String) -> Unit): List<Path> =
    withContext(Dispatchers.IO) {
        // Insertion order sets classpath order, and how keys from vanilla and Fabric collide is
        // decided inside addLibsFromJson.
        val libMap = LinkedHashMap<String, Path>()
        val libDir = mcDir.resolve("libraries")

        val vanillaJson = mcDir.resolve("versions").resolve(instance.mcVersion)
            .resolve("${instance.mcVersion}.json")
        if (vanillaJson.exists()) VersionResolver.addLibsFromJson(Files.readString(vanillaJson), libDir, libMap, log)

        val fabricProfileDir = VersionResolver.findFabricProfileDir(mcDir, instance.mcVersion)
        if (fabricProfileDir != null) {
            // The profile JSON is expected to carry its directory's name.
            val fabricJson = fabricProfileDir.resolve("${fabricProfileDir.fileName}.json")
            if (fabricJson.exists()) VersionResolver.addLibsFromJson(Files.readString(fabricJson), libDir, libMap, log)
        }

        // A snapshot of the values in insertion order.
        libMap.values.toList()
    }
