/*
 * Serializable news reply; absent fields decode as false success and no items.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class NewsResponse(
    val success: Boolean = false,
    val news: List<NewsItem> = emptyList(),
)
