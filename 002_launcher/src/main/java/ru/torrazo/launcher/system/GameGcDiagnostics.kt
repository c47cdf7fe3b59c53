package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

/**
 * JVM arguments that write GC and safepoint logs for the game process.
 *
 * The log lives in a fixed launcher-owned child directory under the game root.
 * A symlinked or unexpected directory is rejected rather than used as the
 * logging sink.
 */
object GameGcDiagnostics {

    fun arguments(gameDir: Path): List<String> = try {
        val logDir = gameDir.resolve(".altera-gc")
        // NOFOLLOW_LINKS makes a dangling symlink count as existing, so no directory is created
        // through it and the check below rejects it.
        if (!Files.exists(logDir, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(logDir)
        val logRelativePaths = listOf("gc.log", "gc.log.0", "gc.log.1")
        if (Files.isSymbolicLink(logDir) ||
            !Files.isDirectory(logDir, LinkOption.NOFOLLOW_LINKS) ||
            logRelativePaths.any { name ->
                val file = logDir.resolve(name)
                // A directory or symlink at any rotated log name would be followed or clobbered by
                // the JVM log writer, so logging is skipped.
                Files.exists(file, LinkOption.NOFOLLOW_LINKS) &&
                    !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
            }
        ) return emptyList()

        // Fails on non-POSIX file systems such as Windows; the log still works there, just without
        // restricted permissions.
        runCatching {
            Files.setPosixFilePermissions(
                logDir,
                PosixFilePermissions.fromString("rwx------")
            )
        }

        val logFile = logDir.resolve("gc.log")
        // The file is pre-created so its type and writability can be checked before the JVM opens
        // it.
        if (!Files.exists(logFile, LinkOption.NOFOLLOW_LINKS)) Files.createFile(logFile)
        if (!Files.isRegularFile(logFile, LinkOption.NOFOLLOW_LINKS) ||
            !Files.isWritable(logFile)
        ) return emptyList()
        runCatching {
            Files.setPosixFilePermissions(
                logFile,
                PosixFilePermissions.fromString("rw-------")
            )
        }

        // The path is relative, so it only points at the checked file if the game process runs
        // with gameDir as its working directory.
        listOf(
            "-Xlog:gc,safepoint:file=.altera-gc/gc.log:uptime,level,tags:filecount=2,filesize=2M"
        )
    } catch (e: Exception) {
        // Diagnostics must never prevent the game itself from starting.
        emptyList()
    }
}
