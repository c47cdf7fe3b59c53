package ru.torrazo.launcher.pack

import java.nio.file.Path

/** Один файл сборки с готовыми контрольными суммами. */
data class ExportFile(
    val relPath: String,
    val file: Path,
    val sha1: String,
    val sha512: String,
    val size: Long,
)
