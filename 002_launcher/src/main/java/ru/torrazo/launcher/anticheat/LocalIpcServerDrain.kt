package ru.torrazo.launcher.anticheat

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

internal suspend fun LocalIpcServer.finishDrain(
    processor: Ref.ObjectRef<Job>,
) {
    // Give the message processor up to two seconds to finish, otherwise cancel it
    val drained = withTimeoutOrNull(2_000) { processor.element?.join(); true } ?: false
    // On timeout the processor may still be running, so it is cancelled before the disconnect
    // callback fires.
    if (!drained) {
        processor.element?.cancel()
        System.err.println("[IPC] final_drain=timed_out")
    }
    // Runs whether the drain finished or timed out, including when no processor Job was set.
    handler.onGameDisconnected()
}
