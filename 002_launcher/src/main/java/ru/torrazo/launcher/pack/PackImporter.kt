/*
 * Imports a game profile into a target game directory in one of two ways: copying user content
 * from an existing game folder, or installing an mrpack, which downloads its client files under
 * hash checks and then unpacks its overrides from the archive. import moves the work onto the IO
 * dispatcher and hands it to PackImporterImport3, which receives the downloader and progress
 * callback. copyGameContent, installMrpack and extractOverrides each collect per-file failures as
 * readable strings instead of stopping at the first bad file. Only coroutine cancellation, or an
 * overrides total past the size limit (which ends extraction), cuts the work short.
 */
package ru.torrazo.launcher.pack

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import kotlin.coroutines.coroutineContext
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.util.IntegrityException
import ru.torrazo.launcher.util.IntegrityVerifier

/**
 * Импорт профиля сборки: копирует контент игры, качает моды из mrpack-манифеста
 * с проверкой SHA, распаковывает `overrides/` mrpack.
 */
object PackImporter {
    /**
     * Limit on the total unpacked size of all override entries together, not on each one: 8 ×
     * 1024³ = 8,589,934,592 bytes. The 8L keeps the product in Long.
     */
    private const val MAX_OVERRIDES_BYTES = 8L * 1024 * 1024 * 1024

    /**
     * Загрузчик артефакта по умолчанию. Корутинный (т.к. `HttpEngine.downloadFileVerified`
     * suspend): `Files.createDirectories → downloadFileVerified(sha1) → опц. verifySha512`.
     * Подменяется через параметр [downloader].
     */
    val defaultDownloader: suspend (url: String, dest: Path, sha1: String?, sha512: String?) -> Unit =
        { url, dest, sha1, sha512 ->
            Files.createDirectories(dest.parent)
            HttpEngine.downloadFileVerified(url, dest, sha1)
            if (!sha512.isNullOrBlank()) {
                // The SHA-512 check runs on the finished file and only when a non-blank hash was
                // given. The SHA-1 check is left to downloadFileVerified.
                IntegrityVerifier.verifySha512(dest, sha512)
            }
        }

    /**
     * Импорт выбранного [candidate] в [targetGameDir].
     *
     * Работает на Dispatchers.IO, уважает отмену корутины, отдаёт прогресс в [onProgress].
     *
     * Ошибки пробрасываются вызывающему.
     */
    suspend fun `import`(
        candidate: ImportCandidate,
        targetGameDir: Path,
        downloader: suspend (url: String, dest: Path, sha1: String?, sha512: String?) -> Unit = defaultDownloader,
        onProgress: (ImportProgress) -> Unit = {},
    ): ImportReport = withContext(Dispatchers.IO) {
        // The downloader and onProgress are passed through unchanged, so tests can substitute a
        // downloader without touching the network.
        PackImporterImport3(targetGameDir, candidate, downloader, onProgress).run()
    }

    // Служебные папки игры и лаунчеров — не пользовательский контент;
    // otherFolders их не возвращает.
    private val LAUNCHER_DIRS = setOf(
        "versions", "libraries", "assets", "logs", "crash-reports", "natives",
        "bin", "cache", "runtime", "webcache", "webcache2", "downloads", "debug",
        // служебные папки лаунчеров/моддеров — не контент игры
        "altera", "altera-cache", "altera-profiles", "backup", "jre", "java",
        "server-resource-packs", "screenshots", "launcher", "tlauncher", "updates",
        "temp", "tmp", ".fabric", ".mixin.out", ".cache", "profileImage", "essential",
    )

    /** Скопировать контент из [source] в [target]; неудачи — список строк с причинами. */
    internal suspend fun copyGameContent(
        source: Path,
        target: Path,
        onProgress: (ImportProgress) -> Unit = {},
    ): List<String> {
        // Gathers every file before copying, so total is known and progress can report done
        // against it.
        val files = mutableListOf<Path>()
        for (dir in ImportDetector.COPY_DIRS) {
            val src = source.resolve(dir)
            if (Files.isDirectory(src)) files += walkFiles(src)
        }
        val options = source.resolve("options.txt")
        // options.txt is copied only when it is a regular file by itself; a symbolic link named
        // options.txt is not followed and is left out.
        if (Files.isRegularFile(options, LinkOption.NOFOLLOW_LINKS)) files.add(options)

        val failed = mutableListOf<String>()
        val total = files.size
        files.forEachIndexed { i, file ->
            coroutineContext.ensureActive()
            // The same relative sub-path is rebuilt under target; resolving its string form keeps
            // the copy layout identical to the source layout.
            val dest = target.resolve(source.relativize(file).toString())
            try {
                Files.createDirectories(dest.parent)
                Files.copy(
                    file, dest,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES,
                )
            } catch (e: IOException) {
                // Backslashes are turned into forward slashes so the failure line reads the same
                // on Windows as elsewhere.
                failed += "${source.relativize(file).toString().replace('\\', '/')}: ${e.message ?: e.javaClass.simpleName}"
            }
            // Reports on the first file, every 25th index and the last file. With 60 files, done
            // is 1, 26, 51 and 60. With no files, nothing is reported.
            if (i % 25 == 0 || i == total - 1) {
                onProgress(ImportProgress(stage = "Копирую файлы", done = i + 1, total = total))
            }
        }
        return failed
    }

