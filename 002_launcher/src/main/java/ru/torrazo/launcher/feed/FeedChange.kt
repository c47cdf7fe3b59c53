package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

/**
 * A single feed entry. Every field has a default, so an entry can be
 * decoded from JSON that leaves any of them out.
 */
@Serializable
data class FeedChange(
    val id: String = "",
    val title: String = "",
    val kicker: String? = null,
    val date: String? = null,
    val period: FeedPeriod? = null,
    val summary: String = "",
    val url: String? = null,
    val items: List<FeedChangeItem> = emptyList(),
)
