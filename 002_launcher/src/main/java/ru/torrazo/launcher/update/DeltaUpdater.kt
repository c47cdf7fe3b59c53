package ru.torrazo.launcher.update

import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Comparator
import java.util.Locale
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import ru.torrazo.launcher.model.DeltaChannel
import kotlin.text.Charsets

/**
 * Дельта-обновление установки: стейджит изменившиеся файлы в [STAGED_DIR], пишет план
 * MOVE-операций и запускает отдельный helper-процесс, который применяет план после
 * закрытия лаунчера. Старые файлы переносятся в [OLD_DIR].
 */
object DeltaUpdater {

    const val STAGED_DIR = ".altera-staged"
    const val OLD_DIR = ".altera-old"

    /**
     * This is 4 MiB.
     */
    private const val MANIFEST_MAX_BYTES = 4 * 1024 * 1024L
    /**
     * This is 2 GiB, compared with the size of the downloaded diff archive.
     */
    private const val TOTAL_DOWNLOAD_CAP = 2L * 1024 * 1024 * 1024
    /**
     * This limits both the manifest entry count and the number of staged files.
     */
    private const val MAX_FILES = 5_000

    @Serializable
    data class DeltaManifest(
        val version: String,
        val os: String,
        val files: List<DeltaFileEntry>,
    )

    @Serializable
    data class DeltaFileEntry(
        val path: String,
        val sha256: String,
        val size: Long,
    )

    /** Дельта-апгрейд доступен только на Windows и при найденном каталоге установки. */
    fun isSupported(): Boolean =
        System.getProperty("os.name", "").lowercase(Locale.ROOT).contains("win") && installRoot() != null

    /** Каталог установки (там лежит `app/`) или null, если не запакованный запуск. */
    fun installRoot(): Path? = runCatching {
        // This returns null from installRoot itself. The labelled return on the next line only
        // leaves the lambda, with the same result.
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return null
        val dir = Path.of(exe).toAbsolutePath().parent ?: return@runCatching null
        // Only a directory that contains app/ counts as an installation, so unpackaged runs get
        // null.
        if (dir.resolve("app").isDirectory()) dir else null
    }.getOrNull()

    data class StagedDelta(
        val version: String,
        /** Каталог установки. */
        val root: Path,
        /** Файл плана для ApplyHelper. */
        val planFile: Path,
        val changedFiles: Int,
        val downloadedBytes: Long,
    )

