package ru.torrazo.launcher.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.torrazo.launcher.model.ModSearchResult

/** Ответ Modrinth `GET /v2/search`. */
@Serializable
data class ModrinthSearchResponse(val hits: List<ModrinthHit> = emptyList())

@Serializable
data class ModrinthHit(
    @SerialName("project_id") val projectId: String,
    val slug: String = "",
    val title: String = "",
    val description: String = "",
    @SerialName("icon_url") val iconUrl: String? = null,
    val downloads: Long = 0,
    val categories: List<String> = emptyList(),
    val author: String = "",
) {
    fun toModSearchResult() = ModSearchResult(projectId, slug, title, description, iconUrl, downloads, categories, author)
}
