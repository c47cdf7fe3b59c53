package ru.torrazo.launcher.diagnostics

import ru.torrazo.launcher.anticheat.ScanFailure
import ru.torrazo.launcher.error.AlteraException
import ru.torrazo.launcher.error.LauncherError
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Maps launcher exceptions and game crashes to a [LauncherError] with a short reason code.
 */
object CrashDiagnoser {

    private const val TAIL_BYTES = 512L * 1024L   // at most this many bytes are read from the end of a log

    /** Result of a diagnosis: the [error] to show and a short machine-readable [reason]. */
    data class Diagnosis(
        val error: LauncherError,
        val reason: String,
        val scanFailure: ScanFailure? = null,
    )

    /** Diagnoses an exception thrown by the launcher itself. */
    fun fromException(t: Throwable): Diagnosis {
        (t as? AlteraException)?.let { return Diagnosis(it.error, "explicit") }
        /**
         * Only the direct cause is checked here; an AlteraException nested deeper falls through to
         * the text matching below.
         */
        t.cause?.let { cause -> (cause as? AlteraException)?.let { return Diagnosis(it.error, "explicit") } }

        // Trace chain is searched first. Scanner failures use structured reason codes instead of English text.
        val causes = generateSequence(t) { it.cause }.take(8).distinct().toList()
        /**
         * A ScanFailure anywhere in the first eight causes wins over every text match, and it is
         * attached to the result.
         */
        causes.filterIsInstance<ScanFailure>().firstOrNull()?.let { return Diagnosis(it.error, it.diagnosticCode, it) }
        /**
         * Messages are capped at 2048 characters each and lowercased, so the substring checks
         * below are case-insensitive.
         */
        val msg = causes.joinToString(" | ") { "${it::class.simpleName}: ${it.message?.take(2048)}" }.lowercase()
        return when {
            (t is UnknownHostException || msg.contains("unknownhost") || msg.contains("no address associated")) ->
                Diagnosis(LauncherError.NET_NO_CONNECTION, "no_host")
            (t is ConnectException || msg.contains("connect") && msg.contains("refused")) ->
                Diagnosis(LauncherError.NET_NO_CONNECTION, "conn_refused")
            (msg.contains("timeout") || msg.contains("timed out")) ->
                Diagnosis(LauncherError.NET_TIMEOUT, "timeout")
            (msg.contains("no space left") || msg.contains("enospc") || msg.contains("not enough space")) ->
                Diagnosis(LauncherError.ENV_DISK_SPACE, "disk_space")
            (msg.contains("access is denied") || msg.contains("accessdenied") || msg.contains("permission denied")) ->
                Diagnosis(LauncherError.ENV_NO_PERMISSION, "no_permission")
            (msg.contains("zip") && (msg.contains("end header") || msg.contains("corrupt"))) ->
                Diagnosis(LauncherError.NET_CORRUPT_FILE, "corrupt_zip")
            // Any IOException that matched no more specific text above falls back to a libraries
            // error.
            t is IOException ->
                Diagnosis(LauncherError.NET_LIBRARIES, "io")
            else -> Diagnosis(LauncherError.UNKNOWN, "unknown:${t::class.simpleName}")
        }
    }

    /**
     * Diagnoses a finished game process from its output, latest.log, and crash-report / hs_err files
     * written since [launchStartMs]. Returns null when nothing points to a failure.
     */
    fun fromGameExit(
        mcDir: Path,
        exitCode: Int,
        recentOutput: List<String>,
        launchStartMs: Long,
    ): Diagnosis? {
        val crash = newestFileText(mcDir.resolve("crash-reports"), "crash-", launchStartMs, maxLines = 400)
        // hs_err files are looked for in the parent of the game directory, or in the game
        // directory itself when it has no parent.
        val hsErr = newestFileText((mcDir.parent ?: mcDir), "hs_err_pid", launchStartMs, maxLines = 120)
        // A clean exit with no fresh crash report or hs_err file counts as a normal shutdown, even
        // if the output holds error-like text.
        if (exitCode == 0 && crash.isBlank() && hsErr.isBlank()) return null

        val text = buildString {
            append(recentOutput.takeLast(400).joinToString("\n"))
            append('\n')
            append(readTail(mcDir.resolve("logs/latest.log"), 400))
            append('\n')
            append(crash)
            append('\n')
            append(hsErr)
        }.lowercase()

        // Signatures are checked before the exit code, so a zero exit with a crash report can
        // still yield a specific diagnosis.
        matchSignature(text)?.let { return it }
        // No known signature: a non-zero exit code is still reported as a generic crash.
        if (exitCode != 0) {
            // For example, exit code 1 with no signature gives the reason "exit1".
            return Diagnosis(LauncherError.LAUNCH_GENERIC_CRASH, "exit$exitCode")
        }
        return null
    }

