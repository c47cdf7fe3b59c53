package ru.torrazo.launcher.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.torrazo.launcher.model.ModVersion

/** Версия проекта Modrinth (`/v2/project/{id}/version`, `/v2/version_files`). */
@Serializable
data class ModrinthVersion(
    val id: String,
    @SerialName("project_id") val projectId: String,
    @SerialName("version_number") val versionNumber: String = "",
    @SerialName("version_type") val versionType: String = "release",
    val dependencies: List<ModrinthDependency> = emptyList(),
    val files: List<ModrinthFile> = emptyList(),
) {
    /** Основной файл версии (или первый); null — файлов нет. */
    fun toModVersion(): ModVersion? {
        val file = files.firstOrNull { it.primary } ?: files.firstOrNull() ?: return null
        return ModVersion(id, projectId, versionNumber, file.filename, file.url, file.hashes["sha512"] ?: "", file.size)
    }
}

@Serializable
data class ModrinthDependency(
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("version_id") val versionId: String? = null,
    @SerialName("dependency_type") val dependencyType: String = "required",
)

@Serializable
data class ModrinthFile(
    val url: String,
    val filename: String,
    val hashes: Map<String, String> = emptyMap(),
    val primary: Boolean = false,
    val size: Long = 0,
)
