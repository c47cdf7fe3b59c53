/*
 * Redacts one console line: it truncates the line to 2048 characters and replaces the whole line
 * if any secret keyword appears, then masks URLs that contain '?' or '@', IPv4 and IPv6 addresses,
 * and home-directory paths, in that order.
 */
package ru.torrazo.launcher.diagnostic

object ConsolePrivacy {
    fun line(raw: String): String {
        val bounded = raw.take(2048)
        if (bounded.contains(secrets)) return "[Служебная строка скрыта]"
        return bounded.replace(urls) { match ->
            if (match.value.contains('?') || match.value.contains('@')) "[Ссылка скрыта]" else match.value
        }.replace(ipv4, "[Адрес скрыт]")
            // Timestamps like 12:34:56 also match the IPv6 pattern and are kept
            .replace(ipv6) { if (it.value.matches(Regex("\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?"))) it.value else "[Адрес скрыт]" }
            .replace(homes, "[Локальный путь скрыт]")
    }

    /**
     * Case-insensitive and unanchored, so a keyword anywhere in the line, even inside a longer
     * word, hides the entire line.
     */
    private val secrets = Regex("(?i)password|passwd|access.?token|refresh.?token|authorization|bearer|cookie|secret|rcon|session.?id|jdbc:")
    private val ipv4 = Regex("(?<![\\w])(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?")
    private val ipv6 = Regex("(?i)(?<![0-9a-z_])(?:[0-9a-f]{0,4}:){2,8}[0-9a-f:.]*(?:%[0-9a-z_.-]+)?")
    private val urls = Regex("https?://[^\\s]+")
    private val homes = Regex("(?:/Users/|/home/)[^\\s]+|[A-Za-z]:[\\\\/]Users[\\\\/][^\\s]+")
}