    /**
     * Стейджит файлы [targetVersion] и пишет план. Не двигает ничего — это работа
     * ApplyHelper после закрытия лаунчера. Кидает при любой неудаче (сеть, хэш, диск).
     */
    suspend fun stage(
        channel: DeltaChannel,
        targetVersion: String,
        onProgress: ((Float) -> Unit)? = null,
    ): StagedDelta = withContext(Dispatchers.IO) {
        val root = installRoot()
            ?: error("дельта-обновления недоступны в этой установке")

        onProgress?.invoke(0.02f)

        // 1. Per-file-манифест: только перечисленные в нём файлы могут быть изменены.
        val manifest = httpClient.get(buildUrl(channel, targetVersion, ".manifest.json")) {
            accept(io.ktor.http.ContentType.Application.Json)
            if (channel.publicCdnToken.isNotEmpty()) header("X-Altera-Private-Token", channel.publicCdnToken)
        }.let { r ->
            if (!r.status.isSuccess()) error("манифест: HTTP ${r.status.value}")
            // A missing Content-Length skips this early check. The length of the decoded text is
            // checked after reading.
            if (r.contentLength()?.let { it > MANIFEST_MAX_BYTES } == true) error("манифест слишком большой")
            val text = r.bodyAsText()
            if (text.length > MANIFEST_MAX_BYTES) error("манифест слишком большой")
            AutoUpdate.json.decodeFromString(DeltaManifest.serializer(), text)
        }
        // An empty manifest version is accepted. Only a non-empty version that differs from the
        // target is rejected.
        if (manifest.version.isNotEmpty() && manifest.version != targetVersion) {
            error("дельта относится к версии ${manifest.version}, а ожидалась $targetVersion")
        }
        if (manifest.os != platformTag()) {
            error("дельта собрана под другую ОС (${manifest.os})")
        }
        require(manifest.files.size in 1..MAX_FILES) { "подозрительный размер дельта-манифеста" }
        val want = HashMap<String, DeltaFileEntry>(manifest.files.size)
        for (f in manifest.files) {
            require(isSafeRelPath(f.path)) {
                "дельта-манифест содержит подозрительный путь"
            }
            // Keys are lowercased, so zip entries match manifest paths regardless of case. If two
            // manifest paths differ only in case, the later one wins.
            want[f.path.lowercase()] = f
        }

        onProgress?.invoke(0.06f)

        // 2. Дифф-zip от текущей установленной версии до целевой.
        val current = AutoUpdate.installedVersion()
            ?: error("нет текущей версии для дельта-обновления")
        val diff = DownloadManager.downloadZip(
            channel = channel,
            route = "diffs",
            version = targetVersion,
            assetName = "$current-$targetVersion.zip",
            cdnToken = channel.publicCdnToken,
            size = 0L,
            onProgress = { onProgress?.invoke(0.06f + 0.64f * it) },
        ).getOrThrow()
        if (diff.size > TOTAL_DOWNLOAD_CAP) error("слишком большой дельта-архив")

        // 3. Стейджим в .altera-staged/<version>.
        val stagedRoot = root.resolve(STAGED_DIR).resolve(targetVersion)
        val planFile = root.resolve(STAGED_DIR).resolve("$targetVersion.plan")

        require(targetVersion.matches(Regex("""^\d+\.\d+\.\d+$"""))) { "неверный формат версии" }
        require(stagedRoot.startsWith(root)) { "стейджинг-путь вне каталога установки лаунчера" }
        stagedRoot.createDirectories()

        var n = 0
        diff.useZip { zip ->
            while (true) {
                val ze = zip.nextEntry ?: break
                val name = ze.name.replace('\\', '/')
                if (name.endsWith("/") || ze.isDirectory) {
                    zip.closeEntry(); continue
                }
                if (!isSafeRelPath(name)) {
                    error("дельта-zip содержит небезопасный путь: $name")
                }
                // n counts only files that were staged and verified, so skipped entries never
                // trigger this limit.
                if (n >= MAX_FILES) error("дельта-zip содержит слишком много файлов")
                val entry = want[name.lowercase()]
                // Entries not listed in the manifest are skipped without being written and do not
                // count towards n.
                if (entry == null) { zip.closeEntry(); continue } // не из манифеста — выкидываем

                // The path is normalized before the containment check, so any segment that escapes
                // stagedRoot is rejected here.
                val out = stagedRoot.resolve(name.replace('/', java.io.File.separatorChar)).normalize()
                require(out.startsWith(stagedRoot)) { "извлекаемый путь на файле выходит за каталог" }
                out.createParentDirectories()
                val md = MessageDigest.getInstance("SHA-256")
                var written = 0L
                out.outputStream().use { os ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = zip.read(buf)
                        if (read == -1) break
                        written += read
                        // The loop allows up to 1 MiB beyond the declared size before it aborts,
                        // so an oversized entry can't fill the disk. The exact size is still
                        // enforced after the loop.
                        if (written > entry.size + 1_048_576L) {
                            out.deleteIfExists(); error("лишние данные в дельта-архиве")
                        }
                        md.update(buf, 0, read); os.write(buf, 0, read)
                    }
                }
                // A short file is rejected too. Together with the sha256 check, every staged file
                // matches its manifest entry exactly.
                if (written != entry.size) {
                    out.deleteIfExists(); error("неверный размер файла в дельта-архиве")
                }
                val have = md.digest().joinToString("") { "%02x".format(it) }
                if (!have.equals(entry.sha256, ignoreCase = true)) {
                    out.deleteIfExists(); error("sha256 не сошёлся для ${entry.path}")
                }
                n++; zip.closeEntry()
                // Progress runs from 0.70 to 0.88 and is reported every 64 files. For example,
                // with n=128 and 256 wanted files, it is 0.70 + 0.18 * 0.5 = 0.79. The minOf caps
                // the fraction at 1, and the maxOf keeps the divisor from ever being zero.
                if (n % 64 == 0) onProgress?.invoke(0.70f + 0.18f * minOf(n, want.size).toFloat() / maxOf(want.size, 1))
            }
        }

        onProgress?.invoke(0.88f)

