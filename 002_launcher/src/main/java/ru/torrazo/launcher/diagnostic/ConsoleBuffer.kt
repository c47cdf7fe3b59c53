/*
 * Keeps a rolling console log of privacy-filtered lines, capped at 2000 lines and 1,048,576
 * characters by evicting the oldest lines; append returns a snapshot at most once per 250 ms, and
 * all methods synchronize on the instance.
 */
package ru.torrazo.launcher.diagnostic

class ConsoleBuffer(private val clock: () -> Long = System::nanoTime) {
    private val lines = ArrayDeque<String>()
    private var chars = 0
    /**
     * Long.MIN_VALUE means no snapshot yet, so the first append after construction or clear always
     * returns one.
     */
    private var last = Long.MIN_VALUE

    @Synchronized
    fun clear() {
        lines.clear()
        chars = 0
        last = Long.MIN_VALUE
    }

    // Returns a snapshot at most every 250 ms, otherwise null
    @Synchronized
    fun append(line: String): List<String>? {
        val safe = ConsolePrivacy.line(line)
        lines += safe
        chars += safe.length
        while (lines.size > 2000 || chars > 1_048_576) chars -= lines.removeFirst().length
        val now = clock()
        if (last != Long.MIN_VALUE && now - last < 250_000_000L) return null
        last = now
        return lines.toList()
    }

    @Synchronized
    fun snapshot() = lines.toList()
}
