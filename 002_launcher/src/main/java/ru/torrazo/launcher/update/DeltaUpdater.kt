/*
 * Stages a Windows delta update. It fetches a signed manifest, hashes each listed file under the
 * install root, and downloads only the files whose hash differs into a per-version staging folder.
 * It then writes a tab-separated plan of MOVE lines followed by one MARKER line. stage drives this
 * flow and calls buildPlan only after every changed file is staged and verified; spawnHelper then
 * starts a separate JVM with the plan path, this process's pid and a log path. cleanupAfterStart
 * removes the marker, OLD_DIR and staged entries that are not newer than the running version.
 * Every step finds the install through installRoot, so each one gives up when the launch is not
 * packaged.
 */
package ru.torrazo.launcher.update

import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Comparator
import java.util.Locale
import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.DeltaChannel
import kotlin.text.Charsets

/**
 * Дельта-обновление установки: стейджит изменившиеся файлы в [STAGED_DIR], пишет план
 * MOVE-операций и запускает отдельный helper-процесс, который применяет план после
 * закрытия лаунчера. Старые файлы переносятся в [OLD_DIR].
 */
object DeltaUpdater {

    /**
     * Both directory names start with ".altera-", which isSafeRelPath rejects as a first segment,
     * so no manifest path can point into them.
     */
    const val STAGED_DIR = ".altera-staged"
    const val OLD_DIR = ".altera-old"

    /**
     * The manifest download is capped at 4 MiB, and stage refuses when the declared sizes of the
     * changed files sum past 2 GiB (2 * 1024^3 = 2147483648 bytes).
     */
    private const val MANIFEST_MAX_BYTES = 4 * 1024 * 1024L
    private const val TOTAL_DOWNLOAD_CAP = 2L * 1024 * 1024 * 1024
    /**
     * Upper bound on manifest entries; a manifest with more entries than this, or with none, makes
     * stage return null.
     */
    private const val MAX_FILES = 5_000

    /**
     * Decoded from the downloaded bytes only after the signature over those exact bytes has been
     * checked.
     */
    @Serializable
    data class DeltaManifest(
        val version: String,
        val os: String,
        val files: List<DeltaFileEntry>,
    )

