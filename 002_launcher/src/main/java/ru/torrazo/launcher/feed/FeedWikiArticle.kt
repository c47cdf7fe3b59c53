/*
 * Serializable wiki article entry; absent keys take defaults, with description and url becoming
 * null.
 */
package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedWikiArticle(
    val category: String = "",
    val categoryTitle: String = "",
    val slug: String = "",
    val title: String = "",
    val description: String? = null,
    val url: String? = null
)
