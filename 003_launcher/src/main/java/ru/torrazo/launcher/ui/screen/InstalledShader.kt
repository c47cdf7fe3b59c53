package ru.torrazo.launcher.ui.screen

import java.nio.file.Path

/**
 * Unlike InstalledMod, there is no enabled flag here.
 */
private data class InstalledShader(
    val fileName: String,
    val size: Long,
    val path: Path,
)
