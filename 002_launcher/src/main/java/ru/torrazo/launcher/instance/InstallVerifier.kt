package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Перепроверка целостности установленной сборки (отдельный SHA1-проход).
 */
object InstallVerifier {

    data class FileCheck(val path: Path, val expectSize: Long, val sha1: String?, val url: String?)

    /**
     * Список файлов на чтение под текущую платформу (libraries.latestForCurrentPlatform), с sha1.
     */
    fun buildChecks(version: MinecraftVersion, instanceDir: Path): List<FileCheck> {
        val out = ArrayList<FileCheck>(version.libraries.size + 5)
        val libDir = instanceDir.resolve("libraries").toAbsolutePath().normalize()
        for (lib in version.libraries.latestForCurrentPlatform()) {
            val cat = lib.downloads?.artifact ?: continue
            if (cat.path.isBlank()) continue
            // Libraries whose path is rejected by safeRelativePath are skipped and never checked.
            val safeRel = PathLayout.safeRelativePath(cat.path) ?: continue
            out.add(FileCheck(path = libDir.resolve(safeRel).normalize(), expectSize = cat.size, sha1 = cat.sha1, url = cat.url))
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
        val done = AtomicInteger(0)
        val total = checks.size
        // At most four files are hashed at once; all coroutines are still started together and
        // wait on the semaphore.
        val sem = Semaphore(4)
        onProgress(0, total)
        coroutineScope {
            checks.map { check ->
                async {
                    sem.withPermit {
                        val broken = isBroken(check)
                        val finished = done.incrementAndGet()
                        // Progress is reported every 50 files and once at the end, so the last
                        // call is always (total, total); the callback runs on IO threads.
                        if (finished % 50 == 0 || finished == total) onProgress(finished, total)
                        if (broken) check else null
                    }
                }
            }.awaitAll().filterNotNull()
        }
    }

    internal fun isBroken(check: FileCheck): Boolean {
        if (!Files.exists(check.path)) return true
        // A size of zero or less means no known size, so the length check is skipped and only the
        // hash decides.
        val expectLen = check.expectSize.takeIf { it > 0 }
        if (expectLen != null) {
            // If reading the size fails, -1 never equals a positive expected size, so the file
            // counts as broken.
            val realLen = runCatching { Files.size(check.path) }.getOrDefault(-1L)
            if (realLen != expectLen) return true
        }
        // With no sha1, a file that exists and has the right size counts as intact.
        val expected = check.sha1?.lowercase() ?: return false
        val digest = MessageDigest.getInstance("SHA-1")
        Files.newInputStream(check.path).buffered().use { s ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = s.read(buf)
                // Zero also ends the loop, which is safe because the buffer is never empty.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Hex is lowercase two digits per byte, so the expected value is lowercased first;
        // uppercase sha1 values in the manifest still match.
        return digest.digest().joinToString("") { "%02x".format(it) } != expected
    }

}
