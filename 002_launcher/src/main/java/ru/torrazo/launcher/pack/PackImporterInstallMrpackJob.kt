/*
 * Downloads one mrpack file while holding a semaphore permit, adds its failure message if there is
 * one, and reports progress.
 */
package ru.torrazo.launcher.pack

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class PackImporterInstallMrpackJob(
    private val semaphore: Semaphore,
    private val file: MrpackFile,
    private val target: Path,
    private val downloader: suspend (String, Path, String, String) -> Unit,
    private val onProgress: (ImportProgress) -> Unit,
    private val done: AtomicInteger,
    private val total: Int,
    private val failed: MutableList<String>,
) {
    suspend fun run() =
        semaphore.withPermit {
            val failure = PackImporter.downloadOne(file, target, downloader)
            // Progress is reported for failed files too, so the shared counter still reaches
            // total, for example 3 of 3 when one download failed.
            if (failure != null) failed += failure
            onProgress(ImportProgress("Скачиваю моды", done.incrementAndGet(), total))
        }
}