    /** Matches known crash signatures in the lowercased combined log text; first match wins. */
    private fun matchSignature(h: String): Diagnosis? = when {
        // out of memory / heap could not be reserved
        h.contains("outofmemoryerror") || h.contains("could not reserve enough space") ||
            h.contains("out of memory") || h.contains("insufficient memory") ->
            Diagnosis(LauncherError.LAUNCH_OUT_OF_MEMORY, "oom")
        // wrong Java version (class file version too new)
        h.contains("unsupportedclassversion") || (h.contains("class file version") && h.contains("up to")) ->
            Diagnosis(LauncherError.LAUNCH_WRONG_JAVA, "classversion")
        // GLFW/OpenGL initialization failure (GLFW error 65542 / WGL)
        h.contains("failed to initialize glfw") || h.contains("glfw error") || h.contains("65542") ||
            h.contains("wgl") || h.contains("no opengl") || h.contains("pixel format") ||
            h.contains("could not create gl context") ->
            Diagnosis(LauncherError.LAUNCH_GPU_DRIVER, "glfw_wgl")
        // natives (LWJGL DLL/SO)
        h.contains("unsatisfiedlinkerror") || h.contains("no lwjgl") || h.contains("failed to locate library") ||
            h.contains("java.library.path") ->
            Diagnosis(LauncherError.LAUNCH_NATIVES_LOAD, "natives")
        // Fabric: ASM not detected
        h.contains("asm") && h.contains("not detected") ->
            Diagnosis(LauncherError.GAME_LOADER_FABRIC, "asm")
        // DH + Iris/shaders conflict on a single log line.
        h.lineSequence().any {
            // Requiring both words on one line keeps a mention of Distant Horizons in one place
            // and Iris in another from matching.
            it.contains("distanthorizons") && (it.contains("iris") || it.contains("mixin") || it.contains("shaders"))
        } -> Diagnosis(LauncherError.LAUNCH_MOD_CONFLICT, "dh_iris")
        // Sodium required by another mod but not present.
        h.contains("requires sodium") ||
            h.lineSequence().any { it.contains("sodium") && it.contains("which is missing") } ->
            Diagnosis(LauncherError.LAUNCH_MOD_CONFLICT, "sodium_missing")
        // Order matters: specific mod conflicts above must be tested before this broader mixin
        // check and the catch-all below.
        h.contains("mixin apply failed") || h.contains("mixinapplyerror") ->
            Diagnosis(LauncherError.LAUNCH_MOD_CONFLICT, "mixin_conflict")
        h.contains("duplicate mod") -> Diagnosis(LauncherError.LAUNCH_MOD_CONFLICT, "duplicate_mod")
        // A bare "which is missing" lands here only when no Sodium line matched above.
        h.contains("incompatible mods") || h.contains("incompatible mod set") || h.contains("which is missing") ->
            Diagnosis(LauncherError.LAUNCH_MOD_CONFLICT, "incompatible_mods")
        else -> null
    }

    /** Last maxLines of a file (UTF-8, reading only the last TAIL_BYTES); empty on any error. */
    private fun readTail(file: Path, maxLines: Int): String = try {
        if (!Files.exists(file)) {
            ""
        } else {
            Files.newByteChannel(file).use { ch ->
                val size = ch.size()
                val buf = ByteBuffer.allocate(minOf(size, TAIL_BYTES).toInt())
                // When the file is shorter than TAIL_BYTES the position is 0 and the whole file is
                // read; for a 2 MiB log it starts 512 KiB before the end.
                ch.position(size - buf.capacity())
                // A single read may fill only part of the buffer, so reading repeats until the
                // buffer is full or end of stream is reached.
                while (buf.hasRemaining() && ch.read(buf) >= 0) {}
                // A multi-byte character cut at the start of the tail decodes as a replacement character.
                String(buf.array(), 0, buf.position(), Charsets.UTF_8).lines().takeLast(maxLines).joinToString("\n")
            }
        }
    } catch (e: Exception) {
        ""
    }

    /** Tail of the newest file (by lastModified) in dir whose name starts with prefix, modified no earlier than sinceMs. */
    private fun newestFileText(dir: Path, prefix: String, sinceMs: Long, maxLines: Int): String = try {
        if (!Files.isDirectory(dir)) {
            ""
        } else {
            Files.list(dir).use { stream ->
                val f = stream.filter { it.name.startsWith(prefix) }
                    // 2 s tolerance for filesystem timestamp granularity.
                    .filter { runCatching { Files.getLastModifiedTime(it).toMillis() >= sinceMs - 2000 }.getOrDefault(true) }
                    .max(compareBy { runCatching { Files.getLastModifiedTime(it).toMillis() }.getOrDefault(0L) })
                    .orElse(null)
                // An empty string means no matching file was found; callers treat blank text as
                // "no crash file".
                f?.let { readTail(it, maxLines) } ?: ""
            }
        }
    } catch (e: Exception) {
        ""
    }
}
