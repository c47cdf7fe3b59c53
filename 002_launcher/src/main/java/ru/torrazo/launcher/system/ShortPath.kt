package ru.torrazo.launcher.system

import java.util.concurrent.TimeUnit

/**
 * Windows: для пути с не-ASCII символами возвращает короткий 8.3-путь (чистый ASCII).
 * Если получить его не удалось, а также на других ОС и для ASCII-путей
 * путь отдаётся без изменений.
 */
object ShortPath {
    private val isWindows = System.getProperty("os.name", "").lowercase().contains("win")

    private fun isAscii(s: String): Boolean = s.all { it.code < 0x80 }

    fun ascii(path: String): String {
        // On non-Windows systems and for pure ASCII paths, cmd is never started.
        if (!isWindows || isAscii(path)) return path
        return try {
            val p = ProcessBuilder("cmd", "/c", "for %I in (\"$path\") do @echo %~sI")
                .redirectErrorStream(true).start()
            // Output is read fully before waitFor, so a full pipe cannot stall the child while we
            // wait.
            val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
            if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroyForcibly(); return path }
            // Only the last non-empty line is used, and a result that is still non-ASCII falls
            // back to the original path.
            out.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }
                ?.takeIf { it.isNotBlank() && isAscii(it) } ?: path
        } catch (e: Exception) { path }
    }
}
