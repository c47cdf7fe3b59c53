/*
 * Describes one installed shader file by name, size and path.
 */
package ru.torrazo.launcher.ui.screen

import java.nio.file.Path

internal data class InstalledShader(
    val fileName: String,
    val size: Long,
    val path: Path,
)
