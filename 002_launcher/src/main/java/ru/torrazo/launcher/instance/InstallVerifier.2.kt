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

/**
 * Проверка и самовосстановление установленной сборки: чеклист строится из
 * version.json профиля сборки, битые/отсутствующие файлы тянутся из тех же URL,
 * что указаны в нём. Если профиля нет — ничего не создаём и говорим «ещё не скачана».
 */
object InstallVerifier {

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

    data class VerifyReport(
        val checked: Int,
        val fixed: Int,
        val failed: List<String>,
        val notInstalled: Boolean = false,
    ) {
        fun summary(): String = when {
            notInstalled -> "Сборка ещё не скачана — файлы скачаются при первом запуске"
            else -> buildString {
                append("Проверено ${groupDigits(checked)} ${plural(checked, "файл", "файла", "файлов")}, ")
                append("исправлено $fixed")
                if (failed.isNotEmpty()) append(", не удалось — ${failed.size}")
            }
        }
    }

    // Чтобы большие числа не «сливались»: 153502 → «153 502».
    internal fun groupDigits(n: Int): String = n.toString().reversed().chunked(3).joinToString("\u00A0").reversed()

    private fun plural(n: Int, one: String, few: String, many: String): String {
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            // 11..14 must be tested before the last digit: 11 gives "файлов", while 21 gives
            // "файл" and 22 gives "файла".
            mod100 in 11..14 -> many
            mod10 == 1 -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    suspend fun verifyAndRepair(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit = {},
        download: suspend (FileCheck) -> Unit = { defaultDownload(it) },
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): VerifyReport = withContext(Dispatchers.IO) {
        log("--- проверка установленной сборки")

        val profile = profileJson(instance, mcDir)
        // With no readable profile nothing is created on disk; the report carries notInstalled
        // instead.
        if (profile == null) {
            log("сборка ещё не скачана — файлы появятся при первом запуске")
            return@withContext VerifyReport(0, 0, emptyList(), notInstalled = true)
        }

        val checks = ArrayList<FileCheck>()

        // Чеклист строим из самого version.json профиля.
        checks += planVanilla(profile, mcDir, instance.mcVersion)
        val indexId = obj(profile, "assetIndex")?.let { str(it, "id") }
        val indexFile = indexId?.let { mcDir.resolve("assets/indexes/$it.json") }
        // Assets are planned only from an index already on disk; if the index is missing it is
        // queued for download, but its assets are checked on a later run.
        if (indexFile != null && Files.isRegularFile(indexFile)) {
            checks += planAssets(Files.readString(indexFile), mcDir)
        }

        onProgress(0, checks.size)
        val broken = selectBroken(checks, onProgress)
        log("проверено ${checks.size}, с проблемами — ${broken.size}")

        var fixed = 0
        val failed = ArrayList<String>()
        // Files are repaired one at a time; a failure is recorded and the loop goes on with the
        // next file.
        for (check in broken) {
            try {
                download(check)
                fixed++
                log("исправлен: ${check.path.fileName}")
            } catch (e: Exception) {
                failed += check.path.fileName.toString()
                log("не удалось исправить ${check.path.fileName}: ${e.message}")
            }
        }

        // checked counts the whole checklist, not just the broken files.
        VerifyReport(checks.size, fixed, failed)
    }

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
        out += planLibraries(version, mcDir)
        obj(version, "assetIndex")?.let { a ->
            val id = str(a, "id") ?: return@let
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
        return (version["libraries"] as? JsonArray).orEmpty().mapNotNull { el ->
            val lib = el as? JsonObject ?: return@mapNotNull null
            val coord = str(lib, "name") ?: return@mapNotNull null
            if (!rulesAllow(lib["rules"] as? JsonArray, platform.os)) return@mapNotNull null
            // Coordinates look like group:artifact:version[:classifier], so index 3 is the
            // classifier when present.
            val classifier = coord.split(':').getOrNull(3)
            // Natives for other platforms are dropped, so only this machine's native jar is
            // checked.
            if (classifier != null && classifier.startsWith("natives") && classifier != wantedNative) return@mapNotNull null
            val artifact = obj(lib, "downloads")?.let { obj(it, "artifact") }
            val libraryRepo = str(lib, "url")
            // With neither downloads.artifact nor lib.url there is nowhere to fetch from, so the
            // library is left out.
            if (artifact == null && libraryRepo == null) return@mapNotNull null
            val path = artifact?.let { str(it, "path") }?.let { libDir.resolve(it) }
                ?: VersionResolver.mavenToPath(coord, libDir)
                ?: return@mapNotNull null
            // Без downloads.artifact.url адрес строится из корня репозитория (lib.url)
            // и maven-пути библиотеки; без sha1 такой файл помечается maven=true.
            val mavenUrl = if (libraryRepo != null) {
                VersionResolver.mavenToPath(coord, libDir)?.let { rel ->
                    val relative = libDir.relativize(rel)
                    "${libraryRepo.trimEnd('/')}/${relative.joinToString("/") { it.toString() }}"
                }
            } else null
            val dlUrl = artifact?.let { str(it, "url") } ?: mavenUrl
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
        val objects = obj(json.parseToJsonElement(indexJson).jsonObject, "objects") ?: return emptyList()
        val objectsDir = mcDir.resolve("assets/objects")
        return objects.values.mapNotNull { v ->
            val o = v as? JsonObject ?: return@mapNotNull null
            val hash = str(o, "hash")?.lowercase() ?: return@mapNotNull null
            // Only 40-character hex hashes (sha1) are accepted; the first two characters name the
            // subfolder, e.g. "ab12…" goes under objects/ab/.
            if (hash.length != 40) return@mapNotNull null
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
    private fun profileJson(instance: Instance, mcDir: Path): JsonObject? {
        // Any resolver error is treated the same as a missing profile.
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
        val p = check.path
        if (!Files.isRegularFile(p)) return true
        // A size of 0 or less counts as unknown and skips the length check; a length mismatch is
        // cheaper to find than a hash, so it comes first.
        check.size?.takeIf { it > 0 }?.let { expected ->
            if (Files.size(p) != expected) return true
        }
        check.sha1?.let {
            // A hash that cannot be computed counts as broken, not as intact.
            return runCatching { !IntegrityVerifier.sha1(p).equals(it, ignoreCase = true) }.getOrDefault(true)
        }
        // Without sha1, a jar is only checked by opening it as a zip; any other file without sha1
        // that exists passes.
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
        if (checks.isEmpty()) return@withContext emptyList<FileCheck>()
        val done = AtomicInteger()
        onProgress(0, checks.size)
        // HASH_THREADS caps how many files are hashed at once; the pool is closed in finally so
        // its threads never outlive the call, even on cancellation or an exception.
        val hashWorkers = Executors.newFixedThreadPool(HASH_THREADS).asCoroutineDispatcher()
        try {
            checks.map { c ->
                async(hashWorkers) { c.takeIf { isBroken(it) }.also { onProgress(done.incrementAndGet(), checks.size) } }
            }.awaitAll().filterNotNull()
        } finally {
            hashWorkers.close()
        }
    }

    private suspend fun defaultDownload(check: FileCheck) {
        // A check without a url fails here, and the caller records it as not repaired.
        val url = check.url ?: error("нет адреса")
        // Parent folders are created first because the download writes straight to check.path.
        Files.createDirectories(check.path.parent)
        if (check.maven) HttpEngine.downloadMavenVerified(url, check.path)
        else HttpEngine.downloadFileVerified(url, check.path, check.sha1)
    }

    /**
     * Последний подходящий rule задаёт решение; rules с features пропускаются.
     * Нет подходящего — запрещено; пустой или отсутствующий список — разрешено.
     */
    internal fun rulesAllow(rules: JsonArray?, os: OsType): Boolean {
        // No rules means allowed; with rules, nothing matching leaves allowed at false.
        if (rules.isNullOrEmpty()) return true
        val osName = when (os) {
            OsType.WINDOWS -> "windows"
            OsType.MACOS -> "osx"
            OsType.LINUX -> "linux"
        }
        var allowed = false
        // The last matching rule wins: [allow, disallow os=osx] gives true on Linux and false on
        // macOS.
        for (el in rules) {
            val rule = el as? JsonObject ?: continue
            if (rule.containsKey("features")) continue // кастомные флаги — не наше дело
            val forOs = obj(rule, "os")?.let { str(it, "name") }
            if (forOs != null && forOs != osName) continue
            allowed = str(rule, "action") == "allow"
        }
        return allowed
    }

    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

    private fun longOrNull(o: JsonObject, key: String): Long? =
        (o[key] as? JsonPrimitive)?.content?.toLongOrNull()

    private fun obj(o: JsonObject, key: String): JsonObject? = o[key] as? JsonObject

    private val json = Json {
        // Unknown keys are ignored and lenient parsing accepts slightly malformed JSON, so stray
        // fields do not fail the check.
        ignoreUnknownKeys = true
        isLenient = true
    }

    private const val HASH_THREADS = 4
    private const val DOWNLOAD_THREADS = 8
}
