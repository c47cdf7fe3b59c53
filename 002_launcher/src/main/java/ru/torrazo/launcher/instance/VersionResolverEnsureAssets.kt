/*
 * Downloads each missing asset object by hash concurrently, with the caller's semaphore capping
 * parallel downloads and shared atomic counters tallying successes and failures; it returns once
 * all jobs finish.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import ru.torrazo.launcher.api.HttpEngine

internal suspend fun CoroutineScope.ensureAssetsJobs(
    missingHashes: List<String>, semaphore: Semaphore, objectsDir: Path, resourcesBase: String, downloaded: AtomicInteger, log: (String) -> Unit, failed: AtomicInteger
) = missingHashes.map { hash ->
    async {
        semaphore.withPermit {
            try {
                // Objects are stored under a directory named after the first two characters of their hash
                val prefix = hash.substring(0, 2)
                val dir = objectsDir.resolve(prefix)
                Files.createDirectories(dir)
                val target = dir.resolve(hash)

                // Plain concatenation, so resourcesBase must end with a slash; hash "ab12…"
                // fetches "<base>ab/ab12…".
                HttpEngine.downloadFileVerified("$resourcesBase$prefix/$hash", target, hash)

                val count = downloaded.incrementAndGet()
                // With 250 missing, logs at 100, 200 and 250; any failure keeps count below the
                // total, skipping the final line.
                if (count % 100 == 0 || count == missingHashes.size) {
                    log("  [DL] Ассеты: $count/${missingHashes.size}")
                }
            } catch (e: Exception) {
                // Swallowing the error keeps awaitAll from failing on one bad object.
                failed.incrementAndGet()
            }
        }
    }
}.awaitAll()
