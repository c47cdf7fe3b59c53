/*
 * Holds one modpack project reference decoded with kotlinx.serialization.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "version" fills pinnedVersion; absent keys take the defaults shown.
 */
@Serializable
data class ModpackEntry(
    val projectId: String,
    val slug: String = "",
    val required: Boolean = true,
    @SerialName("version")
    val pinnedVersion: String? = null
)
