package ru.torrazo.launcher.screenshot

import java.awt.Desktop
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
) {
    /** Переносит файл в корзину системы; false, если не вышло. */
    fun delete(): Boolean = runCatching { Desktop.getDesktop().moveToTrash(path.toFile()) }.getOrDefault(false)
}

/** Папка скриншотов одной сборки. */
data class ScreenshotSource(val instanceId: String, val instanceName: String, val dir: Path)
