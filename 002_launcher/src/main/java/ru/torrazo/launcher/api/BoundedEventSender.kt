package ru.torrazo.launcher.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

/** Ограниченная фоновая доставка событий с дедлайном и backpressure. */
class BoundedEventSender(
    private val scope: CoroutineScope,
    concurrent: Int = 2,
) {
    private val permits = Semaphore(concurrent)

    /**
     * Returns false at once when all permits are busy, so callers never queue behind slow sends.
     */
    fun submit(block: suspend () -> Unit): Boolean {
        if (!permits.tryAcquire()) return false
        val job = scope.launch {
            // Each send is cut off after ten seconds, and its errors are swallowed so they never
            // reach the scope.
            withTimeoutOrNull(10_000L) { runCatching { block() } }
        }
        // The permit is returned however the job ends, even if it never started.
        job.invokeOnCompletion { permits.release() }
        return true
    }
}
