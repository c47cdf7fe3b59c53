/*
 * Decides when to remind the player that a king-of-the-hill point starts soon. check turns each
 * point's next start, given in minutes after fetchedAt, into an absolute time. It keeps those due
 * within leadMs and merges them into one Reminder. notified records the start times already
 * announced per point so that repeated calls don't announce them again; check is synchronized
 * because it reads and changes that map.
 */
package ru.torrazo.launcher.social

import kotlin.math.ceil
import ru.torrazo.launcher.model.KothPoint

class KothReminderScheduler(
    private val leadMs: Long = 10L * 60 * 1000,
    private val sameStartToleranceMs: Long = 5L * 60 * 1000,
) {
    data class Reminder(val pointNames: List<String>, val minutesLeft: Int) {
        val message: String
            get() = "Король горы через $minutesLeft ${minutesWord(minutesLeft)} — ${pointNames.joinToString(", ")}"
    }

    private val notified = mutableMapOf<String, MutableList<Long>>()

    @Synchronized
    fun check(
        points: List<KothPoint>,
        fetchedAt: Long,
        now: Long,
        gameRunning: Boolean,
        enabled: Boolean = true,
    ): Reminder? {
        // Entries older than leadMs plus tolerance (15 min with defaults) can no longer match a
        // future start, so they are pruned even when no reminder is allowed.
        notified.values.forEach { starts -> starts.removeAll { it < now - leadMs - sameStartToleranceMs } }
        notified.values.removeAll { it.isEmpty() }
        // Nothing is recorded here, so the point can still be announced later while it is inside
        // the window.
        if (!enabled || gameRunning) return null

        val due = points.mapNotNull { p ->
            val next = p.next ?: return@mapNotNull null
            if (next.live) return@mapNotNull null
            // With fetchedAt 12:00, inMinutes 15 and now 12:06, left is 9 min, which is within the
            // 10-min lead, so the point is due.
            val startAt = fetchedAt + next.inMinutes * 60_000L
            val left = startAt - now
            if (left <= 0L || left > leadMs) return@mapNotNull null
            val key = p.id.ifBlank { p.name }
            // A start within 5 min of an already announced one counts as the same event, because
            // estimates shift between fetches.
            if (notified[key].orEmpty().any { Math.abs(it - startAt) <= sameStartToleranceMs }) return@mapNotNull null
            Triple(key, p.name, startAt)
        }
        if (due.isEmpty()) return null
        due.forEach { (key, _, startAt) ->
            notified.getOrPut(key) { mutableListOf() }.add(startAt)
        }
        val soonest = due.minOf { it.third } - now
        val names = due.map { it.second }.distinct()
        // The count is rounded up with a floor of 1: 9.5 min gives 10 and 20 s gives 1.
        return Reminder(names, ceil(soonest / 60_000.0).toInt().coerceAtLeast(1))
    }

    companion object {
        /**
         * Picks the Russian plural: 1 and 21 give минуту, 2–4 and 22 give минуты, 5 and 11–14 give
         * минут.
         */
        fun minutesWord(n: Int): String {
            val mod100 = n % 100
            val mod10 = n % 10
            return when {
                mod100 in 11..14 -> "минут"
                mod10 == 1 -> "минуту"
                mod10 in 2..4 -> "минуты"
                else -> "минут"
            }
        }
    }
}