        // 4. Собираем план для ApplyHelper.
        val ops = buildPlan(root, stagedRoot, targetVersion, manifest, want.values.toList())
        planFile.writeText(ops.joinToString("\n"))

        onProgress?.invoke(1f)
        StagedDelta(targetVersion, root, planFile, want.size, diff.size)
    }

    /**
     * Строит текстовый журнал MOVE для ApplyHelper.
     */
    internal fun buildPlan(
        root: Path,
        stagedRoot: Path,
        targetVersion: String,
        manifest: DeltaManifest,
        changed: List<DeltaFileEntry>,
    ): List<String> {
        val oldRoot = root.resolve(OLD_DIR).resolve(targetVersion)
        val ops = ArrayList<String>(changed.size * 2 + 8)

        for (f in changed) {
            val rel = f.path.replace('/', java.io.File.separatorChar)
            val live = root.resolve(rel)
            // A live file is moved aside to OLD_DIR first, so the staged copy then lands on a free
            // path. New files skip this step.
            if (live.exists()) {
                ops.moveFile(live, oldRoot.resolve(rel))
            }
            ops.moveFile(stagedRoot.resolve(rel), live)
        }
        // The exact manifest paths are compared here, not the lowercased keys. A file under app/
        // whose name differs only in case from a manifest entry is moved to OLD_DIR.
        val allowed = manifest.files.mapTo(HashSet<String>()) { it.path }
        val app = root.resolve("app")
        if (app.isDirectory()) {
            Files.walk(app).use { stream ->
                stream
                    .filter { it.isRegularFile() }
                    .forEach { file ->
                        val rel = root.relativize(file).toString().replace(java.io.File.separatorChar, '/')
                        // Файлы вне манифеста уходят в OLD_DIR, app/resources/ не трогаем.
                        if (rel !in allowed && !rel.startsWith("app/resources/")) {
                            ops.moveFile(file, oldRoot.resolve(root.relativize(file)))
                        }
                    }
            }
        }
        // MARKER is always the last line, after every MOVE.
        ops += "MARKER\t${root.resolve(".altera-update-applied").absolutePathString()}\t$targetVersion"
        return ops
    }

    /**
     * The plan format is one op per line with fields separated by tabs. Absolute paths are
     * written, so the helper needs no root.
     */
    private fun MutableList<String>.moveFile(src: Path, dst: Path): Boolean =
        add("MOVE\t${src.absolutePathString()}\t${dst.absolutePathString()}")

    /**
     * Запускает ApplyHelper в отдельном процессе JVM, передаёт пути и уходит. Возвращает true,
     * если дочерний процесс успешно стартовал.
     */
    fun spawnHelper(staged: StagedDelta, relaunch: Boolean): Boolean = try {
        val javaBin = helperJava() ?: return false
        val cp = helperClasspath() ?: return false
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return false
        val log = staged.root.resolve(STAGED_DIR).resolve("apply.log")
        // The helper's argument order is plan file, this process's pid, the relaunch exe ("-" for
        // none), then the log path.
        ProcessBuilder(
            javaBin,
            "-cp", cp,
            "ru.torrazo.launcher.update.ApplyHelperKt",
            staged.planFile.absolutePathString(),
            ProcessHandle.current().pid().toString(),
            if (relaunch) exe else "-",
            log.absolutePathString(),
        )
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // true only means the process started. Whether the plan was applied is not known here.
        true
    } catch (e: Exception) {
        System.err.println("[delta] helper spawn failed: ${e.message}")
        false
    }

    /**
     * Прибирает остатки предыдущего применения: маркер `.altera-update-applied`,
     * каталог [OLD_DIR] и те записи в [STAGED_DIR], чья версия не новее текущей.
     */
    fun cleanupAfterStart(currentVersion: String, isNewer: (String, String) -> Boolean) {
        // All failures during cleanup are swallowed, so startup is never interrupted by them.
        runCatching {
            val root = installRoot() ?: return@runCatching
            root.resolve(".altera-update-applied").deleteIfExists()

            val old = root.resolve(OLD_DIR)
            deleteRecursively(old)

            val staged = root.resolve(STAGED_DIR)
            if (staged.isDirectory()) {
                Files.list(staged).use { entries ->
                    entries.forEach { e ->
                        val name = e.fileName.toString().removeSuffix(".plan")
                        // The ".plan" suffix is stripped, so a version's plan file and its staging
                        // directory share a name and are kept or deleted together.
                        if (!isNewer(name, currentVersion)) deleteRecursively(e)
                    }
                }
            }
        }
    }

    /**
     * javaw.exe (или java.exe) из JRE в `compose.application.resources.dir/jre`.
     * Null, если каталог не задан или бинарник не найден.
     */
    private fun helperJava(): String? {
        val resDir = System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() }
            ?: return null
        val jre = Path.of(resDir).resolve("jre")
        if (!jre.isDirectory()) return null
        // javaw.exe is preferred over java.exe.
        return findBin(jre, "javaw.exe") ?: findBin(jre, "java.exe")
    }

    private fun findBin(root: Path, name: String): String? = runCatching {
        // The search goes at most 8 levels deep, and the binary must sit directly in a directory
        // named bin.
        Files.walk(root, 8).use { s ->
            s.filter { it.isRegularFile() && it.fileName?.toString() == name && it.parent?.fileName?.toString() == "bin" }
                .findFirst()
                .map { it.absolutePathString() }
                .orElse(null)
        }
    }.getOrNull()

    /**
     * Classpath для ApplyHelper: только core + kotlin-stdlib, скопированные в свежий
     * tmp-каталог. Null, если нужные jar'ы не найдены или копирование не удалось.
     */
    private fun helperClasspath(): String? = runCatching {
        val entries = System.getProperty("java.class.path", "").split(java.io.File.pathSeparatorChar)
        // The first classpath jar whose file name starts with "core-" is used.
        val core = entries.firstOrNull { it.substringAfterLast(java.io.File.separatorChar).startsWith("core-") && it.endsWith(".jar") }
            ?: return null
        val stdlib = entries.firstOrNull {
            val n = it.substringAfterLast(java.io.File.separatorChar)
            // This excludes kotlin-stdlib-jdk7/jdk8 and the like, so only the base stdlib jar is
            // matched.
            n.startsWith("kotlin-stdlib-") && !n.contains("jdk") && n.endsWith(".jar")
        } ?: return null
        // A new temp directory is made on every call, and the helper runs from copies held there
        // rather than from the installation's own jars.
        val dir = Files.createTempDirectory("altera-apply")
        val c = dir.resolve("helper-core.jar"); Files.copy(Path.of(core), c)
        val k = dir.resolve("helper-stdlib.jar"); Files.copy(Path.of(stdlib), k)
        "${c.absolutePathString()}${java.io.File.pathSeparatorChar}${k.absolutePathString()}"
    }.getOrNull()

    /**
     * Безопасен ли [path] для применения ApplyHelper'ом: относительный, без `..`, без абсолют-путей
     * и без трюков через разделители/двоеточия.
     */
    internal fun isSafeRelPath(path: String): Boolean {
        // A blank path or one longer than 512 characters is rejected.
        if (path.isBlank() || path.length > 512) return false
        if (path.contains('\\') || path.contains(':') || path.startsWith('/')) return false
        val parts = path.split('/')
        // Empty segments catch "//" and a trailing "/". "." and ".." are rejected outright instead
        // of being normalized.
        if (parts.any { it.isEmpty() || it == "." || it == ".." }) return false
        // Наши же служебные каталоги нельзя тронуть этим путём.
        if (parts.first().startsWith(".altera-")) return false
        // runtime/ и app/resources/ не трогаем.
        if (path.startsWith("runtime/") || path.startsWith("app/resources/")) return false
        return true
    }

    /** Каждый сегмент — в стиле encodeURIComponent. */
    private fun encodePath(path: String): String =
        path.split('/').joinToString("/") {
            // URLEncoder encodes spaces as "+", so they are turned into "%20" to be valid in a
            // path.
            URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20")
        }

    /**
     * Sorting in reverse order visits children before their parents, so each directory is already
     * empty when it is deleted. Single failures are ignored.
     */
    private fun deleteRecursively(root: Path) {
        if (!root.exists()) return
        Files.walk(root).use { s ->
            s.sorted(Comparator.reverseOrder())
                .forEach { runCatching { it.deleteIfExists() } }
        }
    }

    private fun sha256(file: Path): String {
        val md = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val read = input.read(buf)
                if (read == -1) break
                md.update(buf, 0, read)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
