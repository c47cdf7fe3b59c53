/*
 * Builds in-memory zip archives and lowercase hex digests for tests.
 */
package ru.torrazo.launcher

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Shared test helpers: zips and hashes. */
object TestFiles {
    /**
     * toByteArray runs only after use has closed the ZipOutputStream, so the archive's central
     * directory is already written.
     */
    fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bos ->
        ZipOutputStream(bos).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    fun hash(algo: String, bytes: ByteArray): String =
        MessageDigest.getInstance(algo).digest(bytes).joinToString("") { "%02x".format(it) }
}