    /**
     * path is '/'-separated and relative to the install root; sha256 is compared
     * case-insensitively with the lowercase hex from sha256(); size drives progress and the
     * download cap but plays no part in verification.
     */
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
        // An unknown process command returns null from installRoot directly; an exception anywhere
        // in the block is caught by runCatching and also yields null.
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return null
        val dir = Path.of(exe).toAbsolutePath().parent ?: return@runCatching null
        // The executable's folder counts as the install only when it contains an app/
        // subdirectory.
        if (dir.resolve("app").isDirectory()) dir else null
    }.getOrNull()

    /**
     * Result of a successful stage, passed to spawnHelper; downloadedBytes sums declared sizes of
     * all changed files, including ones reused from an earlier staging run.
     */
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
     * Staged-delta online update. Downloads ONLY the changed files, each verified
     * against the (signed) manifest, into `<root>/.altera-staged/<version>/`.
     * Any failure → returns null and the caller falls back to the installer path
     * — never a half-applied update.
     */
    suspend fun stage(
        channel: DeltaChannel,
        targetVersion: String,
        onProgress: ((Float) -> Unit)?,
    ): StagedDelta? = withContext(Dispatchers.IO) {   // blocking file and network I/O
        // Every exception below, including a failed require, lands in the catch and becomes null,
        // so the caller sees either a full StagedDelta or null.
        try {
            val root = installRoot() ?: return@withContext null
            val pubKey = UpdateSigning.publicKeyB64() ?: return@withContext null   // no key → can't verify → installer
            // A fresh temp directory on each call holds the manifest and its signature.
            val tmp = Files.createTempDirectory("altera-delta")
            val manifestFile = tmp.resolve("manifest.json")
            val sigFile = tmp.resolve("manifest.sig")

            HttpEngine.downloadFile(channel.manifest, manifestFile, maxBytes = MANIFEST_MAX_BYTES)
            // The signature URL is the manifest URL with ".sig" appended, capped at 64 KiB.
            HttpEngine.downloadFile("${channel.manifest}.sig", sigFile, maxBytes = 64L * 1024)
            val manifestBytes = Files.readAllBytes(manifestFile)
            val sig = Files.readString(sigFile).trim()
            // Parsing happens only after this check passes, and it runs on the same byte array
            // that was verified.
            if (!UpdateSigning.verify(manifestBytes, sig, pubKey)) {
                System.err.println("[delta] manifest signature INVALID — falling back to installer")
                return@withContext null
            }

            val manifest = HttpEngine.json.decodeFromString(
                DeltaManifest.serializer(), manifestBytes.decodeToString()
            )
            // A validly signed manifest for a different version or OS is still refused for this
            // target.
            if (manifest.version != targetVersion || manifest.os != "windows") return@withContext null
            if (manifest.files.isEmpty() || manifest.files.size > MAX_FILES) return@withContext null
            // Every entry is checked before any local path is resolved, so a single bad path
            // rejects the whole manifest.
            if (manifest.files.any { !isSafeRelPath(it.path) }) return@withContext null

            // A file needs staging when it is missing locally or its hash differs; an entry whose
            // local copy already matches is never downloaded.
            val changed = manifest.files.filter { f ->
                val local = root.resolve(f.path.replace('/', File.separatorChar))
                !Files.isRegularFile(local) || !sha256(local).equals(f.sha256, ignoreCase = true)
            }
            if (changed.isEmpty()) return@withContext null                       // whole-file version equal → nothing to stage
            // The sum of declared sizes serves both as the progress denominator and as the value
            // checked against the cap.
            val totalBytes = changed.sumOf { it.size }
            if (totalBytes > TOTAL_DOWNLOAD_CAP) return@withContext null    // guard: implausible delta → installer

            // Staging layout is <root>/.altera-staged/<version>/<relative path>.
            val stagedRoot = root.resolve(STAGED_DIR).resolve(targetVersion)
            // targetVersion приходит с сервера и становится частью пути.
            require(targetVersion.matches(Regex("""^\d+\.\d+\.\d+$"""))) { "неверный формат версии" }
            // stagedRoot is resolved under root, and with a version of the form
            // digits.digits.digits it stays inside root.
            require(stagedRoot.startsWith(root)) { "стейджинг-путь вне каталога установки лаунчера" }
            var downloaded = 0L
            for (f in changed) {
                val staged = stagedRoot.resolve(f.path.replace('/', File.separatorChar))
                // A file left by an earlier interrupted run is reused when its hash already
                // matches, and its size still advances progress.
                if (Files.isRegularFile(staged) && sha256(staged).equals(f.sha256, ignoreCase = true)) {
                    downloaded += f.size
                    onProgress?.invoke((downloaded.toFloat() / totalBytes).coerceIn(0f, 1f))
                    continue
                }
                Files.createDirectories(staged.parent)
                // base freezes the total before this file so the per-file callback can add done to
                // it; e.g. with 300 of 1000 bytes done and 50 received, progress is 0.35.
                val base = downloaded
                HttpEngine.downloadFile(
                    "${channel.files}/${encodePath(f.path)}", staged,
                    onProgress = { done, _ ->
                        onProgress?.invoke(((base + done).toFloat() / totalBytes).coerceIn(0f, 1f))
                    },
                )
                // The downloaded file is hashed again; on a mismatch it is deleted and the whole
                // stage aborts, while earlier staged files stay for the reuse check above.
                if (!sha256(staged).equals(f.sha256, ignoreCase = true)) {
                    Files.deleteIfExists(staged)
                    System.err.println("[delta] staged hash mismatch for ${f.path} — falling back")
                    return@withContext null
                }
                // The declared size is added, not the number of bytes actually received.
                downloaded += f.size
            }

            val plan = buildPlan(root, stagedRoot, targetVersion, manifest, changed)
            // The plan sits beside the version folder as <version>.plan, which cleanupAfterStart
            // maps back to the version by stripping the suffix.
            val planFile = root.resolve(STAGED_DIR).resolve("$targetVersion.plan")
            // Kotlin's toByteArray() encodes the joined lines as UTF-8.
            Files.write(planFile, plan.joinToString("\n").toByteArray())
            StagedDelta(targetVersion, root, planFile, changed.size, downloaded)
        } catch (e: Exception) {
            System.err.println("[delta] staging failed: ${e.message} — falling back to installer")
            null
        }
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
        // Replaced files are moved to <root>/.altera-old/<version>/ under the same relative path.
        val oldRoot = root.resolve(OLD_DIR).resolve(targetVersion)
        val ops = ArrayList<String>(changed.size * 2 + 8)

        for (f in changed) {
            val rel = f.path.replace('/', java.io.File.separatorChar)
            val live = root.resolve(rel)
            // For each changed path the live copy is moved aside first, and only if it exists; the
            // staged copy is then moved into place, so the plan puts the old-out line before the
            // new-in line.
            if (live.exists()) {
                ops.moveFile(live, oldRoot.resolve(rel))
            }
            ops.moveFile(stagedRoot.resolve(rel), live)
        }
        // Lowercased keys are compared here, since Windows file names ignore case. A file under
        // app/ that matches no manifest entry is moved to OLD_DIR.
        val allowed = manifest.files.mapTo(HashSet<String>()) { it.path.lowercase(Locale.ROOT) }
        val app = root.resolve("app")
        if (app.isDirectory()) {
            // Walks every regular file under app/ and converts its path relative to root to '/'
            // separators so it can be compared with manifest paths.
            Files.walk(app).use { stream ->
                stream
                    .filter { it.isRegularFile() }
                    .forEach { file ->
                        val rel = root.relativize(file).toString().replace(java.io.File.separatorChar, '/')
                        // Файлы вне манифеста уходят в OLD_DIR, app/resources/ не трогаем.
                        if (rel.lowercase(Locale.ROOT) !in allowed && !rel.startsWith("app/resources/")) {
                            // The destination keeps the file's relative path under oldRoot.
                            ops.moveFile(file, oldRoot.resolve(root.relativize(file)))
                        }
                    }
            }
        }
        // The plan always ends with one MARKER line giving the .altera-update-applied path and the
        // version; cleanupAfterStart deletes that same path.
        ops += "MARKER\t${root.resolve(".altera-update-applied").absolutePathString()}\t$targetVersion"
        return ops
    }

    /**
     * Each operation is one line of three tab-separated fields holding absolute paths; callers
     * ignore the Boolean returned by add.
     */
    private fun MutableList<String>.moveFile(src: Path, dst: Path): Boolean =
        add("MOVE\t${src.absolutePathString()}\t${dst.absolutePathString()}")

    /**
     * Запускает ApplyHelper в отдельном процессе JVM, передаёт пути и уходит. Возвращает true,
     * если дочерний процесс успешно стартовал.
     */
    fun spawnHelper(staged: StagedDelta, relaunch: Boolean): Boolean = try {
        // Each missing prerequisite returns false before any process is started.
        val javaBin = helperJava() ?: return false
        val cp = helperClasspath() ?: return false
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return false
        val log = staged.root.resolve(STAGED_DIR).resolve("apply.log")
        // Arguments in order: plan file, this process's pid, the current executable or "-" when
        // relaunch is false, and the log path.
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
        // true means only that start() returned; the child's output is discarded and its exit is
        // not awaited.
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
        // Any failure during cleanup is swallowed.
        runCatching {
            val root = installRoot() ?: return@runCatching
            root.resolve(".altera-update-applied").deleteIfExists()

            val old = root.resolve(OLD_DIR)
            // Removes the whole OLD_DIR, covering every version.
            deleteRecursively(old)

            val staged = root.resolve(STAGED_DIR)
            if (staged.isDirectory()) {
                Files.list(staged).use { entries ->
                    entries.forEach { e ->
                        val name = e.fileName.toString().removeSuffix(".plan")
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
        // An absent or blank property yields null.
        val resDir = System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() }
            ?: return null
        val jre = Path.of(resDir).resolve("jre")
        if (!jre.isDirectory()) return null
        // javaw.exe is preferred and java.exe is the fallback.
        return findBin(jre, "javaw.exe") ?: findBin(jre, "java.exe")
    }

    private fun findBin(root: Path, name: String): String? = runCatching {
        // The search goes at most 8 levels deep, the binary must sit directly in a folder named
        // bin, and the first match in walk order wins.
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
        // Jars are chosen by file name from this JVM's classpath: the first core-*.jar and the
        // first kotlin-stdlib-*.jar without "jdk" in its name.
        val entries = System.getProperty("java.class.path", "").split(java.io.File.pathSeparatorChar)
        val core = entries.firstOrNull { it.substringAfterLast(java.io.File.separatorChar).startsWith("core-") && it.endsWith(".jar") }
            ?: return null
        val stdlib = entries.firstOrNull {
            val n = it.substringAfterLast(java.io.File.separatorChar)
            n.startsWith("kotlin-stdlib-") && !n.contains("jdk") && n.endsWith(".jar")
        } ?: return null
        // A new temp directory is made on each call, and the helper's classpath points at these
        // copies rather than at the original jar paths.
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
        // Rejects a blank path or one over 512 characters.
        if (path.isBlank() || path.length > 512) return false
        // Rejects a backslash, a colon or a leading '/'.
        if (path.contains('\\') || path.contains(':') || path.startsWith('/')) return false
        val parts = path.split('/')
        // Empty, "." or ".." segments fail, so "a//b", "a/./b" and "a/../b" are all rejected.
        if (parts.any { it.isEmpty() || it == "." || it == ".." }) return false
        // Наши же служебные каталоги нельзя тронуть этим путём.
        if (parts.first().startsWith(".altera-")) return false
        // runtime/ и app/resources/ не трогаем.
        if (path.startsWith("runtime/") || path.startsWith("app/resources/")) return false
        // E.g. "app/lib/x.jar" passes, while ".altera-old/x", "runtime/bin/java" and
        // "app/resources/y" fail.
        return true
    }

    /** Каждый сегмент — в стиле encodeURIComponent. */
    private fun encodePath(path: String): String =
        path.split('/').joinToString("/") {
            // URLEncoder uses form encoding and writes spaces as '+', while a literal '+' becomes
            // %2B, so this replace only changes spaces; e.g. "app/my file.jar" becomes
            // "app/my%20file.jar".
            URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20")
        }

    private fun deleteRecursively(root: Path) {
        // A missing path is a no-op.
        if (!root.exists()) return
        // Reverse order puts children before their parents, so directories are already empty when
        // deleted; each failed delete is ignored.
        Files.walk(root).use { s ->
            s.sorted(Comparator.reverseOrder())
                .forEach { runCatching { it.deleteIfExists() } }
        }
    }

    /**
     * Reads the file in 64 KiB chunks, so large files are never loaded whole.
     */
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
        // Two lowercase hex digits per byte, 64 characters in total.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
