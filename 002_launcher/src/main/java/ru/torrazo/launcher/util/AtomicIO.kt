/*
 * Writes a file by filling a temp file in the target's directory and then moving it over the
 * target. Readers then see either the old contents or the new ones, not a mix. writeStringAtomic
 * encodes the text as UTF-8 and delegates to writeBytesAtomic. On any failure the temp file is
 * deleted and the error is rethrown as an IOException with the cause attached.
 */
package ru.torrazo.launcher.util

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

object AtomicIO {

    /** UTF-8, same-directory temp + atomic move so a crash never leaves a torn file. */
    fun writeStringAtomic(target: Path, content: String) =
        writeBytesAtomic(target, content.toByteArray(Charsets.UTF_8))

    fun writeBytesAtomic(target: Path, bytes: ByteArray) {
        Files.createDirectories(target.parent)
        // The temp file sits beside the target so the move stays within one file system, where a
        // rename can be atomic.
        val temp: Path = Files.createTempFile(target.parent, ".tmp-", ".atomic")
        try {
            // SYNC makes each write reach the storage device before returning, so the bytes are
            // durable before the move publishes them.
            Files.newOutputStream(
                temp,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.SYNC,
            ).use { out ->
                out.write(bytes)
                out.flush()
            }
            try {
                // If the file system rejects an atomic move, a plain replacing move is used, which
                // gives up the all-or-nothing guarantee.
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                // Fallback when an atomic move is not supported.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: UnsupportedOperationException) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            // Best-effort temp cleanup.
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            try {
                // Cleanup errors are ignored so the caller sees the original failure, including
                // one from a fallback move.
                Files.deleteIfExists(temp)
            } catch (cleanup: Exception) {
            }
            throw IOException("Atomic write failed for $target: ${e.message}", e)
        }
    }
}
