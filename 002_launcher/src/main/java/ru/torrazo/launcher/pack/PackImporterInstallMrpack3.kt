/*
 * Downloads every listed mrpack file concurrently, with one coroutine per file and the shared
 * semaphore capping how many run at once. The counter, total and failure list are handed unchanged
 * to each job, so progress counts across all files and failures collect in one list.
 */
package ru.torrazo.launcher.pack

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal class PackImporterInstallMrpack3(
    private val files: List<MrpackFile>,
    private val semaphore: Semaphore,
    private val target: Path,
    private val downloader: suspend (String, Path, String, String) -> Unit,
    private val onProgress: (ImportProgress) -> Unit,
    private val done: AtomicInteger,
    private val total: Int,
    private val failed: MutableList<String>,
) {
    /**
     * coroutineScope returns only after all jobs finish; if a job throws, the exception cancels
     * the remaining jobs and propagates out of run.
     */
    suspend fun run() =
        coroutineScope {
            files
                .map { file ->
                    async {
                        PackImporterInstallMrpackJob(
                            semaphore = semaphore,
                            file = file,
                            target = target,
                            downloader = downloader,
                            onProgress = onProgress,
                            done = done,
                            total = total,
                            failed = failed,
                        ).run()
                    }
                }.awaitAll()
        }
}
