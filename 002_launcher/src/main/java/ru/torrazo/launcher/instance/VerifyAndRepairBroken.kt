/*
 * Repairs broken install files concurrently. Each check other than ASSET_INDEX becomes an async
 * child of the receiver scope. Each child waits for a permit on the shared semaphore, then runs
 * the supplied download. A success increments the shared counter, and a failure appends a line to
 * the shared list. Errors are caught inside each task, so a failed download does not make awaitAll
 * throw.
 */
package ru.torrazo.launcher.instance

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Параллельно чинит все битые файлы, не считая ASSET_INDEX.
 */
internal suspend fun CoroutineScope.verifyAndRepairBroken(
    broken: List<InstallVerifier.FileCheck>,
    sem: Semaphore,
    failedNow: MutableList<String>,
    download: suspend (InstallVerifier.FileCheck) -> Unit,
    fixedNow: AtomicInteger,
) = broken.filter { it.kind != InstallVerifier.Kind.ASSET_INDEX }.map { check ->
    async {
        repairFileTask(
            sem = sem,
            check = check,
            failedNow = failedNow,
            download = download,
            fixedNow = fixedNow,
        )
    }
}.awaitAll()

/**
 * Holds a permit for the whole download, so no more downloads run at once than the semaphore has
 * permits. withPermit releases the permit even when the download fails.
 */
internal suspend fun repairFileTask(
    sem: Semaphore,
    check: InstallVerifier.FileCheck,
    failedNow: MutableList<String>,
    download: suspend (InstallVerifier.FileCheck) -> Unit,
    fixedNow: AtomicInteger,
) = sem.withPermit {
    // If the exception has no message, the entry falls back to its class name, for example
    // "client.jar: IOException".
    runCatching { download(check) }
        .onSuccess { fixedNow.incrementAndGet() }
        .onFailure { e -> failedNow += "${check.path.fileName}: ${e.message ?: e.javaClass.simpleName}" }
}