    /** Рекурсивный список всех файлов под [root]; недоступные пропускаются. */
    private fun walkFiles(root: Path): List<Path> {
        val out = mutableListOf<Path>()
        Files.walkFileTree(root, object : FileVisitor<Path> {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                FileVisitResult.CONTINUE
            // Each regular file seen by the walk is recorded; directories themselves are never
            // added.
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                out.add(file)
                return FileVisitResult.CONTINUE
            }
            // An unreadable entry is skipped and the walk goes on, so one locked file does not
            // abort the collection.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                FileVisitResult.SKIP_SUBTREE
            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult =
                FileVisitResult.CONTINUE
        })
        return out
    }

    /** Имена папок в [source] вне списка копируемых и служебных. */
    internal fun otherFolders(source: Path): List<String> {
        if (!Files.isDirectory(source)) return emptyList()
        // use closes the directory stream that Files.list opens. The folders left over are
        // returned sorted by name, excluding hidden names and anything starting with altera.
        return Files.list(source).use { stream ->
            stream.filter { Files.isDirectory(it) }
                .map { it.name }
                .filter { it !in ImportDetector.COPY_DIRS && it !in LAUNCHER_DIRS && !it.startsWith(".") && !it.startsWith("altera") }
                .sorted()
                .toList()
        }
    }

    /**
     * Установка mrpack:
     *
     *  1) отбираем клиентские файлы (`Mrpack.isForClient`);
     *  2) качаем их параллельно через [downloadOne] с `Semaphore(6)`;
     *  3) распаковываем `overrides/` и `client-overrides/`.
     *
     * При неудаче отдельного файла — строка в списке ошибок, импорт продолжается.
     * Возвращает список ошибок.
     */
    internal suspend fun installMrpack(
        zip: Path,
        index: MrpackIndex,
        target: Path,
        downloader: suspend (url: String, dest: Path, sha1: String?, sha512: String?) -> Unit,
        onProgress: (ImportProgress) -> Unit = {},
    ): List<String> {
        // Synchronised because downloads launched on the IO dispatcher can finish on different
        // threads and append at the same time.
        val failed = java.util.Collections.synchronizedList(mutableListOf<String>())
        val files = index.files.filter { Mrpack.isForClient(it) }
        val total = files.size
        val done = AtomicInteger(0)
        // At most six downloads run at once; the other coroutines wait here for a permit.
        val sem = Semaphore(6)

        // An initial 0-of-total update is sent so a caller sees the count before the first file
        // ends. onProgress is later called from concurrent coroutines.
        if (total > 0) onProgress(ImportProgress(stage = "Скачиваю моды", done = 0, total = total))

        // coroutineScope returns only after every launched download has completed. A cancellation
        // also cancels the downloads still in flight.
        coroutineScope {
            files.map { file ->
                launch {
                    sem.withPermit {
                        val err = downloadOne(file, target, downloader)
                        if (err != null) failed += err
                        val d = done.incrementAndGet()
                        onProgress(ImportProgress(stage = "Скачиваю моды", done = d, total = total))
                    }
                }
            }.forEach { it.join() }
        }

        // overrides — после загрузки файлов (могут перезаписать); client-overrides приоритетнее.
        failed += extractOverrides(zip, target, onProgress)
        // A plain copy is returned, so the caller does not hold the synchronised list.
        return failed.toList()
    }

    /**
     * Скачать один mrpack-файл. Возвращает null при успехе или строку-фейл.
     * SHA1/SHA512 берём из `hashes`, путь проверяем через `safeResolve`.
     */
    private suspend fun downloadOne(
        file: MrpackFile,
        target: Path,
        downloader: suspend (url: String, dest: Path, sha1: String?, sha512: String?) -> Unit,
    ): String? {
        val fileName = file.path.substringAfterLast('/')
        // A path that resolves outside target yields null and the file is skipped without
        // downloading.
        val dest = Mrpack.safeResolve(target, file.path)
            ?: return "$fileName: путь за пределами сборки — пропущен"

        // SHA1 ИЛИ SHA512 — без хэша нет верификации.
        val sha1 = file.hashes["sha1"]?.lowercase(Locale.ROOT)
        // Hashes are lowercased with Locale.ROOT so comparison does not depend on the system
        // locale.
        val sha512 = file.hashes["sha512"]?.lowercase(Locale.ROOT)
        if (sha1.isNullOrBlank() && sha512.isNullOrBlank()) {
            return "$fileName: в сборке нет хэша файла — пропущен"
        }

        // Только разрешённые адреса (Modrinth/GitHub); пробуем по очереди.
        val urls = file.downloads.filter { Mrpack.isAllowedUrl(it) }
        if (urls.isEmpty()) {
            return "$fileName: адрес не с Modrinth/GitHub — не скачиваем"
        }

        var lastError: String? = null
        for (url in urls) {
            try {
                // The first URL that downloads and verifies ends the loop with null. For example,
                // if the first URL throws an IOException and the second succeeds, the result is
                // null.
                downloader(url, dest, sha1, sha512)
                return null
            } catch (e: CancellationException) {
                // Отмену пробрасываем.
                throw e
            } catch (e: Exception) {
                // Whatever the failed attempt left at dest is deleted so a bad or partial file
                // does not stay in the pack. A failure to delete is ignored.
                runCatching { Files.deleteIfExists(dest) }
                // Only the last URL's reason is kept. A hash mismatch is shown as a fixed message
                // instead of the exception text.
                lastError = if (e is IntegrityException) "файл не совпал с сборкой" else (e.message ?: e.javaClass.simpleName)
            }
        }
        // Reached only when every allowed URL failed.
        return "$fileName: не скачался ($lastError)"
    }

    /**
     * Распаковать overrides/ + client-overrides/ (`client-overrides` перезаписывает
     * одноимённый `overrides`; `server-overrides/` игнорируется).
     * Возвращает список ошибок по файлам, импорт не прерывает.
     */
    internal fun extractOverrides(
        zip: Path,
        target: Path,
        onProgress: (ImportProgress) -> Unit = {},
    ): List<String> {
        val fails = mutableListOf<String>()
        ZipFile(zip.toFile()).use { zf ->
            // overrides сначала, client-overrides потом (перезаписывает).
            val entries = zf.entries().asSequence()
                .filter { !it.isDirectory }
                .toList()
            // Entries under overrides/ come first and client-overrides/ second, so a client file
            // moved later replaces an override with the same path. Entries under any other prefix,
            // such as server-overrides/, are never extracted.
            val ordered = entries.filter { it.name.startsWith("overrides/") } +
                entries.filter { it.name.startsWith("client-overrides/") }
            var bytes = 0L

            ordered.forEachIndexed { i, entry ->
                val rel = entry.name.removePrefix("client-overrides/").removePrefix("overrides/")
                val dest = Mrpack.safeResolve(target, rel)
                if (dest == null) {
                    fails += "$rel: путь за пределами сборки — пропущен"
                    return@forEachIndexed
                }
                // Data is written to a .part sibling and moved into place only when complete, so
                // dest never holds a half-written file.
                val tmp = dest.resolveSibling("${dest.fileName}.part")
                try {
                    Files.createDirectories(dest.parent)
                    zf.getInputStream(entry).use { input ->
                        Files.newOutputStream(tmp).use { output ->
                            val buf = ByteArray(65_536)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                // bytes carries over between entries, so the limit covers the
                                // whole extraction.
                                bytes += n
                                // Общий лимит распакованного объёма — 8 ГБ.
                                if (bytes > MAX_OVERRIDES_BYTES) {
                                    throw IOException("распаковка больше 8 ГБ")
                                }
                                output.write(buf, 0, n)
                            }
                        }
                    }
                    // REPLACE_EXISTING lets a later entry, or a client override, replace a file
                    // already written to dest.
                    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: IOException) {
                    // The partial .part file is removed before the error line is recorded.
                    runCatching { Files.deleteIfExists(tmp) }
                    fails += "$rel: ${e.message ?: e.javaClass.simpleName}"
                    // Once the size limit is passed, extraction stops and the remaining entries
                    // are left out. The return leaves the use block, which closes the archive.
                    if (bytes > MAX_OVERRIDES_BYTES) return fails
                }
                // Same reporting rule as copying, counted over the ordered entries. An entry
                // skipped for its path does not reach this line and sends no update.
                if (i % 25 == 0 || i == ordered.size - 1) {
                    onProgress(ImportProgress(stage = "Распаковываю файлы", done = i + 1, total = ordered.size))
                }
            }
        }
        return fails
    }
}
