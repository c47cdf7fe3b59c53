/*
 * Defines one showcase entry of the launcher feed as a serializable record.
 */
package ru.torrazo.launcher.feed

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts JSON objects missing any key.
 */
@Serializable
data class FeedShowcaseItem(val id: String = "", val title: String = "", val kind: String? = null, val imageUrl: String? = null, val url: String? = null)
