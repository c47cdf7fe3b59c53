/*
 * Sets and clears per-executable entries under the DirectX user GPU preferences key by running the
 * Windows `reg` tool. Each operation targets the given java executable plus a sibling javaw.exe
 * when one exists. Setting skips any executable that already has a GpuPreference value, while
 * removal deletes unconditionally. Every `reg` call has its output drained, then gets up to five
 * seconds before being killed, and failures are logged rather than thrown.
 */
package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Windows per-application GPU preference for the game's Java executables,
 * stored under the DirectX user GPU preferences registry key.
 */
object GpuPreference {

    private const val REG_KEY =
        "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences"
    private const val HIGH_PERF_VALUE = "GpuPreference=2;"

    fun ensureHighPerformanceWindows(javaExePath: String, log: (String) -> Unit) {
        try {
            val targets = buildList {
                add(javaExePath)
                runCatching { javawPath(javaExePath) }.getOrNull()?.let { add(it) }
            }
            for (exe in targets) {
                // The existence check comes first, so an entry already present with any
                // GpuPreference value is kept as is; the message is logged only when the write
                // reports success.
                if (!hasPreference(exe) && writeHighPerformance(exe)) {
                    log("  [GPU] Запрошена дискретная видеокарта для $exe")
                }
            }
        } catch (e: Exception) {
            log("  [GPU] Не удалось задать предпочтение видеокарты: ${e.message}")
        }
    }

    fun removeWindows(javaExePath: String, log: (String) -> Unit) {
        try {
            val targets = buildList {
                add(javaExePath)
                runCatching { javawPath(javaExePath) }.getOrNull()?.let { add(it) }
            }
            for (exe in targets) {
                runCatching {
                    val proc = ProcessBuilder("reg", "delete", REG_KEY, "/v", exe, "/f")
                        .redirectErrorStream(true)
                        .start()
                    // Output is read fully before waiting, so the child cannot stall on a full
                    // pipe buffer.
                    proc.inputStream.bufferedReader().readText()
                    if (!proc.waitFor(5, TimeUnit.SECONDS)) proc.destroyForcibly()
                }
            }
            // Logged even when every delete failed, because runCatching swallows each per-target
            // failure.
            log("  [GPU] Форс дискретной видеокарты снят (переключение на встроенную)")
        } catch (e: Exception) {
            log("  [GPU] Не удалось снять предпочтение видеокарты: ${e.message}")
        }
    }

    /** `javaw.exe` next to the given java executable, if it exists. */
    private fun javawPath(javaExePath: String): String? {
        // A bare file name has no parent, which yields no javaw target.
        val bin = Path.of(javaExePath).parent ?: return null
        val javaw = bin.resolve("javaw.exe")
        return if (Files.exists(javaw)) javaw.toString() else null
    }

    private fun hasPreference(exe: String): Boolean = runCatching {
        val proc = ProcessBuilder("reg", "query", REG_KEY, "/v", exe)
            .redirectErrorStream(true)
            .start()
        val out = proc.inputStream.bufferedReader().readText()
        if (!proc.waitFor(5, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            // A timeout counts as "no preference", so a write is then attempted.
            return false
        }
        // Requires both exit code 0 and the value text appearing in the query output.
        proc.exitValue() == 0 && out.contains("GpuPreference=", ignoreCase = true)
    }.getOrDefault(false)

    private fun writeHighPerformance(exe: String): Boolean = runCatching {
        val proc = ProcessBuilder(
            "reg", "add", REG_KEY, "/v", exe, "/t", "REG_SZ", "/d", HIGH_PERF_VALUE, "/f"
        )
            .redirectErrorStream(true)
            .start()
        proc.inputStream.bufferedReader().readText()
        if (!proc.waitFor(5, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            return false
        }
        // With /f the value is overwritten without a prompt, so exit code 0 means it was written.
        proc.exitValue() == 0
    }.getOrDefault(false)
}
