package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Файл версии мода с Modrinth, готовый к скачиванию.
 */
@Serializable
data class ModVersion(
    val versionId: String,
    val projectId: String,
    val versionNumber: String,
    val fileName: String,
    val url: String,
    val sha512: String = "",
    val sizeBytes: Long = 0,
)
