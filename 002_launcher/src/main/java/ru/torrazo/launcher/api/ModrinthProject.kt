package ru.torrazo.launcher.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Проект Modrinth (`/v2/project/{id}`, `/v2/projects`). */
@Serializable
data class ModrinthProject(
    val id: String,
    val slug: String = "",
    val title: String = "",
    val description: String = "",
    @SerialName("icon_url") val iconUrl: String? = null,
)
