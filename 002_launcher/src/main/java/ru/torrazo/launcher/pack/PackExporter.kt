/*
 * Turns a game directory into a Modrinth .mrpack archive. collect gathers files under a fixed set
 * of folders, plus options.txt, keyed by forward-slash paths relative to the game directory.
 * hashes produces the SHA-1 and SHA-512 that buildIndex expects in each ExportFile. buildIndex
 * splits files into CDN links, where the SHA-1 matched a remote entry and the path is linkable,
 * and files left for overrides/. writeZip stores the index and those leftover files through a
 * temporary file.
 */
package ru.torrazo.launcher.pack

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.instance.LoaderResolverFactory
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType

/**
 * Экспорт готовой сборки в .mrpack (Modrinth формат).
 *
 * Моды, найденные на Modrinth по SHA-1, попадают в индекс как ссылки на CDN
 * (файл не хранится в архиве). Всё остальное (ненайденные файлы, конфиги,
 * options.txt) кладётся в overrides/.
 */
object PackExporter {

    /** Что искать на директорию: моды, ресурспаки и шейдеры — по хэшу; остальное — всегда overrides */
    private val LINKABLE_DIRS = setOf("mods", "resourcepacks", "shaderpacks")
    /**
     * "saves" is appended only when worlds are requested.
     */
    private val EXPORT_DIRS = listOf("mods", "config", "resourcepacks", "shaderpacks")
    /**
     * Matched against the bare file name, so these are dropped at any depth.
     */
    private val SKIP_NAMES = setOf("altera-client.jar", ".DS_Store", "Thumbs.db", "desktop.ini")

