package ru.torrazo.launcher.attribution

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// Does this host resolve right now? true when it resolves, false when the
// host is unknown, null on any other error. Cancellation is rethrown so the
// coroutine machinery keeps working.
suspend fun resolves(host: String): Boolean? = try {
    // The lookup blocks, so it runs on the IO pool, and cancellation interrupts the waiting
    // thread.
    runInterruptible(Dispatchers.IO) { InetAddress.getByName(host) }
    true
} catch (e: CancellationException) {
    throw e
} catch (e: UnknownHostException) {
    false
} catch (e: Exception) {
    // Null means the lookup failed for another reason, which is kept apart from a definite unknown
    // host.
    null
}
