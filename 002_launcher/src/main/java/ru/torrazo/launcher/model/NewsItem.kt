/*
 * Holds one news entry decoded with kotlinx.serialization; title is the only field the input must
 * supply.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class NewsItem(
    val id: Int = 0,
    val title: String,
    val text: String = "",
    val date: String = "",
    val type: String = "info",
    val url: String? = null
)
