package ru.torrazo.launcher.instance

import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import ru.torrazo.launcher.model.PlatformInfo

/** Типизированный version.json Mojang: только поля, которые читает [InstallVerifier.ByManifest]. */
@Serializable
data class MinecraftVersion(
    val id: String,
    val libraries: List<Library> = emptyList(),
    val downloads: Downloads? = null,
) {
    @Serializable data class Library(val name: String = "", val downloads: LibraryDownloads? = null, val rules: JsonArray? = null)
    @Serializable data class LibraryDownloads(val artifact: Artifact? = null)
    @Serializable data class Downloads(val client: Artifact? = null)
    @Serializable data class Artifact(val path: String = "", val sha1: String? = null, val size: Long = 0, val url: String? = null)
}

/** Библиотеки под текущую ОС (rules, natives-classifier); из повторов group:artifact[:classifier] — последняя. */
fun List<MinecraftVersion.Library>.latestForCurrentPlatform(): List<MinecraftVersion.Library> {
    val platform = PlatformInfo.detect()
    return filter { lib ->
        val classifier = lib.name.split(':').getOrNull(3)
        InstallVerifier.rulesAllow(lib.rules, platform.os) &&
            (classifier == null || !classifier.startsWith("natives") || classifier == platform.nativeClassifier)
    }.associateBy { lib -> lib.name.split(':').let { p -> listOfNotNull(p.getOrNull(0), p.getOrNull(1), p.getOrNull(3)).joinToString(":") } }
        .values.toList()
}

object PathLayout {
    /** Относительный путь без выхода наружу ("..", абсолютный); иначе null. */
    fun safeRelativePath(rel: String): Path? = runCatching { Path.of(rel).normalize() }.getOrNull()
        ?.takeIf { rel.isNotBlank() && !it.isAbsolute && !it.startsWith("..") }
}
