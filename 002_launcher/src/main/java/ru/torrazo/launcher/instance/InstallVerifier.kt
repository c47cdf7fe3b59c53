/*
 * Builds a list of expected files for an installed instance from its version JSON (client jar,
 * libraries, asset index and assets), decides which of them are missing or damaged, and can
 * download replacements from the URLs in that JSON. The planning functions turn JSON into
 * FileCheck entries, and selectBroken runs isBroken over them in parallel. defaultDownload then
 * fetches each entry that failed. ByManifest offers a second pass over an already parsed
 * MinecraftVersion with its own FileCheck type, checking size and a streamed SHA-1 under a
 * semaphore.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo
import ru.torrazo.launcher.util.IntegrityVerifier
import java.security.MessageDigest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Проверка и самовосстановление установленной сборки: чеклист строится из
 * version.json профиля сборки, битые/отсутствующие файлы тянутся из тех же URL,
 * что указаны в нём. Если профиля нет — ничего не создаём и говорим «ещё не скачана».
 */
object InstallVerifier {

    /**
     * Only the kind passed to FileCheck; the checks and downloads in this object never branch on
     * it.
     */
    enum class Kind { CLIENT, LIBRARY, ASSET_INDEX, ASSET }

    // Ожидаемый файл: где лежит, откуда качать и чем проверять.
    data class FileCheck(
        val path: Path,
        val url: String?,
        val sha1: String?,
        val size: Long?,
        val kind: Kind,
        val maven: Boolean = false,
    )

    /**
     * notInstalled takes priority in summary, so checked, fixed and failed are not shown when it
     * is set.
     */
    data class VerifyReport(
        val checked: Int,
        val fixed: Int,
        val failed: List<String>,
        val notInstalled: Boolean = false,
    ) {
        fun summary(): String = when {
            notInstalled -> "Сборка ещё не скачана — файлы скачаются при первом запуске"
            else -> buildString {
                // For checked = 1234567, groupDigits gives "1 234 567" with non-breaking spaces,
                // and plural picks the "файлов" form because the last digit is 7.
                append("Проверено ${groupDigits(checked)} ${plural(checked, "файл", "файла", "файлов")}, ")
                append("исправлено $fixed")
                if (failed.isNotEmpty()) append(", не удалось — ${failed.size}")
            }
        }
    }

    // Чтобы большие числа не «сливались»: 153502 → «153 502».
    internal fun groupDigits(n: Int): String = n.toString().reversed().chunked(3).joinToString("\u00A0").reversed()

