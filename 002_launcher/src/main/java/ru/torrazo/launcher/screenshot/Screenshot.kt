package ru.torrazo.launcher.screenshot

import java.nio.file.Path

/**
 * One screenshot file, with the instance it belongs to.
 */
data class Screenshot(
    val path: Path,
    val instanceId: String,
    val instanceName: String,
    val modifiedAt: Long,
    val sizeBytes: Long
)
