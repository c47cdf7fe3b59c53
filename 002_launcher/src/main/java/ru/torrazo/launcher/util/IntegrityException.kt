package ru.torrazo.launcher.util

import java.nio.file.Path

/**
 * Thrown when a downloaded file fails hash verification.
 * The file is deleted before this exception is thrown.
 */
class IntegrityException(
    val file: Path,
    val algorithm: String,
    val expected: String,
    val actual: String,
) : SecurityException(
    "Integrity check failed for ${file.fileName}: " +
        "$algorithm expected=$expected, actual=$actual. File deleted.",
)
