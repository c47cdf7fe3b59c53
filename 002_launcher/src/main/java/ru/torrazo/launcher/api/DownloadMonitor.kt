/*
 * Combines the progress of several concurrent transfers into a StateFlow of snapshots, and can be
 * installed in a coroutine context under its own key. Callers get an id from begin, report
 * cumulative received bytes and totals through update, may call tick to refresh, and call end when
 * a transfer finishes. All public methods synchronize on the instance and share the byte counter
 * and speed sample. Emission is throttled to once per 250 ms unless forced by the last transfer
 * ending.
 */
package ru.torrazo.launcher.api

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DownloadMonitor(private val clock: () -> Long = System::nanoTime) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<DownloadMonitor>

  data class Snapshot(val received: Long, val remaining: Long?, val bytesPerSecond: Long, val active: Int) {
    /**
     * Null when the size is unknown or the speed is zero; 10,000,000 bytes left at 1,000,000 B/s
     * gives 10, capped at one day.
     */
    val remainingSeconds: Long? get() = (remaining?.takeIf { bytesPerSecond > 0 })?.div(bytesPerSecond)?.coerceAtMost(86_400)
  }

  private data class Transfer(var received: Long = 0, var total: Long = -1)

  private val transfers = mutableMapOf<Long, Transfer>()
  private var next = 0L
  private var lastEmit = clock()
  private var sampleAt = lastEmit
  private var sampleBytes = 0L
  private var bytes = 0L
  private var speed = 0L

  private val _state = MutableStateFlow<Snapshot?>(null)
  val state = _state.asStateFlow()

  @Synchronized fun begin(): Long {
    val id = ++next
    // The id is used up even when rejected; -1 never matches an entry, so update ignores it.
    if (transfers.size >= 256) return -1
    // Restarts the speed sample after an idle period so the idle time does not lower the rate.
    if (transfers.isEmpty()) {
      sampleAt = clock(); sampleBytes = bytes; speed = 0
    }
    transfers[id] = Transfer()
    return id
  }

  @Synchronized fun update(id: Long, received: Long, total: Long) {
    val transfer = transfers[id] ?: return
    // Only forward progress adds to the shared counter; a smaller value adds nothing.
    bytes += (received - transfer.received).coerceAtLeast(0)
    transfer.received = maxOf(transfer.received, received)
    transfer.total = total
    emit(false)
  }

  @Synchronized fun tick() = emit(false)

  @Synchronized fun end(id: Long) {
    transfers.remove(id)
    emit(transfers.isEmpty())
  }

  private fun emit(force: Boolean) {
    val now = clock()
    if (!force && now - lastEmit < 250_000_000) return
    val dt = now - sampleAt
    if (dt >= 250_000_000) {
      // 500,000 new bytes over 500,000,000 ns gives 1,000,000 B/s.
      speed = ((bytes - sampleBytes) * 1_000_000_000.0 / dt).toLong().coerceAtLeast(0)
      sampleAt = now
      sampleBytes = bytes
    }
    lastEmit = now
    // Remaining size is unknown while any transfer has no known total
    val remaining = if (transfers.values.any { it.total < 0 }) null else
      transfers.values.fold(0L) { sum, transfer -> sum + (transfer.total - transfer.received).coerceAtLeast(0) }
    // Null once no transfers remain.
    _state.value = if (transfers.isEmpty()) null else Snapshot(bytes, remaining, speed, transfers.size)
  }
}
