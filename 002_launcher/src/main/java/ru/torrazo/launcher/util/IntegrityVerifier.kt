/*
 * Checks downloaded files against expected hex digests and computes SHA-1 or SHA-256 digests. The
 * expected value is lowercased and trimmed, then compared with a digest computed by streaming the
 * file. On a mismatch the file is deleted before IntegrityException is thrown, so the bad file is
 * not left on disk. A blank expected hash skips the check entirely.
 */
package ru.torrazo.launcher.util

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object IntegrityVerifier {

    fun verifySha1(file: Path, expectedHash: String) =
        verify(file, expectedHash, "SHA-1")

    fun verifySha256(file: Path, expectedHash: String) =
        verify(file, expectedHash, "SHA-256")

    fun verifySha512(file: Path, expectedHash: String) =
        verify(file, expectedHash, "SHA-512")

    fun sha1(file: Path): String = computeHash(file, "SHA-1")
    fun sha256(file: Path): String = computeHash(file, "SHA-256")

    private fun verify(file: Path, expectedHash: String, algorithm: String) {
        // Normalizing is needed because computeHash emits lowercase hex, so an expected "AB12"
        // would otherwise never match "ab12".
        val expected = expectedHash.lowercase().trim()
        if (expected.isEmpty()) return  // no hash provided — skip
        val actual = computeHash(file, algorithm)
        if (actual != expected) {
            try {
                // A failed delete is ignored, and the integrity error is still thrown.
                Files.deleteIfExists(file)
            } catch (_: Exception) {
            }
            throw IntegrityException(file, algorithm, expected, actual)
        }
    }

    private fun computeHash(file: Path, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                digest.update(buffer, 0, bytesRead)
            }
        }
        // %02x keeps leading zeros and maps negative bytes to 0..255, so 0x0a becomes "0a" and -1
        // becomes "ff". SHA-256 therefore yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
