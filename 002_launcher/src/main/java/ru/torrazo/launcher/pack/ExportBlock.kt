package ru.torrazo.launcher.pack

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType

/**
 * Тело экспорта: собрать содержимое → захэшировать всё → найти моды на Modrinth →
 * собрать индекс → записать zip.
 */
internal suspend fun CoroutineScope.exportBlock(
    instance: Instance,
    gameDir: Path,
    includeWorlds: Boolean,
    onProgress: (ImportProgress) -> Unit,
    lookup: suspend (List<String>) -> Map<String, RemoteFile>?,
    target: Path,
): ExportReport {
    require(!instance.serverManaged) { "Серверную сборку экспортировать нельзя" }
    val loaderVersion = PackExporter.loaderVersionOf(instance, gameDir)
    // Only vanilla may export without a loader version.
    check(
        instance.loaderType == LoaderType.VANILLA || loaderVersion != null,
    ) { "Запустите сборку хотя бы раз: без этого неизвестна версия ${instance.loaderType.displayName}" }

    val collected = PackExporter.collect(gameDir, includeWorlds)
    val files = collected.mapIndexed { i, (rel, path) ->
        coroutineContext.ensureActive()
        // Progress is reported at files 0, 20, 40 and so on, not for every file.
        if (i % 20 == 0) onProgress(ImportProgress("Считаю хэши", i, collected.size))
        val (sha1, sha512) = PackExporter.hashes(path)
        ExportFile(rel, path, sha1, sha512, Files.size(path))
    }

    onProgress(ImportProgress("Ищу моды на Modrinth", 0, 0))
    val linkable = files.filter { PackExporter.isLinkable(it.relPath) }
        .map { it.sha1 }
    // An empty list skips the lookup entirely. A null result means the lookup failed; it stays
    // distinct from an empty map so modrinthOffline can tell the two apart, and orEmpty then
    // leaves every file unmatched.
    val remote: Map<String, RemoteFile>? = if (linkable.isEmpty()) emptyMap() else lookup(linkable)
    val (index, embedded) = PackExporter.buildIndex(
        name = instance.name,
        mcVersion = instance.mcVersion,
        loader = instance.loaderType,
        loaderVersion = loaderVersion,
        files = files,
        remote = remote.orEmpty(),
    )
    PackExporter.writeZip(index, embedded, target, onProgress)
    return ExportReport(
        target = target,
        linked = index.files.size,
        embedded = embedded.size,
        mods = files.count {
            // This counts linkable mod jars, whether or not the lookup actually found them.
            it.relPath.startsWith("mods/") && it.relPath.endsWith(".jar") &&
                PackExporter.isLinkable(it.relPath)
        },
        worlds = files.count {
            // Exactly two slashes limits the count to saves/<world>/level.dat, so a level.dat
            // nested deeper inside a world is not counted twice.
            it.relPath.startsWith("saves/") && it.relPath.endsWith("/level.dat") &&
                it.relPath.count { c -> c == '/' } == 2
        },
        // поиск на Modrinth не дал ответа, хотя было что искать
        modrinthOffline = remote == null && linkable.isNotEmpty(),
    )
}
