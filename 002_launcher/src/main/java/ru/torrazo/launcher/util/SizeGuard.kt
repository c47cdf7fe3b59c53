package ru.torrazo.launcher.util

import java.nio.file.Files
import java.nio.file.Path

/**
 * File size guards for local file reads.
 *
 * Prevents resource exhaustion (OOM) when reading config files,
 * profiles, and other local files.
 */
object SizeGuard {

    /** Max file size for config templates (1 MB) */
    const val CONFIG_MAX_BYTES = 1L * 1024 * 1024

    /** Max file size for client profiles (5 MB) */
    const val PROFILE_MAX_BYTES = 5L * 1024 * 1024

    /** Max file size for manifest/JSON metadata (10 MB) */
    const val MANIFEST_MAX_BYTES = 10L * 1024 * 1024

    /** Max mod JAR size (50 MB) */
    const val MOD_JAR_MAX_BYTES = 50L * 1024 * 1024

    /**
     * Read a file as string with size limit.
     * @throws FileTooLargeException if file exceeds maxBytes
     */
    fun readString(file: Path, maxBytes: Long, label: String = file.fileName.toString()): String {
        // The size is checked before reading, so an oversized file is never loaded; Files.size
        // throws IOException if the file is missing.
        val size = Files.size(file)
        if (size > maxBytes) {
            throw FileTooLargeException(file, size, maxBytes, label)
        }
        // Files.readString decodes as UTF-8 and throws on malformed input.
        return Files.readString(file)
    }

    /**
     * Read a file as bytes with size limit.
     * @throws FileTooLargeException if file exceeds maxBytes
     */
    fun readBytes(file: Path, maxBytes: Long, label: String = file.fileName.toString()): ByteArray {
        val size = Files.size(file)
        if (size > maxBytes) {
            throw FileTooLargeException(file, size, maxBytes, label)
        }
        // A file of exactly maxBytes is accepted, because only a size greater than maxBytes is
        // rejected.
        return Files.readAllBytes(file)
    }
}
