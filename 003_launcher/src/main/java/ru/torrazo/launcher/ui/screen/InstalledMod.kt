/*
 * Describes one installed mod file. The server flag defaults to false when omitted.
 */
package ru.torrazo.launcher.ui.screen

import java.nio.file.Path

internal data class InstalledMod(
    val fileName: String,
    val enabled: Boolean,
    val size: Long,
    val path: Path,
    val server: Boolean = false,
)