    /**
     * Russian plural choice. 11 to 14 (also 111, 212) always take the many form; otherwise the
     * last digit decides. For example 21 gives one, 23 gives few, 12 gives many, and 0 gives many.
     */
    private fun plural(n: Int, one: String, few: String, many: String): String {
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            mod100 in 11..14 -> many
            mod10 == 1 -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    /**
     * Forwards to the package-level verifyAndRepair with gameDir placed before inst and the
     * callbacks reordered. By default downloads go through defaultDownload, and log and progress
     * calls do nothing.
     */
    suspend fun verifyAndRepair(
        inst: Instance,
        gameDir: Path,
        log: (String) -> Unit = {},
        download: suspend (FileCheck) -> Unit = { defaultDownload(it) },
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): VerifyReport = ru.torrazo.launcher.instance.verifyAndRepair(gameDir, inst, onProgress, log, download)

    // ---- Чеклист из version.json ----

    /**
     * Jar клиента, библиотеки и индекс ассетов — с тем же url/sha1/size, что в version.json.
     */
    internal fun planVanilla(version: JsonObject, mcDir: Path, mcVersion: String): List<FileCheck> {
        val out = ArrayList<FileCheck>()
        obj(version, "downloads")?.let { dl ->
            obj(dl, "client")?.let { c ->
                out += FileCheck(
                    mcDir.resolve("versions/$mcVersion/$mcVersion.jar"),
                    str(c, "url"), str(c, "sha1"), longOrNull(c, "size"), Kind.CLIENT,
                )
            }
        }
        // Libraries are added between the client jar and the asset index, so the list order is
        // client, libraries, then index.
        out += planLibraries(version, mcDir)
        obj(version, "assetIndex")?.let { a ->
            val id = str(a, "id") ?: return@let
            // The index file is named after assetIndex.id; with no id, no entry for the index is
            // added.
            out += FileCheck(
                mcDir.resolve("assets/indexes/$id.json"),
                str(a, "url"), str(a, "sha1"), longOrNull(a, "size"), Kind.ASSET_INDEX,
            )
        }
        return out
    }

    /** Проверяемые библиотеки (под текущую ОС по rules; native — ровно наш classifier). */
    internal fun planLibraries(
        version: JsonObject,
        mcDir: Path,
        platform: PlatformInfo = PlatformInfo.detect(),
    ): List<FileCheck> {
        val libDir = mcDir.resolve("libraries")
        val wantedNative = platform.nativeClassifier
        // Entries that are not objects, have no name, are excluded by rules, or have no download
        // source are dropped instead of failing the whole list.
        return (version["libraries"] as? JsonArray).orEmpty().mapNotNull { el ->
            val lib = el as? JsonObject ?: return@mapNotNull null
            val coord = str(lib, "name") ?: return@mapNotNull null
            if (!rulesAllow(lib["rules"] as? JsonArray, platform.os)) return@mapNotNull null
            // The classifier is the fourth part of group:artifact:version:classifier. Native jars
            // for another platform are skipped, but jars without a classifier are kept.
            val classifier = coord.split(':').getOrNull(3)
            if (classifier != null && classifier.startsWith("natives") && classifier != wantedNative) return@mapNotNull null
            val artifact = obj(lib, "downloads")?.let { obj(it, "artifact") }
            val libraryRepo = str(lib, "url")
            if (artifact == null && libraryRepo == null) return@mapNotNull null
            // The path from downloads.artifact.path wins when it passes safeRelativePath. A
            // rejected path drops the library rather than falling back. The Maven layout path is
            // used only when there is no artifact path.
            val path = artifact?.let { str(it, "path") }?.let { libDir.resolve(PathLayout.safeRelativePath(it) ?: return@mapNotNull null) }
                ?: VersionResolver.mavenToPath(coord, libDir)
                ?: return@mapNotNull null
            // Без downloads.artifact.url адрес строится из корня репозитория (lib.url)
            // и maven-пути библиотеки; без sha1 такой файл помечается maven=true.
            val mavenUrl = if (libraryRepo != null) {
                // Example: repo root "R/" plus the relative path a/b/c.jar gives "R/a/b/c.jar".
                // Segments are joined with "/" whatever the OS path separator is.
                VersionResolver.mavenToPath(coord, libDir)?.let { rel ->
                    val relative = libDir.relativize(rel)
                    "${libraryRepo.trimEnd('/')}/${relative.joinToString("/") { it.toString() }}"
                }
            } else null
            val dlUrl = artifact?.let { str(it, "url") } ?: mavenUrl
            // A sha1 from the artifact is preferred over a top-level lib.sha1. The same precedence
            // applies to size just below.
            val sha1 = artifact?.let { str(it, "sha1") } ?: str(lib, "sha1")
            FileCheck(
                path,
                dlUrl,
                sha1,
                artifact?.let { longOrNull(it, "size") } ?: longOrNull(lib, "size"),
                Kind.LIBRARY,
                maven = sha1 == null && dlUrl != null,
            )
        }
    }

    /** asset_index.json → ассеты; url детерминирован (resources.download.minecraft.net). */
    internal fun planAssets(indexJson: String, mcDir: Path): List<FileCheck> {
        // Asset index keys (resource names) are ignored; only each object's hash and size matter.
        val objects = obj(json.parseToJsonElement(indexJson).jsonObject, "objects") ?: return emptyList()
        val objectsDir = mcDir.resolve("assets/objects")
        return objects.values.mapNotNull { v ->
            val o = v as? JsonObject ?: return@mapNotNull null
            val hash = str(o, "hash")?.lowercase() ?: return@mapNotNull null
            // Only 40-character hashes (SHA-1 hex length) are accepted, which also makes
            // substring(0, 2) safe.
            if (hash.length != 40) return@mapNotNull null
            // The hash "ab12…" is stored under objects/ab/ab12… and fetched from RESOURCES +
            // "ab/ab12…", so the hash doubles as the expected sha1.
            val sub = hash.substring(0, 2)
            FileCheck(
                objectsDir.resolve(sub).resolve(hash),
                "$RESOURCES$sub/$hash",
                hash,
                longOrNull(o, "size"),
                Kind.ASSET,
            )
        }.distinctBy { it.path }
    }

    private const val RESOURCES = "https://resources.download.minecraft.net/"

    // ---- Поиск установленного профиля (без скачивания) ----

    /**
     * version.json профиля сборки: <папка профиля>/<имя папки>.json;
     * null, если его нет или он не читается.
     */
    internal fun profileJson(instance: Instance, mcDir: Path): JsonObject? {
        // Any exception from the loader resolver, such as an unsupported loader type, is treated
        // like a missing profile.
        val profileDir = runCatching {
            LoaderResolverFactory.get(instance.loaderType).getProfileDir(mcDir, instance.mcVersion)
        }.getOrNull() ?: return null
        val file = profileDir.resolve("${profileDir.fileName}.json")
        if (!Files.isRegularFile(file)) return null
        return runCatching { json.parseToJsonElement(Files.readString(file)).jsonObject }.getOrNull()
    }

    // ---- Общее ----

    /** Битый или отсутствующий: нет файла / неверный size / неверный sha1; jar без sha1 — нечитаем. */
    internal fun isBroken(check: FileCheck): Boolean {
        // Checks run from cheapest to most costly: existence, then size, then hashing or opening
        // the zip.
        val p = check.path
        if (!Files.isRegularFile(p)) return true
        // A null, zero or negative expected size skips the length check.
        check.size?.takeIf { it > 0 }?.let { expected ->
            if (Files.size(p) != expected) return true
        }
        check.sha1?.let {
            // An unreadable file counts as broken, because a hashing failure defaults to true.
            return runCatching { !IntegrityVerifier.sha1(p).equals(it, ignoreCase = true) }.getOrDefault(true)
        }
        // Without a sha1, a jar counts as intact only if it opens as a zip archive. Other files
        // without a sha1 need only exist at the right size.
        if (p.fileName.toString().endsWith(".jar")) {
            return runCatching { ZipFile(p.toFile()).use { } }.isFailure
        }
        return false
    }

    /**
     * Отбирает битые файлы. Проверка параллельная, с общим отчётом прогресса
     * done/total ([onProgress]).
     */
    internal suspend fun selectBroken(
        checks: List<FileCheck>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): List<FileCheck> = withContext(Dispatchers.IO) {
        // With an empty list, onProgress is never called.
        if (checks.isEmpty()) return@withContext emptyList<FileCheck>()
        val done = AtomicInteger()
        onProgress(0, checks.size)
        // A separate pool of HASH_THREADS threads caps how many files are hashed at once. It is
        // closed in finally so its threads end even when a check throws or the caller is
        // cancelled.
        val hashWorkers = Executors.newFixedThreadPool(HASH_THREADS).asCoroutineDispatcher()
        try {
            // onProgress is called from pool threads, possibly at the same time. awaitAll keeps
            // input order, so broken files come back in checklist order.
            checks.map { c ->
                async(hashWorkers) { c.takeIf { isBroken(it) }.also { onProgress(done.incrementAndGet(), checks.size) } }
            }.awaitAll().filterNotNull()
        } finally {
            hashWorkers.close()
        }
    }

    private suspend fun defaultDownload(check: FileCheck) {
        // An entry with no URL throws here, so its download fails instead of being skipped.
        val url = check.url ?: error("нет адреса")
        Files.createDirectories(check.path.parent)
        // Maven entries have no sha1, so they use the Maven download path; all others pass the
        // expected sha1 to the downloader.
        if (check.maven) HttpEngine.downloadMavenVerified(url, check.path)
        else HttpEngine.downloadFileVerified(url, check.path, check.sha1)
    }

    /**
     * Последний подходящий rule задаёт решение; rules с features пропускаются.
     * Нет подходящего — запрещено; пустой или отсутствующий список — разрешено.
     */
    internal fun rulesAllow(rules: JsonArray?, os: OsType): Boolean {
        if (rules.isNullOrEmpty()) return true
        val osName = when (os) {
            OsType.WINDOWS -> "windows"
            OsType.MACOS -> "osx"
            OsType.LINUX -> "linux"
        }
        // Later matching rules override earlier ones. Example: [allow, disallow with os.name osx]
        // gives false on macOS but true on Linux.
        var allowed = false
        for (el in rules) {
            val rule = el as? JsonObject ?: continue
            // Rules that carry features are skipped. A list made only of such rules therefore
            // leaves allowed at false.
            if (rule.containsKey("features")) continue // кастомные флаги — не наше дело
            val forOs = obj(rule, "os")?.let { str(it, "name") }
            // A rule without an os object applies to every OS.
            if (forOs != null && forOs != osName) continue
            allowed = str(rule, "action") == "allow"
        }
        return allowed
    }

    /**
     * Non-string primitives, nulls and blank strings all give null, so callers treat empty fields
     * as absent.
     */
    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

    /**
     * Accepts both 123 and "123". Fractional or non-numeric content gives null.
     */
    private fun longOrNull(o: JsonObject, key: String): Long? =
        (o[key] as? JsonPrimitive)?.content?.toLongOrNull()

    private fun obj(o: JsonObject, key: String): JsonObject? = o[key] as? JsonObject

    /**
     * Lenient parsing also accepts loosely formatted version and index files; unknown keys are
     * ignored.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private const val HASH_THREADS = 4
    internal const val DOWNLOAD_THREADS = 8

    /**
     * Перепроверка целостности установленной сборки (отдельный SHA1-проход).
     */
    object ByManifest {
        /**
         * Unlike the outer FileCheck, the size is required here. A value of 0 or less means no
         * size check.
         */
        data class FileCheck(val path: Path, val expectSize: Long, val sha1: String?, val url: String?)

        /**
         * Список файлов на чтение под текущую платформу (libraries.latestForCurrentPlatform), с sha1.
         */
        fun buildChecks(version: MinecraftVersion, instanceDir: Path): List<FileCheck> {
            /**
             * Capacity is sized for the libraries plus a few extras; only the client jar is
             * actually added after them.
             */
            val out = ArrayList<FileCheck>(version.libraries.size + 5)
            val libDir = instanceDir.resolve("libraries").toAbsolutePath().normalize()
            for (lib in version.libraries.latestForCurrentPlatform()) {
                val artifact = lib.downloads?.artifact ?: continue
                if (artifact.path.isBlank()) continue
                val safeRel = PathLayout.safeRelativePath(artifact.path) ?: continue
                // Paths are made absolute and normalised, and artifacts whose path fails
                // safeRelativePath are left out of the check.
                out.add(FileCheck(path = libDir.resolve(safeRel).normalize(), expectSize = artifact.size, sha1 = artifact.sha1, url = artifact.url))
            }
            val jarDir = instanceDir.resolve("versions/${version.id}").toAbsolutePath().normalize()
            version.downloads?.client?.let { client ->
                out.add(FileCheck(jarDir.resolve("${version.id}.jar"), client.size, client.sha1, client.url))
            }
            return out
        }

        /**
         * Реально битые/отсутствующие файлы (размер через Files + полный SHA1 byte-to-byte) — это и есть
         * перепроверка целостности: поймать подвехший/частично записанный/усечённый файл,
         * не доверяя одному размеру. Тяжёлое SHA1 гоняем параллельно (Dispatchers.IO, лимит 4).
         */
        suspend fun selectBroken(
            checks: List<FileCheck>,
            onProgress: (done: Int, total: Int) -> Unit,
        ): List<FileCheck> = withContext(Dispatchers.IO) {
            // Total 0 still reports (0, 0) once and returns an empty list.
            val done = AtomicInteger(0)
            val total = checks.size
            // The semaphore caps simultaneous hashing at HASH_THREADS on the shared IO dispatcher
            // instead of using a dedicated pool.
            val sem = Semaphore(HASH_THREADS)
            onProgress(0, total)
            coroutineScope {
                checks.map { check ->
                    async {
                        sem.withPermit {
                            val broken = isBroken(check)
                            val finished = done.incrementAndGet()
                            // To keep UI updates sparse, progress is reported only on every 50th
                            // finished check and on the last one. Calls from parallel coroutines
                            // may arrive out of order.
                            if (finished % 50 == 0 || finished == total) onProgress(finished, total)
                            if (broken) check else null
                        }
                    }
                }.awaitAll().filterNotNull()
            }
        }

        internal fun isBroken(check: FileCheck): Boolean {
            if (!Files.exists(check.path)) return true
            val expectLen = check.expectSize.takeIf { it > 0 }
            if (expectLen != null) {
                // A size that cannot be read becomes -1, which never equals a positive expected
                // length, so the file counts as broken.
                val realLen = runCatching { Files.size(check.path) }.getOrDefault(-1L)
                if (realLen != expectLen) return true
            }
            // Without a sha1, a file that exists and has the right size is accepted; jars are not
            // opened here.
            val expected = check.sha1?.lowercase() ?: return false
            val digest = MessageDigest.getInstance("SHA-1")
            Files.newInputStream(check.path).buffered().use { s ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val n = s.read(buf)
                    if (n <= 0) break
                    digest.update(buf, 0, n)
                }
            }
            // The digest is turned into lowercase two-digit hex and compared with the lowercased
            // expected value, so the case of the expected value does not matter.
            return digest.digest().joinToString("") { "%02x".format(it) } != expected
        }
    }
}
