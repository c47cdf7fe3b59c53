package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

/**
 * Результат поиска модов.
 */
@Serializable
data class ModSearchResult(
    val projectId:   String,
    val slug:        String,
    val title:       String,
    val description: String  = "",
    val iconUrl:     String? = null,
    val downloads:   Long    = 0,
    val categories:  List<String> = emptyList(),
    val author:      String  = ""
)