    /**
     * Пары (путь относительно игрового каталога, файл) под экспорт.
     * Плоская структура `gameDir/...` — overrides воссоздаются один-в-один.
     */
    fun collect(gameDir: Path, includeWorlds: Boolean): List<Pair<String, Path>> {
        val result = mutableListOf<Pair<String, Path>>()
        val dirs = if (includeWorlds) EXPORT_DIRS + "saves" else EXPORT_DIRS
        for (dir in dirs) {
            val root = gameDir.resolve(dir)
            if (!root.isDirectory()) continue
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                // The root folder itself is never skipped. Any deeper folder whose name starts
                // with a dot is pruned together with everything below it.
                override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (d != root && d.name.startsWith(".")) FileVisitResult.SKIP_SUBTREE
                    else FileVisitResult.CONTINUE

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val name = file.name
                    // The walk does not follow links, so a symbolic link reports non-regular
                    // attributes and is dropped here.
                    val skip = !attrs.isRegularFile
                            || name in SKIP_NAMES
                            || name.startsWith(".")
                            || name.endsWith(".part")
                            // блокировка открытого мира — Minecraft создаст заново
                            || (dir == "saves" && name == "session.lock")
                    // The key keeps the full nesting, for example "config/mod/a.toml", so
                    // overrides unpack to the same place.
                    if (!skip) result += relative(gameDir, file) to file
                    return FileVisitResult.CONTINUE
                }

                // An unreadable entry is ignored instead of aborting the whole collection.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                    FileVisitResult.CONTINUE
            })
        }
        val options = gameDir.resolve("options.txt")
        // Only the top-level options.txt is added, after all folder contents.
        if (options.isRegularFile()) result += "options.txt" to options
        return result
    }

    /** Файл можно вынести в индекс как ссылку на Modrinth (иначе — в overrides) */
    internal fun isLinkable(relPath: String): Boolean {
        // "mods/a.jar" splits into 2 parts and is linkable. "mods/sub/a.jar" splits into 3 parts
        // and "config/a.json" has the wrong folder, so both stay in overrides.
        val parts = relPath.split("/")
        return parts.size == 2 && parts[0] in LINKABLE_DIRS
    }

    /**
     * Чистая сборка индекса: [files] уже посчитаны (SHA-1),
     * [remote] — найденное Modrinth. Возвращает (индекс, оставшиеся в overrides).
     */
    internal fun buildIndex(
        name: String,
        mcVersion: String,
        loader: LoaderType,
        loaderVersion: String?,
        files: List<ExportFile>,
        remote: Map<String, RemoteFile>
    ): Pair<MrpackIndex, List<ExportFile>> {
        val linked = mutableListOf<MrpackFile>()
        val embedded = mutableListOf<ExportFile>()

        for (f in files) {
            // hit is null when the hash has no remote match or the path is not linkable. A config
            // file whose hash happens to match is therefore still embedded.
            val hit = remote[f.sha1].takeIf { isLinkable(f.relPath) }
            if (hit == null) {
                embedded += f
                continue
            }
            linked += MrpackFile(
                path = f.relPath,
                hashes = mapOf("sha1" to f.sha1, "sha512" to f.sha512),
                env = MrpackEnv(
                    client = "required",
                    // моды требуют сервер; ресурс-/шейдер-паки — только клиент
                    server = if (f.relPath.startsWith("mods/")) "required" else "unsupported"
                ),
                downloads = listOf(hit.url),
                fileSize = f.size
            )
        }

        // When dependencyKey gives null, or loaderVersion is null, the map holds only the
        // minecraft entry.
        val deps = buildMap {
            put("minecraft", mcVersion)
            Mrpack.dependencyKey(loader)?.let { key ->
                loaderVersion?.let { put(key, it) }
            }
        }

        // versionId and summary are fixed for every export.
        val index = MrpackIndex(
            formatVersion = 1,
            game = "minecraft",
            versionId = "1.0.0",
            name = name,
            summary = "Сборка из Altera Launcher",
            files = linked.sortedBy { it.path },
            dependencies = deps
        )
        return index to embedded
    }

    /** Версия лоадера установки: сохранённая в профиле или прочитанная из version JSON */
    fun loaderVersionOf(instance: Instance, gameDir: Path): String? {
        if (instance.loaderType == LoaderType.VANILLA) return null
        // A blank stored version is treated like a missing one and falls through to the version
        // JSON.
        instance.loaderVersion?.takeIf { it.isNotBlank() }?.let { return it }
        // Any failure while resolving the profile directory yields null instead of propagating.
        val profileDir = runCatching {
            LoaderResolverFactory.get(instance.loaderType).getProfileDir(gameDir, instance.mcVersion)
        }.getOrNull() ?: return null
        // The JSON is expected to carry the same name as its directory, for example "X/X.json".
        val json = profileDir.resolve("${profileDir.name}.json")
        if (!json.isRegularFile()) return null
        return runCatching { VersionJsonInfo.parse(Files.readString(json))?.loaderVersion }.getOrNull()
    }

    /**
     * Полный экспорт: хэши → [ModrinthHashLookup] → сборка и запись .mrpack.
     * @param lookup поиск файлов по SHA-1 (по умолчанию — Modrinth)
     */
    suspend fun export(
        instance: Instance,
        gameDir: Path,
        target: Path,
        includeWorlds: Boolean,
        lookup: suspend (List<String>) -> Map<String, RemoteFile>? = ModrinthHashLookup::bySha1,
        onProgress: (ImportProgress) -> Unit = {}
    ): ExportReport = withContext(Dispatchers.IO) {
        // The whole export runs on the IO dispatcher, because hashing and zipping block on disk.
        exportBlock(instance, gameDir, includeWorlds, onProgress, lookup, target)
    }

    /** Пишет архив атомарно; не оставляет .part при ошибке/отмене */
    internal suspend fun writeZip(
        index: MrpackIndex,
        embedded: List<ExportFile>,
        target: Path,
        onProgress: (ImportProgress) -> Unit
    ) {
        // "pack.mrpack" is written first as "pack.mrpack.part" next to it.
        val tmp = target.resolveSibling(target.fileName.toString() + ".part")
        try {
            java.util.zip.ZipOutputStream(Files.newOutputStream(tmp)).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("modrinth.index.json"))
                // The index is the first entry, ahead of all overrides.
                zip.write(Mrpack.json.encodeToString(MrpackIndex.serializer(), index).toByteArray())
                zip.closeEntry()

                embedded.forEachIndexed { i, f ->
                    currentCoroutineContext().ensureActive()
                    zip.putNextEntry(java.util.zip.ZipEntry("overrides/${f.relPath}"))
                    Files.newInputStream(f.file).use { it.copyTo(zip) }
                    zip.closeEntry()
                    // With 45 files, progress fires at i = 0, 20, 40 and 44, reporting 1, 21, 41
                    // and 45 of 45.
                    if (i % 20 == 0 || i == embedded.size - 1) {
                        onProgress(ImportProgress("Упаковываю файлы", i + 1, embedded.size))
                    }
                }
            }
            // The move happens only after use has closed the stream, so target never sees a
            // half-written archive.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Throwable) {
            // Catching Throwable includes cancellation. The delete's own failure is swallowed so
            // that the original error is the one rethrown.
            runCatching { Files.deleteIfExists(tmp) }
            throw e
        }
    }

    /** SHA-1 и SHA-512 файла в hex за один проход */
    internal fun hashes(file: Path): Pair<String, String> {
        val sha1 = MessageDigest.getInstance("SHA-1")
        val sha512 = MessageDigest.getInstance("SHA-512")
        Files.newInputStream(file).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                // One read loop feeds both digests, so each file is read once.
                val n = input.read(buf)
                if (n < 0) break
                sha1.update(buf, 0, n)
                sha512.update(buf, 0, n)
            }
        }
        return hex(sha1.digest()) to hex(sha512.digest())
    }

    /**
     * Each byte becomes two lowercase hex digits. Formatter adds 256 to a negative Byte, so 0xFF
     * prints as "ff" and not a signed value.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** Относительный путь с прямыми слэшами */
    private fun relative(base: Path, file: Path): String =
        base.relativize(file).joinToString("/") { it.toString() }
}
