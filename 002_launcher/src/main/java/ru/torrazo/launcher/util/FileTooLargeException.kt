package ru.torrazo.launcher.util

import java.nio.file.Path

/**
 * Thrown when a downloaded file exceeds the expected maximum size.
 */
class FileTooLargeException(
    val file: Path,
    val actualBytes: Long,
    val maxBytes: Long,
    val label: String,
) : RuntimeException(
    "$label is too large: ${actualBytes / 1024} KB (max: ${maxBytes / 1024} KB) — possible corruption or attack",
)
